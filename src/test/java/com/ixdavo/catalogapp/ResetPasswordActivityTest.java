/*
 * Robolectric tests for the change-password screen. Opening it logs in again with the stored
 * e-mail and password, which gives a new session. A valid submission changes the password, clears
 * the prefs once OK is tapped and opens the login screen. Short, different or missing passwords
 * get a dialog and no request. Without a stored password the session cannot be renewed, so the
 * screen shows an expired-session toast and opens login. serverLogin and serverKnows check the
 * outcome directly on the server.
 */
package com.ixdavo.catalogapp;

import static com.ixdavo.catalogapp.ShopTestSupport.tapOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ixdavo.catalogapp.util.ServiceHandler;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    private static final String HOST = "https://www.shop.example/index.php?route=";
    /**
     * The server's error for a failed login, used to show that a password no longer works or was
     * never set.
     */
    private static final String NO_MATCH = "Warning: No match for E-Mail Address and/or Password.";

    @Before
    public void setUp() {
        ShopTestSupport.useWatchedTasks();
    }

    private static ResetPasswordActivity open() {
        return ShopTestSupport.open(ResetPasswordActivity.class);
    }

    private static void submit(ResetPasswordActivity screen, String password, String confirm) {
        ((EditText) screen.findViewById(R.id.editTextPassword)).setText(password);
        ((EditText) screen.findViewById(R.id.editTextPasswordConfirm)).setText(confirm);
        screen.findViewById(R.id.buttonSubmitChangePassword).performClick();
        ShopTestSupport.settle();
    }

    /**
     * The "success" flag of the account call tells whether the server has the session logged in.
     */
    private static boolean serverKnows(String session) throws Exception {
        return new JSONObject(new ServiceHandler().makeServiceCallWithSession(
                HOST + "rest/account/account", 1, null, session)).getBoolean("success");
    }

    @Test
    public void openingRenewsTheSessionAndTheNewPasswordReplacesTheOldOne() throws Exception {
        String email = ShopTestSupport.newCustomer("Kiran");
        String before = ShopTestSupport.prefs().getString("user_session", "");

        ResetPasswordActivity screen = open();

        String renewed = ShopTestSupport.prefs().getString("user_session", "");
        // Opening the screen stored a different session of the usual 26 characters.
        assertNotEquals("UpdateSession logged in again", before, renewed);
        assertEquals(26, renewed.length());
        assertTrue(serverKnows(renewed));

        submit(screen, "newpw6", "newpw6"); // six characters are enough
        assertEquals("Your password changed successfully, Please re login!", ShopTestSupport.latestDialogMessage());
        // Both fields are cleared as soon as the change succeeds, before OK is tapped.
        assertEquals("", ((EditText) screen.findViewById(R.id.editTextPassword)).getText().toString());
        assertEquals("", ((EditText) screen.findViewById(R.id.editTextPasswordConfirm)).getText().toString());
        assertNull("nothing happens before OK", shadowOf(screen).getNextStartedActivity());

        tapOk();
        // Tapping OK clears every stored pref and moves on to the login screen.
        assertTrue("the prefs are cleared", ShopTestSupport.prefs().getAll().isEmpty());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // "secret1" is the password the customer was created with; it now fails.
        JSONObject old = ShopTestSupport.serverLogin(email, "secret1");
        assertFalse(old.getBoolean("success"));
        assertEquals(NO_MATCH, old.getString("error"));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("newpw6");
        login.findViewById(R.id.buttonLogin).performClick();
        ShopTestSupport.settle();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A successful login stores the new password, which later renewals use.
        assertEquals("newpw6", ShopTestSupport.prefs().getString("user_pass", ""));
        assertTrue(serverKnows(ShopTestSupport.prefs().getString("user_session", "")));
    }

    @Test
    public void shortDifferentOrMissingPasswordsAreRefusedAndNothingIsSent() throws Exception {
        String email = ShopTestSupport.newCustomer("Lata");
        ResetPasswordActivity screen = open();
        String session = ShopTestSupport.prefs().getString("user_session", "");

        // Each case gives the password, the confirmation and the expected dialog text. "abcde" has
        // five characters, one fewer than the accepted "newpw6". One empty field gives "all
        // fields" rather than the mismatch text, so emptiness is checked first.
        String[][] cases = {
                {"abcde", "abcde", "Password should be more than 6 character."},
                {"secret22", "secret23", "Please provide both password same."},
                {"", "", "Please provide all fields."},
                {"secret22", "", "Please provide all fields."},
                {"", "secret22", "Please provide all fields."},
        };
        for (String[] c : cases) {
            int dialogs = ShadowDialog.getShownDialogs().size();
            submit(screen, c[0], c[1]);
            // Exactly one more dialog means the message alone appeared, with no progress dialog
            // and so no request.
            assertEquals("one dialog, no progress dialog", dialogs + 1, ShadowDialog.getShownDialogs().size());
            assertEquals(c[2], ShopTestSupport.latestDialogMessage());
            tapOk();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }

        assertNull(shadowOf(screen).getNextStartedActivity());
        // The session was not renewed again by the refused submits.
        assertEquals(session, ShopTestSupport.prefs().getString("user_session", ""));
        assertTrue("the old password still logs in", ShopTestSupport.serverLogin(email, "secret1").getBoolean("success"));
        // None of the refused passwords was set on the server.
        assertEquals(NO_MATCH, ShopTestSupport.serverLogin(email, "secret22").getString("error"));
    }

    @Test
    public void withNoStoredLoginTheSessionCannotBeRenewedAndTheLoginScreenOpens() throws Exception {
        ShopTestSupport.newCustomer("Mala");
        // Only the stored password is removed, so the session cannot be renewed on open.
        ShopTestSupport.prefs().edit().remove("user_pass").commit();

        ResetPasswordActivity screen = open();

        assertEquals("Session Expired, Please Login again", ShadowToast.getTextOfLatestToast());
        assertTrue("the prefs are cleared", ShopTestSupport.prefs().getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
