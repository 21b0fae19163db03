/*
 * Helpers for Robolectric tests of the catalog app. useWatchedTasks routes the app's AsyncTasks
 * onto one watched single-thread pool. holdTasks, runTasksUntil and settle then block, step or
 * drain that pool while idling the paused main looper. The server helpers send forms and JSON
 * through ServiceHandler to register customers, log them in and check out carts. logIn writes the
 * session into the app's preferences, so a screen opened afterwards starts as that customer.
 * customerWithOrders keeps its customer and orders in static fields, so the orders are placed only
 * once per JVM.
 */
package com.ixdavo.catalogapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.ixdavo.catalogapp.util.ServiceHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app's AsyncTasks on a pool the tests can watch, and talks to the shop server stand-in
 * (started by stubs/with-shop.sh) for the customers the tests need.
 */
public final class ShopTestSupport {

    /**
     * One thread with an unbounded queue runs tasks strictly in the order they were queued, so one
     * blocking runnable holds back every app task queued after it.
     */
    private static final ThreadPoolExecutor TASKS =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private ShopTestSupport() {
    }

    /** Call in @Before: the app's AsyncTasks run on the watched pool. */
    public static void useWatchedTasks() {
        ShadowPausedAsyncTask.overrideExecutor(TASKS);
    }

    /** Holds the app's background tasks back until the returned latch is counted down. */
    public static CountDownLatch holdTasks() {
        // The runnable holds the pool's only thread until the latch opens. Its 30 s limit means a
        // latch nobody counts down stalls the app's tasks for at most that long.
        final CountDownLatch release = new CountDownLatch(1);
        TASKS.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the pool thread still sees the interrupt.
                    Thread.currentThread().interrupt();
                }
            }
        });
        return release;
    }

    /**
     * Lets the app's tasks run one at a time until the condition holds; the task started last then
     * waits until the returned latch is counted down.
     */
    public static CountDownLatch runTasksUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round adds a new gate behind whatever the app has queued, then opens the old gate.
        // Example: G0 is holding the thread and the app queues A; the queue becomes A, G1; G0
        // opens, A runs, and only G1 is left unfinished. The condition is checked only between
        // rounds. The gate returned at the end still holds the pool, so the caller must count it
        // down.
        long end = System.currentTimeMillis() + 30000;
        CountDownLatch gate = holdTasks();
        while (!condition.getAsBoolean()) {
            assertTrue("the condition never held", System.currentTimeMillis() < end);
            CountDownLatch next = holdTasks();
            gate.countDown();
            gate = next;
            // A difference above 1 means something besides the newest gate is still queued or
            // running.
            while (TASKS.getTaskCount() - TASKS.getCompletedTaskCount() > 1) {
                Thread.sleep(10);
            }
            // Lets the app's main-thread callbacks for the finished tasks run; any tasks they
            // start queue behind the new gate.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return gate;
    }

    /** No dialog, progress dialogs included, is left over the screen. */
    public static void assertNoDialogShowing() {
        // The shown list keeps dialogs that were later dismissed, so each one is checked with
        // isShowing rather than requiring the list to be empty.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.toString(), dialog.isShowing());
        }
    }

    /** Opens a screen as the launcher does and lets its first requests finish. */
    public static <T extends Activity> T open(Class<T> screen) {
        // setup() takes the screen through create, start and resume; settle then drains whatever
        // requests those steps queued.
        T activity = Robolectric.buildActivity(screen).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper and the background tasks until neither has work left. */
    public static void settle() {
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        // Needs three consecutive rounds in which every queued task has finished, each after 200
        // ms of looper time. A task started by a late callback resets the count. If a latch from
        // holdTasks or runTasksUntil is still closed, the counts never match, so this fails after
        // 30 s.
        while (quiet < 3) {
            assertTrue("the app's tasks did not settle", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (TASKS.getTaskCount() == TASKS.getCompletedTaskCount()) {
                quiet++;
            } else {
                quiet = 0;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    public static SharedPreferences prefs() {
        // logIn writes its keys into this private preferences file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("pt_mobiles", Context.MODE_PRIVATE);
    }

    public static String newEmail(String name) {
        // The nanoTime suffix makes each address new, for example olga followed by digits and
        // @example.com, so register never meets an existing account.
        return name + System.nanoTime() + "@example.com";
    }

    /** Creates a customer on the server, as the register form does. */
    public static void register(String email, String password, String firstName) throws Exception {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        // The password goes in both password and confirm, and lastname is always Tester.
        String[][] fields = {{"firstname", firstName}, {"lastname", "Tester"}, {"email", email},
                {"telephone", "5550101010"}, {"password", password}, {"confirm", password}, {"agree", "1"},
                {"address_1", "1 First Street"}, {"address_2", "Block A"}, {"city", "Pune"}, {"postcode", "411001"},
                {"country_id", "99"}, {"zone_id", "1489"}, {"shop", "Shop " + firstName}, {"tan", "TAN1"},
                {"pan", "PAN1"}, {"ano", "5550102020"}, {"oph", "5550103030"}};
        for (String[] field : fields) {
            form.add(new BasicNameValuePair(field[0], field[1]));
        }
        String json = new ServiceHandler().makeServiceCall(
                "https://www.shop.example/index.php?route=rest/register/register", 2, form);
        // The raw answer is the failure message, so a rejected registration shows the server's
        // reason.
        assertTrue(json, new JSONObject(json).getBoolean("success"));
    }

    /** The server's answer to a login, made with no session. */
    public static JSONObject serverLogin(String email, String password) throws Exception {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("email", email));
        form.add(new BasicNameValuePair("password", password));
        form.add(new BasicNameValuePair("source", "Android"));
        // Returns the whole answer, success flag included, so a test can also check a failed
        // login.
        return new JSONObject(new ServiceHandler().makeServiceCall(
                "https://www.shop.example/index.php?route=rest/login/login", 2, form));
    }

    /** Logs in on the server and stores the session as the login screen does. */
    public static String logIn(String email, String password) throws Exception {
        JSONObject data = serverLogin(email, password).getJSONObject("data");
        // commit() writes synchronously, so the values are in place before the next screen is
        // opened. user_name joins first and last name; newCustomer("Olga") gives "Olga Tester".
        prefs().edit().putString("user_session", data.getString("session"))
                .putString("user_id", data.getString("customer_id"))
                .putString("user_name", data.getString("firstname") + " " + data.getString("lastname"))
                .putString("user_email", email).putString("user_pass", password).commit();
        return data.getString("session");
    }

    /** A registered customer, logged in. */
    public static String newCustomer(String firstName) throws Exception {
        // Every customer made here has the password secret1; customerWithOrders relies on this
        // when it logs its customer in again.
        String email = newEmail(firstName.toLowerCase());
        register(email, "secret1", firstName);
        logIn(email, "secret1");
        return email;
    }

    /** Takes the server down for one host name, or brings it back. */
    public static void setOffline(String host, boolean offline) {
        // The request goes to the host it switches. Its answer is ignored, so a failure here goes
        // unnoticed.
        new ServiceHandler().makeServiceCall("https://" + host + "/stub/offline?host=" + host + "&on=" + (offline ? 1 : 0), 1, null);
    }

    /** The text of a TextView on the screen. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps OK on the newest alert and lets what it starts finish. */
    public static void tapOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settling afterwards lets any request started by the button finish before the test goes
        // on.
        settle();
    }

    /** The message of the newest dialog that is not a progress dialog. */
    public static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A null latest dialog also fails instanceof and gives null. ProgressDialog is tested
        // separately because it is a subclass of AlertDialog.
        if (!(dialog instanceof AlertDialog) || dialog instanceof android.app.ProgressDialog) {
            return null;
        }
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The texts of the given TextViews in one row of a list, as its adapter draws the row. */
    public static String[] rowTexts(ListView list, int position, int... textIds) {
        // A null convertView makes the adapter build a fresh row, so any position can be read
        // whether or not the ListView has laid it out.
        View row = list.getAdapter().getView(position, null, list);
        String[] texts = new String[textIds.length];
        for (int i = 0; i < textIds.length; i++) {
            texts[i] = ((TextView) row.findViewById(textIds[i])).getText().toString();
        }
        return texts;
    }

    /** An order placed by {@link #customerWithOrders()}: the server's details of it, and its lines as
     * the products feed gave the products, each with "ordered" (the quantity) added. */
    public static final class PlacedOrder {
        public final JSONObject details;
        /**
         * Each line is a copy of a feed product with "ordered" added; details is the server's
         * answer from rest/order/orders.
         */
        public final JSONObject[] lines;

        PlacedOrder(JSONObject details, JSONObject... lines) {
            this.details = details;
            this.lines = lines;
        }

        public String id() throws Exception {
            return details.getString("order_id");
        }

        /** A line's unit price: the feed's price less its discount (in per cent). */
        public static double unitPrice(JSONObject line) throws Exception {
            // Example: a price of 200 with a discount of 15 gives 200 × 0.85 = 170.
            return line.getDouble("price") * (1 - line.getDouble("discount") / 100);
        }

        public double subTotal() throws Exception {
            double sum = 0;
            for (JSONObject line : lines) {
                // Example: lines of 2 × 170 and 1 × 100 give 440; the sum itself is not rounded.
                sum += unitPrice(line) * line.getInt("ordered");
            }
            return sum;
        }

        /** The tax at the feed's tax rate, to the paisa. */
        public double tax() throws Exception {
            // tax_rate is treated as a per-cent figure, and only the first line's rate is used.
            // Example: 440 × 18 = 7920, rounded and divided by 100, gives 79.20.
            return Math.round(subTotal() * lines[0].getDouble("tax_rate")) / 100.0;
        }

        public double total() throws Exception {
            return subTotal() + tax();
        }
    }

    /**
     * Both fields live for the whole JVM. placedOrders is set only after both orders succeed, so a
     * failure makes the next call start over.
     */
    private static String ordersEmail;
    private static PlacedOrder[] placedOrders;

    /**
     * Logs in a customer (password secret1) with two placed orders of two products each, oldest first;
     * made once per run, from the products with the most stock left on the server.
     */
    public static PlacedOrder[] customerWithOrders() throws Exception {
        if (placedOrders != null) {
            // A new test starts with empty preferences, so logging in again puts a fresh session
            // there.
            logIn(ordersEmail, "secret1");
            return placedOrders;
        }
        String email = newCustomer("Olga");
        JSONArray feed = shop("feed/rest_api/products", 1, null, null).getJSONArray("data");
        List<JSONObject> products = new ArrayList<JSONObject>();
        for (int i = 0; i < feed.length(); i++) {
            products.add(feed.getJSONObject(i));
        }
        // Sorts by stock, largest first; a product with no quantity counts as 0.
        products.sort((a, b) -> b.optInt("quantity") - a.optInt("quantity"));
        // The first product is ordered 2 + 1 = 3 times across both orders and the third once. The
        // second orders at least as many as the third by the sort, so it is covered too.
        assertTrue("the shop server is out of stock: restart it",
                products.get(0).getInt("quantity") >= 3 && products.get(2).getInt("quantity") >= 1);
        // The orders are placed in sequence, so the array is oldest first.
        PlacedOrder first = placeOrder(products.get(0), 2, products.get(1), 1);
        PlacedOrder second = placeOrder(products.get(2), 1, products.get(0), 1);
        ordersEmail = email;
        placedOrders = new PlacedOrder[] {first, second};
        return placedOrders;
    }

    /** Checks out the logged-in customer's cart as the checkout screens do, cash on delivery. */
    private static PlacedOrder placeOrder(JSONObject product1, int quantity1, JSONObject product2, int quantity2)
            throws Exception {
        // Needs a customer already logged in through logIn; with no stored session the cart calls
        // go out with an empty one.
        String session = prefs().getString("user_session", "");
        // Copying through toString keeps the feed objects unchanged. The first product appears in
        // both orders with different quantities, so sharing one object would overwrite its
        // "ordered".
        JSONObject[] lines = {new JSONObject(product1.toString()).put("ordered", quantity1),
                new JSONObject(product2.toString()).put("ordered", quantity2)};
        // Emptying the cart first keeps leftover items out of the order; it is emptied again after
        // confirming.
        shop("rest/cart/emptycart", 4, null, session);
        for (JSONObject line : lines) {
            shop("rest/cart/cart", 2, new JSONObject().put("product_id", line.getInt("product_id"))
                    .put("quantity", line.getInt("ordered")), session);
        }
        // Uses the first saved address, the one register created.
        String addressId = shop("rest/payment_address/paymentaddress", 1, null, session).getJSONObject("data")
                .getJSONArray("addresses").getJSONObject(0).getString("address_id");
        shop("rest/payment_address/paymentaddress", 2,
                new JSONObject().put("payment_address", "existing").put("address_id", addressId), session);
        shop("rest/payment_method/payments", 2,
                new JSONObject().put("payment_method", "cod").put("agree", "1").put("comment", ""), session);
        shop("rest/simple_confirm/confirm", 2, null, session);
        // The order id comes only from the second confirm call, which uses method 3.
        String id = shop("rest/simple_confirm/confirm", 3, null, session).getJSONObject("data").getString("order_id");
        shop("rest/cart/emptycart", 4, null, session);
        // The route already sits in the query string, so the id is appended with &.
        return new PlacedOrder(shop("rest/order/orders&id=" + id, 1, null, session).getJSONObject("data"), lines);
    }

    /** One JSON call to the server; fails the test unless it answers success. */
    private static JSONObject shop(String route, int method, JSONObject body, String session) throws Exception {
        String json = new ServiceHandler().makeServiceCallWithSessionWithJSON(
                "https://www.shop.example/index.php?route=" + route, method, body == null ? null : body.toString(), session);
        JSONObject answer = new JSONObject(json);
        // Fails with the route and the raw answer, so the failing step is named.
        assertTrue(route + ": " + json, answer.getBoolean("success"));
        return answer;
    }
}
