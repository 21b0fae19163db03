/*
 * Home menu that opens one screen per button. BUTTONS and SCREENS are parallel arrays: tapping the
 * view at index i starts the activity class at the same index.
 */
package com.ixdavo.catalogapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

public class HomeActivity extends ActionBarActivity {

	/**
	 * Each entry pairs with the class at the same index in SCREENS. The loop runs over this
	 * array's length, so SCREENS must be at least as long or indexing past its end throws.
	 */
	private static final int[] BUTTONS = {R.id.homeShop, R.id.homeLogin, R.id.homeRegister, R.id.homeOrders,
			R.id.homeAddresses, R.id.homeAccount, R.id.homePassword, R.id.homeContact, R.id.homeAbout,
			R.id.homeTerms, R.id.homePrivacy, R.id.homeBank};
	private static final Class<?>[] SCREENS = {MainActivity.class, LoginActivity.class, RegisterActivity.class,
			OrderActivity.class, MangaeAddress.class, EditAccountActivity.class, ResetPasswordActivity.class,
			ContactActivity.class, AboutActivity.class, TermsActivity.class, PrivacyActivity.class,
			BankDetailsActivity.class};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		for (int i = 0; i < BUTTONS.length; i++) {
			// Held in a final local so the anonymous listener captures this iteration's class
			// rather than the changing loop counter.
			final Class<?> screen = SCREENS[i];
			findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(HomeActivity.this, screen));
				}
			});
		}
	}
}
