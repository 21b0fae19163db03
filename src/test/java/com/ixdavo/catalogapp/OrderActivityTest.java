/*
 * Robolectric tests for the orders list screen. They check that each placed order appears as a
 * row, newest first. They check that the list is cached in prefs under "orders" and shown from
 * there on the next start, even while server work is held back. A customer without orders gets a
 * toast and is sent to the main screen, and an unknown stored session is renewed before the orders
 * load. ROW fixes the order of the text views compared in each row.
 */
package com.ixdavo.catalogapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixdavo.catalogapp.ShopTestSupport.PlacedOrder;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {

    private static final int[] ROW = {R.id.textOrderId, R.id.textOrderDate, R.id.textTotalProduct,
            R.id.textTotalAMount, R.id.textOrderStatus};

    @Before
    public void setUp() {
        ShopTestSupport.useWatchedTasks();
    }

    /** The rows the orders screen should show for the placed orders: newest first. */
    private static void assertListsTheOrders(ListView list, PlacedOrder[] placed) throws Exception {
        assertEquals(placed.length, list.getAdapter().getCount());
        for (int row = 0; row < placed.length; row++) {
            // Rows run newest first, so the index is reversed: with two orders, row 0 shows
            // placed[1] and row 1 shows placed[0].
            PlacedOrder order = placed[placed.length - 1 - row];
            // The amount uses the US locale with a grouping comma, so 1234.5 gives "Order Amount
            // Rs1,234.50". Every order here is expected as Pending.
            assertArrayEquals(new String[] {"Order ID #" + order.id(),
                    "Order Date " + order.details.getString("date_added"), "Total Items #" + order.lines.length,
                    String.format(Locale.US, "Order Amount Rs%,.2f", order.total()), "Order Status Pending"},
                    ShopTestSupport.rowTexts(list, row, ROW));
        }
    }

    @Test
    public void placedOrdersAreListedAndCachedForTheNextStart() throws Exception {
        PlacedOrder[] placed = ShopTestSupport.customerWithOrders();

        OrderActivity first = Robolectric.buildActivity(OrderActivity.class).setup().get();
        ShopTestSupport.settle();
        assertListsTheOrders((ListView) first.findViewById(R.id.listOrders), placed);

        // The cache is a JSON list of string maps in the same newest-first order, with each
        // order's id under "OID".
        List<HashMap<String, String>> cached = new Gson().fromJson(ShopTestSupport.prefs().getString("orders", ""),
                new TypeToken<List<HashMap<String, String>>>() { }.getType());
        assertEquals(placed.length, cached.size());
        assertEquals(placed[1].id(), cached.get(0).get("OID"));
        assertEquals(placed[0].id(), cached.get(1).get("OID"));

        // Work held by the latch cannot reach the server, so the rows checked before countDown can
        // only come from the cache.
        CountDownLatch server = ShopTestSupport.holdTasks();
        OrderActivity next;
        try {
            next = Robolectric.buildActivity(OrderActivity.class).setup().get();
            assertListsTheOrders((ListView) next.findViewById(R.id.listOrders), placed);
        } finally {
            // Releasing in finally frees the held work even when the assertion fails.
            server.countDown();
        }
        ShopTestSupport.settle();
        // After release and settling, the server's answer leaves the same rows in place.
        assertListsTheOrders((ListView) next.findViewById(R.id.listOrders), placed);
    }

    @Test
    public void aCustomerWithoutOrdersIsSentToTheShop() throws Exception {
        ShopTestSupport.newCustomer("Nora");

        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        ShopTestSupport.settle();

        assertEquals("Sorry no order found", ShadowToast.getTextOfLatestToast());
        // With no orders the screen starts MainActivity and finishes itself.
        assertEquals(MainActivity.class.getName(), shadowOf(orders).getNextStartedActivity().getComponent().getClassName());
        assertTrue(orders.isFinishing());
    }

    @Test
    public void aSessionTheServerForgotIsRenewedAndTheOrdersThenLoad() throws Exception {
        PlacedOrder[] placed = ShopTestSupport.customerWithOrders();
        // An unknown session of the same 26-character length as a real one.
        ShopTestSupport.prefs().edit().putString("user_session", "madeupsession0000000000000").commit();

        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        ShopTestSupport.settle();

        String session = ShopTestSupport.prefs().getString("user_session", "");
        assertNotEquals("madeupsession0000000000000", session);
        // The renewed session is 26 characters long as well.
        assertEquals(26, session.length());
        assertListsTheOrders((ListView) orders.findViewById(R.id.listOrders), placed);
    }
}
