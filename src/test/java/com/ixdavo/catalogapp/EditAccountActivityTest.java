/*
 * Tests EditAccountActivity. The fields load from the server, and a save sends them; on success it
 * clears the prefs and sends the user to LoginActivity. Refused saves leave the server account as
 * it was. FIELDS fixes the order that fields(), type() and registered() share, so a new form field
 * must be added to all three together. serverAccount() reads the account straight from the server
 * with a given session, which lets a test check the outcome apart from the screen.
 */
package com.ixdavo.catalogapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ixdavo.catalogapp.util.ServiceHandler;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditAccountActivityTest {

    private static final String HOST = "https://www.catalog-shop.example/index.php?route=";

    /** The form's fields, in the order that fields(), type() and registered() use. */
    private static final int[] FIELDS = {R.id.editTextFirstName, R.id.editTextLastName, R.id.editTextEmail,
            R.id.editTextMobile, R.id.editTextFax, R.id.editTextShopName, R.id.editTextTan, R.id.editTextPAN,
            R.id.editTextAlternatePh, R.id.editTextOfficePh};

    @Before
    public void setUp() {
        ShopTestSupport.useWatchedTasks();
    }

    private static EditAccountActivity open() {
        return ShopTestSupport.open(EditAccountActivity.class);
    }

    private static EditText field(Activity screen, int id) {
        return (EditText) screen.findViewById(id);
    }

    private static String[] fields(Activity screen) {
        String[] values = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            values[i] = field(screen, FIELDS[i]).getText().toString();
        }
        return values;
    }

    /**
     * values needs at least as many entries as FIELDS, or the loop throws
     * ArrayIndexOutOfBoundsException. Extra entries are ignored.
     */
    private static void type(Activity screen, String... values) {
        for (int i = 0; i < FIELDS.length; i++) {
            field(screen, FIELDS[i]).setText(values[i]);
        }
    }

    private static void save(Activity screen) {
        screen.findViewById(R.id.buttonEditAccount).performClick();
        ShopTestSupport.settle();
    }

    /** The account as the server keeps it, asked for with the given session. */
    private static JSONObject serverAccount(String session) throws Exception {
        JSONObject answer = new JSONObject(new ServiceHandler().makeServiceCallWithSession(
                HOST + "rest/account/account", 1, null, session));
        // Fails with the whole reply as its message when the server answers without success, so a
        // dead session shows up here and not as a missing data key.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /**
     * The values the form shows for a customer made by newCustomer: fax empty and the shop name
     * built from the first name.
     */
    private static String[] registered(String firstName, String email) {
        return new String[] {firstName, "Tester", email, "5550101010", "", "Shop " + firstName, "TAN1", "PAN1",
                "5550102020", "5550103030"};
    }

    @Test
    public void theAccountLoadsIsSavedAndShowsItsNewValuesAfterTheNextLogin() throws Exception {
        String email = ShopTestSupport.newCustomer("Ravi");

        EditAccountActivity screen = open();
        assertArrayEquals(registered("Ravi", email), fields(screen));

        String newEmail = ShopTestSupport.newEmail("ravindra");
        String[] changed = {"Ravindra", "Kulkarni", newEmail, "5550109090", "5550104040", "Ravi Traders",
                "TAN2", "PAN2", "5550105050", "5550106060"};
        type(screen, changed);
        save(screen);

        assertEquals("Updated Successfully. Please Login Now", ShadowToast.getTextOfLatestToast());
        // A successful save empties the prefs, session included, and finishes the screen, so the
        // new values are seen only after logging in again.
        assertTrue("the prefs are cleared", ShopTestSupport.prefs().getAll().isEmpty());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // The server moved the login to the new e-mail.
        assertFalse(ShopTestSupport.serverLogin(email, "secret1").getBoolean("success"));
        ShopTestSupport.logIn(newEmail, "secret1");
        EditAccountActivity reopened = open();
        assertArrayEquals(changed, fields(reopened));
    }

    @Test
    public void anEmptyNameOrEmailIsRefusedAndNothingIsSent() throws Exception {
        String email = ShopTestSupport.newCustomer("Sita");
        String session = ShopTestSupport.prefs().getString("user_session", "");
        EditAccountActivity screen = open();

        for (int blank = 0; blank < 3; blank++) { // first name, last name, e-mail
            // Each pass types a fresh e-mail and a new name, so only the blanked field can cause
            // the refusal.
            String[] typed = registered("Sitara", ShopTestSupport.newEmail("sitara"));
            typed[blank] = "";
            type(screen, typed);
            // The dialog count taken before the save must not change, because a request would show
            // a progress dialog.
            int dialogs = ShadowDialog.getShownDialogs().size();
            save(screen);
            assertEquals("Please provide all fields", ShadowToast.getTextOfLatestToast());
            assertEquals("no progress dialog, so no request", dialogs, ShadowDialog.getShownDialogs().size());
            // Reset so the next pass cannot succeed on this pass's toast.
            ShadowToast.reset();
        }
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The session read before opening is still valid, and the server still holds the original
        // name and e-mail.
        JSONObject kept = serverAccount(session);
        assertEquals("Sita Tester " + email, kept.getString("firstname") + " " + kept.getString("lastname")
                + " " + kept.getString("email"));
    }

    @Test
    public void aSessionTheServerNoLongerKnowsIsRenewedWithTheStoredLoginAndTheFieldsLoad() throws Exception {
        String email = ShopTestSupport.newCustomer("Usha");
        // 26 characters, the same length a real session has in LoginActivityTest, but not one the
        // server issued.
        String madeUp = "0123456789abcdef0123456789";
        ShopTestSupport.prefs().edit().putString("user_session", madeUp).commit();

        EditAccountActivity screen = open();

        assertArrayEquals(registered("Usha", email), fields(screen));
        String renewed = ShopTestSupport.prefs().getString("user_session", "");
        // Opening the screen replaced the stored session with a new one that the server accepts
        // for the same e-mail.
        assertNotEquals(madeUp, renewed);
        assertEquals(email, serverAccount(renewed).getString("email"));
    }

    @Test
    public void anEmailOfAnotherCustomerIsRefusedByTheServerInAnErrorsDialog() throws Exception {
        String taken = ShopTestSupport.newCustomer("Anil");
        String email = ShopTestSupport.newCustomer("Bina");
        String session = ShopTestSupport.prefs().getString("user_session", "");
        EditAccountActivity screen = open();

        // Only the e-mail and shop name change. The server refuses the whole save, so the shop
        // name also keeps its registered value.
        field(screen, R.id.editTextEmail).setText(taken);
        field(screen, R.id.editTextShopName).setText("Bina Bazaar");
        save(screen);

        assertEquals("Errors\nWarning: E-Mail Address is already registered!\n", ShopTestSupport.latestDialogMessage());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        // A refused save leaves the screen open and the stored session untouched, so serverAccount
        // can still read the account with it.
        assertEquals(session, ShopTestSupport.prefs().getString("user_session", ""));
        JSONObject kept = serverAccount(session);
        assertEquals(email, kept.getString("email"));
        assertEquals("Shop Bina", kept.getJSONObject("account_custom_field").getString("1"));
    }
}
