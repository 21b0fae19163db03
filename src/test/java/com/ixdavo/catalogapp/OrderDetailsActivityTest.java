/*
 * Robolectric tests for the order details screen. It is reached either by tapping an order in the
 * list or by starting it directly with an "order_id" extra. assertShowsTheOrder compares every
 * shown value with the PlacedOrder record from ShopTestSupport: the header fields, the money sums,
 * one product row per order line and the latest status. The second test makes the stored session
 * unknown, so the screen has to renew it before loading.
 */
package com.ixdavo.catalogapp;

import static com.ixdavo.catalogapp.ShopTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.ixdavo.catalogapp.ShopTestSupport.PlacedOrder;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailsActivityTest {

    private static final int[] PRODUCT_ROW = {R.id.textOrderProductName, R.id.textOrderProductModel,
            R.id.textOrderProductQty, R.id.textOrderProductPrice, R.id.textOrderProductTotal};

    @Before
    public void setUp() {
        ShopTestSupport.useWatchedTasks();
    }

    private static String rs(double value) {
        // Two decimals in the US locale and no grouping, unlike the product rows, which use %,.2f:
        // 1234.5 gives "Rs1234.50" here and "Rs1,234.50" there.
        return String.format(Locale.US, "Rs%.2f", value);
    }

    /** The screen shows the order's date, payment, sums, products and latest status. */
    private static void assertShowsTheOrder(OrderDetailsActivity details, PlacedOrder order) throws Exception {
        assertEquals(order.id(), text(details, R.id.order_details_order_id));
        assertEquals(order.details.getString("date_added"), text(details, R.id.order_details_order_date));
        assertEquals("Cash On Delivery", text(details, R.id.order_details_order_pay_method));
        assertEquals(rs(order.subTotal()), text(details, R.id.order_details_order_sub_total));
        assertEquals(rs(order.tax()), text(details, R.id.order_details_order_tax));
        assertEquals(rs(order.total()), text(details, R.id.order_details_order_total));
        ListView products = (ListView) details.findViewById(R.id.listOrderProducts);
        assertEquals(order.lines.length, products.getAdapter().getCount());
        for (int i = 0; i < order.lines.length; i++) {
            JSONObject line = order.lines[i];
            // A row's total is the unit price times the "ordered" quantity, so 2 at 150.00 shows
            // "Rs300.00".
            double unit = PlacedOrder.unitPrice(line);
            assertArrayEquals(new String[] {line.getString("name"), line.getString("model"), line.getString("ordered"),
                    String.format(Locale.US, "Rs%,.2f", unit), String.format(Locale.US, "Rs%,.2f", unit * line.getInt("ordered"))},
                    ShopTestSupport.rowTexts(products, i, PRODUCT_ROW));
        }
        JSONArray histories = order.details.getJSONArray("histories");
        // The status takes its date from the last history entry and keeps a trailing space after
        // the closing parenthesis.
        assertEquals("Pending ( Updated on " + histories.getJSONObject(histories.length() - 1).getString("date_added") + " ) ",
                text(details, R.id.order_details_order_status));
    }

    @Test
    public void tappingAnOrderShowsItsDetailsAndPriceBreakup() throws Exception {
        // The first order placed; the list shows newest first, so with two orders it sits at
        // position 1, which is the row tapped below.
        PlacedOrder order = ShopTestSupport.customerWithOrders()[0];
        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        ShopTestSupport.settle();
        ListView list = (ListView) orders.findViewById(R.id.listOrders);
        // Passes the row's own view, position and id, as a tap on the list would.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        Intent tapped = shadowOf(orders).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), tapped.getComponent().getClassName());
        // The tapped order's id travels as a string extra.
        assertEquals(order.id(), tapped.getStringExtra("order_id"));

        // The details screen is built from the very intent the list started.
        OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class, tapped).setup().get();
        ShopTestSupport.settle();
        assertShowsTheOrder(details, order);

        // Tapping the tax label opens the price breakup dialog.
        details.findViewById(R.id.order_details_order_tax_text).performClick();
        AlertDialog breakup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Price Breakup", shadowOf(breakup).getTitle().toString());
        // The labels' spacing and the VAT (14%) text are compared exactly, followed by the same Rs
        // sums as on the screen.
        assertEquals("Sub-Total      " + rs(order.subTotal()) + "\n\nVAT (14%)      " + rs(order.tax())
                + "\n\nTotal              " + rs(order.total()) + "\n\n", ShopTestSupport.latestDialogMessage());
    }

    @Test
    public void aSessionTheServerForgotIsRenewedAndTheDetailsThenLoad() throws Exception {
        // The second order, opened directly without going through the list.
        PlacedOrder order = ShopTestSupport.customerWithOrders()[1];
        ShopTestSupport.prefs().edit().putString("user_session", "madeupsession0000000000000").commit();

        OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class,
                new Intent().putExtra("order_id", order.id())).setup().get();
        ShopTestSupport.settle();

        // The details loaded only after the screen stored a renewed session.
        assertNotEquals("madeupsession0000000000000", ShopTestSupport.prefs().getString("user_session", ""));
        assertShowsTheOrder(details, order);
    }
}
