/*
 * Checks that each button on HomeActivity starts its screen. buttons and screens are parallel
 * arrays paired by index, so adding a button means adding its screen at the same position.
 * getNextStartedActivity takes the intent off Robolectric's queue, so each pass reads only the
 * intent its own click started.
 */
package com.ixdavo.catalogapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void everyScreenOpensFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int[] buttons = {R.id.homeShop, R.id.homeLogin, R.id.homeRegister, R.id.homeOrders, R.id.homeAddresses,
                R.id.homeAccount, R.id.homePassword, R.id.homeContact, R.id.homeAbout, R.id.homeTerms,
                R.id.homePrivacy, R.id.homeBank};
        Class<?>[] screens = {MainActivity.class, LoginActivity.class, RegisterActivity.class, OrderActivity.class,
                MangaeAddress.class, EditAccountActivity.class, ResetPasswordActivity.class, ContactActivity.class,
                AboutActivity.class, TermsActivity.class, PrivacyActivity.class, BankDetailsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            // A click that starts nothing leaves null, and this line then fails with a
            // NullPointerException for that index.
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }
}
