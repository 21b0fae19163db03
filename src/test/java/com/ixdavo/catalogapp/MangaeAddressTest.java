/*
 * Robolectric tests for the account address screen, checking each edit or add against the server's
 * own address list. Each test creates a customer through ShopTestSupport and opens the screen. It
 * then types into the six-field forms and clicks, and settles so requests and dialogs finish
 * before it asserts. EDIT and NEW list their fields in the same order, so one values array fills
 * either form. The tests cover an edit and an add, input refused on the screen or by the server,
 * and a stored session the server does not know, which is either renewed from the stored password
 * or ends on the home screen.
 */
package com.ixdavo.catalogapp;

import static org.junit.Assert.assertArrayEquals;
import static com.ixdavo.catalogapp.ShopTestSupport.tapOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixdavo.catalogapp.cart.address;
import com.ixdavo.catalogapp.util.ServiceHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MangaeAddressTest {

    /**
     * The address route, used both to add an address straight on the server in the first test and
     * to read the list back in server().
     */
    private static final String URL = "https://www.storefront.example/index.php?route=rest/account/address";
    private static final int[] EDIT = {R.id.editTextFirstName, R.id.editTextLastName, R.id.editTextAdd1,
            R.id.editTextAdd2, R.id.editTextCity, R.id.editTextPin};
    private static final int[] NEW = {R.id.editTextFirstNameNew, R.id.editTextLastNameNew, R.id.editTextAdd1New,
            R.id.editTextAdd2New, R.id.editTextCityNew, R.id.editTextPinNew};
    /**
     * A session string the server does not know. The third test stores it so the screen's first
     * request fails and the renewal path runs.
     */
    private static final String MADE_UP = "0123456789abcdef0123456789";

    @Before
    public void setUp() {
        // Runs before each test so the settle() calls after clicks and opens can let the screen's
        // background work finish before assertions.
        ShopTestSupport.useWatchedTasks();
    }

    private static MangaeAddress open() {
        return ShopTestSupport.open(MangaeAddress.class);
    }

    /** The customer's addresses on the server, keyed by id. */
    private static JSONObject server() throws Exception {
        // Reads the session at call time, so after the screen renews it this call uses the new
        // one.
        String session = ShopTestSupport.prefs().getString("user_session", "");
        JSONObject answer = new JSONObject(new ServiceHandler().makeServiceCallWithSession(URL, 1, null, session));
        // Fails with the whole answer as the message when the server refuses, for example when the
        // session is not logged in.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // The addresses come back as an object keyed by address id, so length() counts them.
        return answer.getJSONObject("data").getJSONObject("addresses");
    }

    private static Spinner spinner(MangaeAddress screen) {
        return (Spinner) screen.findViewById(R.id.accountAddressSpinner);
    }

    /** The spinner's items as the customer sees them. */
    private static String listed(MangaeAddress screen) {
        StringBuilder shown = new StringBuilder();
        // Until the addresses load the spinner has no adapter, so the result is then an empty
        // string rather than a failure. Each item adds its toString and a newline, so two
        // addresses give two lines that both end in a newline.
        for (int i = 0; spinner(screen).getAdapter() != null && i < spinner(screen).getCount(); i++) {
            shown.append(spinner(screen).getItemAtPosition(i)).append('\n');
        }
        return shown.toString();
    }

    private static String[] read(MangaeAddress screen, int[] ids) {
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = ((EditText) screen.findViewById(ids[i])).getText().toString();
        }
        return values;
    }

    /**
     * Writes values[i] into the field ids[i]; values needs at least ids.length entries or the loop
     * throws ArrayIndexOutOfBoundsException.
     */
    private static void type(MangaeAddress screen, int[] ids, String... values) {
        for (int i = 0; i < ids.length; i++) {
            ((EditText) screen.findViewById(ids[i])).setText(values[i]);
        }
    }

    private static void click(MangaeAddress screen, int id) {
        screen.findViewById(id).performClick();
        // Settling right after the click lets the request, its progress dialog and the result
        // dialog happen before the caller asserts.
        ShopTestSupport.settle();
    }

    private static int background(MangaeAddress screen, int id) {
        // Returns the drawable resource the view's background was made from, so the tab highlight
        // can be compared with the orange and plain drawables.
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void aChosenAddressIsEditedAndTheNewAddressTabAddsOne() throws Exception {
        ShopTestSupport.newCustomer("Meera");
        String[] second = {"Meera", "Shah", "22 Second Lane", "Flat 4", "Mumbai", "400001"};
        JSONObject body = new JSONObject().put("firstname", second[0]).put("lastname", second[1])
                .put("address_1", second[2]).put("address_2", second[3]).put("city", second[4])
                .put("postcode", second[5]).put("country_id", "99").put("zone_id", "1489");
        // Adds a second address on the server before the screen opens, so its first load lists two
        // addresses.
        new ServiceHandler().makeServiceCallWithSessionWithJSON(URL, 2, body.toString(),
                ShopTestSupport.prefs().getString("user_session", ""));
        MangaeAddress screen = open();

        assertEquals("1 First Street Block A Pune 411001 Maharashtra India\n"
                + "22 Second Lane Flat 4 Mumbai 400001 Maharashtra India\n", listed(screen));
        // On open, the edit form is filled from the first spinner item.
        assertArrayEquals(new String[] {"Meera", "Tester", "1 First Street", "Block A", "Pune", "411001"}, read(screen, EDIT));
        // Choosing the second item refills the edit form with that address.
        spinner(screen).setSelection(1);
        ShopTestSupport.settle();
        assertArrayEquals(second, read(screen, EDIT));

        String[] changed = {"Meenakshi", "Shah", "23 Second Lane", "Flat 5", "Thane", "400601"};
        type(screen, EDIT, changed);
        click(screen, R.id.buttonEditAccountAddress);
        assertEquals("Address Updated Successfully", ShopTestSupport.latestDialogMessage());
        tapOk();
        assertEquals("1 First Street Block A Pune 411001 Maharashtra India\n"
                + "23 Second Lane Flat 5 Thane 400601 Maharashtra India\n", listed(screen));
        // The id comes from the spinner's item after the update; server() is keyed by the same id.
        String id = String.valueOf(((address) spinner(screen).getItemAtPosition(1)).getId());
        // Still two addresses, so the edit replaced one instead of adding another.
        assertEquals(2, server().length());
        JSONObject kept = server().getJSONObject(id); // the PUT went to that address's id
        assertEquals("Meenakshi Thane 400601", kept.getString("firstname") + " " + kept.getString("city")
                + " " + kept.getString("postcode"));

        int orange = R.drawable.cart_preview_et_bg_orange;
        int plain = R.drawable.cart_preview_et_bg;
        // The new-address tab hides the edit form and the spinner, shows the new form and moves
        // the orange background to itself.
        click(screen, R.id.btnTabNewAccountAddress);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lytNewAddress).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lytEditAddress).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lytSpinner).getVisibility());
        assertEquals(orange, background(screen, R.id.btnTabNewAccountAddress));
        assertEquals(plain, background(screen, R.id.btnTabEditAccountAddress));

        String[] added = {"Omana", "Pillai", "7 Lake View", "Near Temple", "Kochi", "682001"};
        type(screen, NEW, added);
        click(screen, R.id.buttonNewAccountAddress);
        assertEquals("Address Added Successfully", ShopTestSupport.latestDialogMessage());
        tapOk();
        // After a successful add the new form is emptied.
        assertArrayEquals(new String[] {"", "", "", "", "", ""}, read(screen, NEW));
        // The added address is appended after the existing ones in the spinner.
        assertTrue(listed(screen), listed(screen).endsWith("\n7 Lake View Near Temple Kochi 682001 Maharashtra India\n"));
        assertEquals(3, server().length());

        click(screen, R.id.btnTabEditAccountAddress);
        assertEquals(View.GONE, screen.findViewById(R.id.lytNewAddress).getVisibility());
        assertEquals(View.VISIBLE, spinner(screen).getVisibility());
        assertEquals(orange, background(screen, R.id.btnTabEditAccountAddress));
        assertEquals(plain, background(screen, R.id.btnTabNewAccountAddress));
    }

    @Test
    public void badInputIsRefusedOnTheScreenOrByTheServer() throws Exception {
        ShopTestSupport.newCustomer("Padma");
        MangaeAddress screen = open();
        JSONObject before = server();

        // Each case gives the form, its submit button, the first name, the last name, the city and
        // the expected toast. Case one leaves the city empty and case three the last name. The
        // second address line is empty in every case and does not cause the refusal. "Pa" has two
        // characters and is refused.
        Object[][] cases = {
                {EDIT, R.id.buttonEditAccountAddress, "Padma", "Rao", "", "Please provide all fields"},
                {EDIT, R.id.buttonEditAccountAddress, "Pa", "Rao", "Pune", "First name should be more than 3 character"},
                {NEW, R.id.buttonNewAccountAddress, "Padma", "", "Pune", "Please provide all fields"},
                {NEW, R.id.buttonNewAccountAddress, "Pa", "Rao", "Pune", "First name should be more than 3 character"},
        };
        for (Object[] c : cases) {
            // Comparing with == works because c[0] holds the very same static NEW or EDIT array.
            click(screen, c[0] == NEW ? R.id.btnTabNewAccountAddress : R.id.btnTabEditAccountAddress);
            type(screen, (int[]) c[0], (String) c[2], (String) c[3], "2 Road", "", (String) c[4], "411001");
            // Counts the dialogs before the click; an unchanged count afterwards means no progress
            // dialog appeared, so no request was sent.
            int dialogs = ShadowDialog.getShownDialogs().size();
            click(screen, (Integer) c[1]);
            assertEquals(c[5], ShadowToast.getTextOfLatestToast());
            assertEquals("no progress dialog, so no request", dialogs, ShadowDialog.getShownDialogs().size());
            // Resets the toasts so the next case cannot pass on this case's toast.
            ShadowToast.reset();
        }
        assertEquals(before.toString(), server().toString());

        for (int[] form : new int[][] {NEW, EDIT}) { // back closes the server's answer and its progress dialog
            click(screen, form == NEW ? R.id.btnTabNewAccountAddress : R.id.btnTabEditAccountAddress);
            // The one-character city "P" passes the screen's checks but the server rejects it,
            // with the message below.
            type(screen, form, "Rekha", "Rao", "2 Road", "", "P", "411001");
            click(screen, form == NEW ? R.id.buttonNewAccountAddress : R.id.buttonEditAccountAddress);
            assertEquals("Errors\nCity must be between 2 and 128 characters!\n", ShopTestSupport.latestDialogMessage());
            ShadowDialog.getLatestDialog().cancel();
            ShopTestSupport.assertNoDialogShowing();
        }
        // Neither the refused forms nor the server's rejections changed any stored address.
        assertEquals(before.toString(), server().toString());
    }

    @Test
    public void aLostSessionIsRenewedFromTheStoredLoginOrSendsTheCustomerHome() throws Exception {
        ShopTestSupport.newCustomer("Sudha");
        // Only the session is replaced; the stored password stays, so the screen can log in again.
        ShopTestSupport.prefs().edit().putString("user_session", MADE_UP).commit();
        MangaeAddress screen = open();
        // The screen logged in again and stored a new session.
        assertNotEquals(MADE_UP, ShopTestSupport.prefs().getString("user_session", ""));
        assertEquals("the renewed session is logged in", 1, server().length());
        assertEquals("the addresses load after the renewal", 1, ((Spinner) screen.findViewById(R.id.accountAddressSpinner)).getAdapter().getCount());
        // No activity was started, so the customer stays on the address screen.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Without user_pass there is nothing to log in with, so renewal cannot happen.
        ShopTestSupport.prefs().edit().putString("user_session", MADE_UP).remove("user_pass").commit();
        screen = open();
        assertEquals("Session Expired, Please Login again", ShadowToast.getTextOfLatestToast());
        assertTrue("the prefs are cleared", ShopTestSupport.prefs().getAll().isEmpty());
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The screen finishes after starting the home screen.
        assertTrue(screen.isFinishing());
    }
}
