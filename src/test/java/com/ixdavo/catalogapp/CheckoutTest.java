/*
 * Drives the checkout flow of MainActivity under Robolectric against a live shop server. Each test
 * builds a customer and a server-side cart through call(), opens the cart or the checkout preview,
 * then works the form that form() finds. It checks both the screen and what the server now holds.
 * call() reuses the session stored in prefs, so it always acts as the customer most recently
 * created. Steps that must happen while a progress dialog is up take a latch from runTasksUntil,
 * do their work, and count the latch down before settling.
 */
package com.ixdavo.catalogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdavo.catalogapp.cart.CartItem;
import com.ixdavo.catalogapp.cart.CartManager;
import com.ixdavo.catalogapp.util.ServiceHandler;
import com.paytm.pgsdk.PaytmPGService;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * Route prefix for every call(). The route is appended right after the equals sign, so extra
     * query parameters go into the route string, as in the order-details lookup.
     */
    static final String SHOP = "https://www.shop.example/index.php?route=";

    MainActivity main;

    @Before
    public void setUp() {
        ShopTestSupport.useWatchedTasks();
    }

    @After
    public void tearDown() {
        PaytmPGService.setAnswerPaidForTest(false);
    }

    /**
     * Sends json to the route with the stored session and parses the reply; with no session
     * stored, the empty default is sent. A reply that is not a JSON object makes the JSONObject
     * constructor throw, which fails the test.
     */
    static JSONObject call(String route, int method, String json) throws Exception {
        String session = ShopTestSupport.prefs().getString("user_session", "");
        return new JSONObject(new ServiceHandler().makeServiceCallWithSessionWithJSON(SHOP + route, method, json, session));
    }

    /** A customer with two addresses and two products in the server's cart, at the cart. */
    void openCart(String name) throws Exception {
        ShopTestSupport.newCustomer(name);
        // The address posted here is the second of the two the Javadoc describes, which is why the
        // address spinner later holds exactly two entries.
        call("rest/account/address", 2, "{\"firstname\":\"" + name + "\",\"lastname\":\"Two\",\"address_1\":\"2 Second Road\","
                + "\"address_2\":\"\",\"city\":\"Mumbai\",\"postcode\":\"400001\",\"country_id\":\"99\",\"zone_id\":\"1489\"}");
        // Two cart lines, product 2 once and product 4 twice, so the order placed later holds two
        // products.
        call("rest/cart/cart", 2, "{\"product_id\":\"2\",\"quantity\":\"1\"}");
        call("rest/cart/cart", 2, "{\"product_id\":\"4\",\"quantity\":\"2\"}");
        // The activity is built only after the server cart is filled, so the cart it opens already
        // holds both lines.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShopTestSupport.settle();
        main.findViewById(R.id.ab_cart_count).performClick();
        ShopTestSupport.settle();
    }

    /** The same customer and cart, at the checkout preview. */
    void openCheckout(String name) throws Exception {
        openCart(name);
        main.findViewById(R.id.cart_checkout).performClick();
        ShopTestSupport.settle();
    }

    /** The checkout form: the views of the cart's last line. */
    View form(int id) {
        RecyclerView lines = (RecyclerView) main.findViewById(R.id.checkout_list);
        // Reads the last child the RecyclerView has attached, which holds the form views rather
        // than a product row.
        return lines.getChildAt(lines.getChildCount() - 1).findViewById(id);
    }

    void select(int spinnerId, int position) {
        ((Spinner) form(spinnerId)).setSelection(position);
        ShopTestSupport.settle();
    }

    /** Whether the newest dialog is a progress dialog with this message. */
    static boolean progress(String message) {
        Dialog latest = ShadowDialog.getLatestDialog();
        // False when there is no dialog at all, because instanceof is false for null.
        return latest instanceof ProgressDialog && message.equals(shadowOf((ProgressDialog) latest).getMessage());
    }

    String text(int id) {
        return ((TextView) form(id)).getText().toString();
    }

    @Test
    public void sendPlacesTheOrderWithTheChosenAddressAndMethodAndEmptiesTheCart() throws Exception {
        openCheckout("Hari");

        Spinner addresses = (Spinner) form(R.id.addSpinner);
        assertEquals(2, addresses.getAdapter().getCount());
        addresses.setSelection(1);
        // runTasksUntil is given the progress message that choosing the second address raises. The
        // main looper is idled before the latch is released and the tasks are settled.
        CountDownLatch gate = ShopTestSupport.runTasksUntil(() -> progress("Adding payment method. Please wait..."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the payment spinner picks its first method too
        gate.countDown();
        ShopTestSupport.settle();
        ShopTestSupport.assertNoDialogShowing();
        assertEquals("2 Second Road  Mumbai 400001 IND", ((EditText) form(R.id.list_item_filter_full_name)).getText().toString());
        // Worked numbers: the sub-total of Rs2650.00 plus Rs371.00 tax gives the Rs3,021.00 total
        // that the breakup dialog lists next.
        assertEquals("Rs2650.00", text(R.id.list_item_filter_total_value));
        assertEquals("Rs371.00", text(R.id.list_item_filter_totalTax_value));

        form(R.id.list_item_filter_totalTax_label).performClick();
        String breakup = ShopTestSupport.latestDialogMessage();
        assertTrue(breakup, breakup.contains("Sub-Total      Rs2,650.00") && breakup.contains("Total              Rs3,021.00"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();

        // The radio buttons sit in the first child of the payment options layout. Three methods
        // load, and the first, Bank Transfer, starts checked.
        RadioGroup methods = (RadioGroup) ((LinearLayout) form(R.id.lytPaymentOptions)).getChildAt(0);
        assertEquals(3, methods.getChildCount());
        assertTrue(((RadioButton) methods.getChildAt(0)).isChecked());
        assertEquals("Bank Transfer", ((RadioButton) methods.getChildAt(0)).getText().toString());
        select(R.id.paymentSpinner, 1); // Cash On Delivery

        // The send must empty both the local CartManager and the server cart, start MainActivity
        // again, and leave an order whose details name the method picked in the spinner.
        main.getAbSent().performClick();
        ShopTestSupport.settle();

        assertEquals("Order Placed Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(0, CartManager.getInstance().getAllItems().size());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, call("rest/cart/cart", 1, null).getJSONObject("data").getJSONArray("products").length());
        // Takes the first listed order, the only one this fresh customer has, and fetches its
        // details by appending its id to the route.
        JSONObject order = call("rest/order/orders", 1, null).getJSONObject("data").getJSONArray("orders").getJSONObject(0);
        JSONObject details = call("rest/order/orders&id=" + order.getString("order_id"), 1, null).getJSONObject("data");
        assertEquals("Cash On Delivery", details.getString("payment_method"));
        assertEquals(2, details.getJSONArray("products").length());
        ListView orders = (ListView) ShopTestSupport.open(OrderActivity.class).findViewById(R.id.listOrders);
        assertEquals("Order ID #" + order.getString("order_id"), ShopTestSupport.rowTexts(orders, 0, R.id.textOrderId)[0]);
    }

    @Test
    public void whenTheMethodsFailToLoadSendPlacesTheOrderWithTheMethodTheServerHas() throws Exception {
        openCart("Jaya");
        // Stores Cash On Delivery on the server before checkout opens, so the order can still name
        // a method after the app fails to load the method list.
        call("rest/payment_method/payments", 2, "{\"payment_method\":\"cod\",\"agree\":\"1\",\"comment\":\"\"}");
        main.findViewById(R.id.cart_checkout).performClick();
        // Going offline while the Updating order dialog is up makes the method-list request fail.
        // The host is back online before any assertion, so the following send reaches the server.
        CountDownLatch gate = ShopTestSupport.runTasksUntil(() -> progress("Updating order. Please wait..."));
        ShopTestSupport.setOffline("www.shop.example", true);
        gate.countDown();
        ShopTestSupport.settle();
        ShopTestSupport.setOffline("www.shop.example", false);
        assertEquals("Please try after some time", ShopTestSupport.latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();

        main.getAbSent().performClick();
        ShopTestSupport.settle();
        assertEquals("Order Placed Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(1, call("rest/order/orders", 1, null).getJSONObject("data").getJSONArray("orders").length());
    }

    @Test
    public void paytmUnpaidPlacesNothingPaidPlacesTheOrderAndAZeroTotalIsRefused() throws Exception {
        openCheckout("Isha");
        ShopTestSupport.setOffline("www.shop.example", true);
        // Choosing a method while offline fails with the generic message. The spinner is then
        // moved to Paytm with the host back online.
        select(R.id.paymentSpinner, 1);
        ShopTestSupport.setOffline("www.shop.example", false);
        assertEquals("Something went wrong", ShopTestSupport.latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
        select(R.id.paymentSpinner, 2); // Paytm

        // The Paytm test answer starts unpaid, so this send places no order and keeps both local
        // cart lines.
        form(R.id.list_item_filter_sent).performClick();
        ShopTestSupport.settle();
        assertEquals("Payment Transaction Failed, try again ", ShadowToast.getTextOfLatestToast());
        assertEquals("No customer order found", call("rest/order/orders", 1, null).getString("error"));
        assertEquals(2, CartManager.getInstance().getAllItems().size());

        // With a paid answer, the same send places exactly one order and empties the local cart.
        // tearDown turns the answer back to unpaid.
        PaytmPGService.setAnswerPaidForTest(true);
        form(R.id.list_item_filter_sent).performClick();
        ShopTestSupport.settle();
        assertEquals("Order Placed Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(1, call("rest/order/orders", 1, null).getJSONObject("data").getJSONArray("orders").length());
        assertEquals(0, CartManager.getInstance().getAllItems().size());

        // A CartItem around a bare Product becomes the only line, and its total is zero, so the
        // send stops at the titled dialog instead of placing an order.
        CartManager.getInstance().getAllItems().add(new CartItem(new com.ixdavo.catalogapp.cmn.Product()));
        form(R.id.list_item_filter_sent).performClick();
        ShopTestSupport.settle();
        AlertDialog zero = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cart Total is Zero", shadowOf(zero).getTitle().toString());
    }
}
