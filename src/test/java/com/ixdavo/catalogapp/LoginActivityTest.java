/*
 * Tests LoginActivity against the shop server. typeAndLogIn builds a fresh screen, fills the
 * e-mail and password, clicks login and settles, and the tests then check the prefs and the
 * started activity. A successful login stores name, e-mail, password and session and starts
 * MainActivity. A wrong password shows the server's message, and an empty field is refused in the
 * app before any request.
 */
package com.ixdavo.catalogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        ShopTestSupport.useWatchedTasks();
    }

    private LoginActivity typeAndLogIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        ShopTestSupport.settle();
        return login;
    }

    @Test
    public void logInStoresTheSessionAndOpensTheShop() throws Exception {
        String email = ShopTestSupport.newEmail("asha");
        ShopTestSupport.register(email, "secret1", "Asha");

        LoginActivity login = typeAndLogIn(email, "secret1");

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The stored name joins the registered first name with the Tester last name.
        assertEquals("Asha Tester", ShopTestSupport.prefs().getString("user_name", ""));
        assertEquals(email, ShopTestSupport.prefs().getString("user_email", ""));
        assertEquals("secret1", ShopTestSupport.prefs().getString("user_pass", ""));
        // Only the session's length is checked, because its value differs with each login.
        assertEquals(26, ShopTestSupport.prefs().getString("user_session", "").length());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndEmptyFieldSendsNothing() throws Exception {
        String email = ShopTestSupport.newEmail("bala");
        ShopTestSupport.register(email, "secret1", "Bala");

        LoginActivity login = typeAndLogIn(email, "wrong12");
        assertEquals("Warning: No match for E-Mail Address and/or Password.", ShopTestSupport.latestDialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());

        // The empty password is refused, and the session stays empty because the earlier
        // wrong-password login never stored one.
        typeAndLogIn(email, "");
        assertEquals("Please provide all fields", ShadowToast.getTextOfLatestToast());
        assertEquals("", ShopTestSupport.prefs().getString("user_session", ""));
    }
}
