/*
 * Tests ContactActivity against the shop server: the store details, the prefilled name and e-mail
 * for a logged-in customer, the enquiry form's checks, and the connection-error path. send() fills
 * the three fields, clicks submit and settles, and each check after it reads the newest dialog.
 * progressDialogsShown() counts progress dialogs among all dialogs ever shown, so an unchanged
 * count means no request started. The offline test restores the host in finally so later tests
 * reach the server.
 */
package com.ixdavo.catalogapp;

import static com.ixdavo.catalogapp.ShopTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    private static final String OFFLINE = "We are unable to connect our server, Please check your internet connection";
    private static final String HOST = "www.catalogstore.example";

    @Before
    public void setUp() {
        ShopTestSupport.useWatchedTasks();
    }

    private static ContactActivity open() {
        return ShopTestSupport.open(ContactActivity.class);
    }

    private static void send(ContactActivity contact, String name, String email, String message) {
        ((TextView) contact.findViewById(R.id.editTextName)).setText(name);
        ((TextView) contact.findViewById(R.id.editTextEmail)).setText(email);
        ((TextView) contact.findViewById(R.id.editTextMsg)).setText(message);
        contact.findViewById(R.id.buttonSubmitEnquiry).performClick();
        ShopTestSupport.settle();
    }

    private static int progressDialogsShown() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void loggedInCustomerSeesTheStoreAndSendsAnEnquiry() throws Exception {
        String email = ShopTestSupport.newCustomer("Chandra");
        ContactActivity contact = open();

        assertEquals("Sample Store", text(contact, R.id.storeName));
        assertEquals("info@store.example", text(contact, R.id.storeEmail));
        assertEquals("5550100000", text(contact, R.id.storePhone));
        assertEquals("12 Market Road, Pune 411001", text(contact, R.id.storeAddress));
        assertEquals("Chandra Tester", text(contact, R.id.editTextName));
        assertEquals(email, text(contact, R.id.editTextEmail));

        // Sends the prefilled name back unchanged. A successful send clears all three fields.
        send(contact, text(contact, R.id.editTextName), email, "Do you ship scarves to Goa?");

        assertEquals("Your enquiry has been successfully sent!", ShopTestSupport.latestDialogMessage());
        assertEquals("", text(contact, R.id.editTextName));
        assertEquals("", text(contact, R.id.editTextEmail));
        assertEquals("", text(contact, R.id.editTextMsg));
    }

    @Test
    public void formChecksStopAnEnquiryBeforeItIsSent() {
        ContactActivity contact = open();
        assertEquals("", text(contact, R.id.editTextName));
        assertEquals("", text(contact, R.id.editTextEmail));
        // Baseline taken after the store details load, so only progress dialogs raised by the
        // cases below could change it.
        int progress = progressDialogsShown();
        StringBuilder tooLong = new StringBuilder();
        // Appends the 13-character phrase until the length passes 3000. After 230 appends the
        // length is 2990, still within the limit, so a 231st append makes 3003.
        while (tooLong.length() <= 3000) {
            tooLong.append("long enquiry ");
        }
        // Each row holds name, e-mail, message and the expected dialog text. The fifth message,
        // Belt size, is 9 characters, one under the lower bound.
        String[][] cases = {
                {"", "devi@example.com", "Is the belt leather?", "Please provide all fields."},
                {"Devi", "", "Is the belt leather?", "Please provide all fields."},
                {"Devi", "devi@example.com", "", "Please provide all fields."},
                {"Devi", "devi.example.com", "Is the belt leather?", "Please provide valid email."},
                {"Devi", "devi@example.com", "Belt size", "Enquiry must be between 10 and 3000 characters!"},
                {"Devi", "devi@example.com", tooLong.toString(), "Enquiry must be between 10 and 3000 characters!"}};
        for (String[] c : cases) {
            send(contact, c[0], c[1], c[2]);
            // The failure label joins the e-mail and the message length to tell the rows apart.
            // The message field must keep its text after a refused send.
            assertEquals(c[1] + "/" + c[2].length(), c[3], ShopTestSupport.latestDialogMessage());
            assertEquals(c[2], text(contact, R.id.editTextMsg));
        }
        assertEquals("no enquiry was sent", progress, progressDialogsShown());
    }

    @Test
    public void serverDownShowsTheConnectionMessageForTheStoreAndForAnEnquiry() {
        ShopTestSupport.setOffline(HOST, true);
        try {
            ContactActivity contact = open();
            // The store details fail to load, which leaves the store name empty and shows the
            // connection message in a dialog.
            assertEquals(OFFLINE, ShopTestSupport.latestDialogMessage());
            assertEquals("", text(contact, R.id.storeName));
            AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
            // The first dialog is closed through its positive button before sending. That way the
            // second, identical message must come from a new dialog, as assertNotSame checks.
            first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShopTestSupport.settle();

            send(contact, "Esha", "esha@example.com", "Is the wool scarf washable?");

            assertNotSame(first, ShadowDialog.getLatestDialog());
            assertEquals(OFFLINE, ShopTestSupport.latestDialogMessage());
            // A failed send keeps the typed message.
            assertEquals("Is the wool scarf washable?", text(contact, R.id.editTextMsg));
        } finally {
            ShopTestSupport.setOffline(HOST, false);
        }
    }
}
