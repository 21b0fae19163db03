/*
 * Robolectric tests for the registration form. One test submits all fifteen fields, logs in with
 * the same e-mail and password, then reads the account and its address back from the server to
 * check that every field arrived. The other shows each on-screen check refusing the form without
 * sending anything. It then registers once and shows the server's error when the same e-mail is
 * registered again. The value arrays from form() follow the order of FIELDS.
 */
package com.ixdavo.catalogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
public class RegisterActivityTest {

    private static final int[] FIELDS = {R.id.editTextFirstName, R.id.editTextLastName, R.id.editTextEmail,
            R.id.editTextPassword, R.id.editTextMobile, R.id.editTextShopName, R.id.editTextOfficePh,
            R.id.editTextAlternatePh, R.id.editTextFax, R.id.editTextAdd1, R.id.editTextAdd2, R.id.editTextTan,
            R.id.editTextPAN, R.id.editTextCity, R.id.editTextPin};
    /** Indexes in FIELDS of the fields the form requires. */
    private static final int[] REQUIRED = {0, 1, 2, 3, 9, 13, 14};

    @Before
    public void setUp() {
        ShopTestSupport.useWatchedTasks();
    }

    /**
     * Every field is fixed except the first name, e-mail and password, which each test varies.
     */
    private static String[] form(String firstName, String email, String password) {
        return new String[] {firstName, "Kumar", email, password, "5550111111", "Ben's Boutique", "5550222222",
                "5550333333", "5550444444", "7 Mill Lane", "Near the park", "TAN77", "PAN88", "Nashik", "422001"};
    }

    /**
     * Fills all fifteen fields before the click, so values must hold at least FIELDS.length
     * entries.
     */
    private static void submit(RegisterActivity register, String[] values) {
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) register.findViewById(FIELDS[i])).setText(values[i]);
        }
        register.findViewById(R.id.buttonRegister).performClick();
        ShopTestSupport.settle();
    }

    /**
     * Calls the route on the shop host with the given session and returns only the "data" part of
     * the answer.
     */
    private static JSONObject get(String route, String session) throws Exception {
        return new JSONObject(new ServiceHandler().makeServiceCallWithSession(
                "https://www.shop.example/index.php?route=" + route, 1, null, session)).getJSONObject("data");
    }

    @Test
    public void registeredCustomerCanLogIn() throws Exception {
        // A new e-mail for each run, so registration does not hit an address already on the
        // server.
        String email = ShopTestSupport.newEmail("ben");
        String[] values = form("Benoy", email, "secret12");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        submit(register, values);

        assertEquals("Register Successfully. Login Now", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen is started with FLAG_ACTIVITY_CLEAR_TOP set among its flags.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(register.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("secret12");
        login.findViewById(R.id.buttonLogin).performClick();
        ShopTestSupport.settle();
        // Logging in with the registered e-mail and password reaches the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // Every field of the form reached the server.
        String session = ShopTestSupport.prefs().getString("user_session", "");
        JSONObject account = get("rest/account/account", session);
        // The extra business fields are kept as account custom fields under numeric keys; the
        // expected string below fixes which key holds which form value.
        JSONObject custom = account.getJSONObject("account_custom_field");
        assertEquals("Benoy|Kumar|" + email + "|5550111111|5550444444|Ben's Boutique|5550222222|5550333333|TAN77|PAN88",
                account.getString("firstname") + "|" + account.getString("lastname") + "|" + account.getString("email")
                        + "|" + account.getString("telephone") + "|" + account.getString("fax") + "|"
                        + custom.getString("1") + "|" + custom.getString("6") + "|" + custom.getString("5") + "|"
                        + custom.getString("3") + "|" + custom.getString("4"));
        JSONObject addresses = get("rest/account/address", session).getJSONObject("addresses");
        // Takes the first address; a newly registered customer has only the one from the form.
        JSONObject address = addresses.getJSONObject(addresses.keys().next());
        assertEquals("7 Mill Lane|Near the park|Nashik|422001|Maharashtra|India",
                address.getString("address_1") + "|" + address.getString("address_2") + "|" + address.getString("city")
                        + "|" + address.getString("postcode") + "|" + address.getString("zone") + "|"
                        + address.getString("country"));
    }

    @Test
    public void formChecksSendNothingAndATakenEmailShowsTheServersErrors() {
        String email = ShopTestSupport.newEmail("ben");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Counts the toasts expected so far, one per refused submit.
        int toasts = 0;
        for (int field : REQUIRED) {
            String[] values = form("Ben", email, "abc123");
            // Blanks one required field per round and leaves the rest valid.
            values[field] = "";
            submit(register, values);
            assertEquals("field " + field, ++toasts, ShadowToast.shownToastCount());
            assertEquals("Please provide all fields", ShadowToast.getTextOfLatestToast());
        }
        // "Be" has two characters and is refused; "Ben" with three is accepted later.
        submit(register, form("Be", email, "abc123"));
        assertEquals("First name should be more than 3 character", ShadowToast.getTextOfLatestToast());
        // "abc12" has five characters and is refused; "abc123" with six is accepted later.
        submit(register, form("Ben", email, "abc12"));
        assertEquals("Password should be more than 6 character", ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        // No dialog was ever shown, not even a progress dialog, so none of these submits reached
        // the server.
        assertTrue("nothing was sent", ShadowDialog.getShownDialogs().isEmpty());
        assertNull(shadowOf(register).getNextStartedActivity());

        // The shortest accepted first name and password; the server did not know the e-mail yet.
        submit(register, form("Ben", email, "abc123"));
        assertEquals("Register Successfully. Login Now", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());

        // A fresh screen submitting the e-mail that was just registered.
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        submit(again, form("Ben", email, "abc123"));
        // The server's error is shown in a dialog under an "Errors" line.
        assertEquals("Errors\nWarning: E-Mail Address is already registered!\n", ShopTestSupport.latestDialogMessage());
        assertNull(shadowOf(again).getNextStartedActivity());
        // After the rejection the screen neither moves on nor finishes.
        assertFalse(again.isFinishing());
    }
}
