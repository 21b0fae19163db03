/*
 * Robolectric tests that drive MainActivity through real taps: listing products, adding them with
 * and without an option, opening the cart, and pressing plus, minus and remove. Each test then
 * checks the screen and, through serverCart, the cart the server holds. Every helper calls
 * ShopTestSupport.settle() after its action, before anything is asserted.
 */
package com.ixdavo.catalogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavo.catalogapp.cart.CartManager;
import com.ixdavo.catalogapp.util.ServiceHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CartTest {

    // the shop lists its products newest first
    static final int SCARF = 0, BELT = 1, JEANS = 2, SHIRT = 3;

    MainActivity main;

    @Before
    public void setUp() {
        ShopTestSupport.useWatchedTasks();
    }

    void openShop() {
        // setup() takes the activity through create, start and resume, so onCreate starts the
        // product and cart tasks.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShopTestSupport.settle();
    }

    void addProduct(int position) {
        ListView products = (ListView) main.findViewById(R.id.products_list);
        // performItemClick needs a row view, so one is built from the adapter; the id argument is
        // just the position.
        products.performItemClick(products.getAdapter().getView(position, null, products), position, position);
        ShopTestSupport.settle();
    }

    void openCart() {
        main.findViewById(R.id.ab_cart_count).performClick();
        ShopTestSupport.settle();
    }

    View cartRow(int position) {
        ListView lines = (ListView) main.findViewById(R.id.cart_list);
        // Builds a fresh row from the cart adapter, so it reflects the cart at call time; rows
        // taken before an action show stale values.
        return lines.getAdapter().getView(position, null, lines);
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static JSONArray serverCart() throws Exception {
        // Reads the cart straight from the server with the session the app stored, independently
        // of CartManager.
        String json = new ServiceHandler().makeServiceCallWithSession("https://www.shop.example/index.php?route=rest/cart/cart",
                1, null, ShopTestSupport.prefs().getString("user_session", ""));
        return new JSONObject(json).getJSONObject("data").getJSONArray("products");
    }

    @Test
    public void productsGoIntoTheCartAndPlusMinusRemoveChangeTheServersCart() throws Exception {
        ShopTestSupport.newCustomer("Dev");
        openShop();
        assertEquals(4, ((ListView) main.findViewById(R.id.products_list)).getAdapter().getCount());

        // The jeans have no option and go straight in; the shirt opens the option dialog, and its
        // first value is picked.
        addProduct(JEANS);
        addProduct(SHIRT);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // Size: Large (+Rs50)
        ShopTestSupport.settle();
        addProduct(SCARF);
        // Three products make three lines, and the counter counts lines.
        assertEquals("Cart (3)", text(main.getSupportActionBar().getCustomView(), R.id.ab_cart_count));

        openCart();
        View jeans = cartRow(0), shirt = cartRow(1), scarf = cartRow(2);
        assertEquals("Denim Jeans", text(jeans, R.id.list_item_cart_title));
        // The discounted price is shown, with the full price struck through beside it.
        assertEquals("Rs1350.00", text(jeans, R.id.list_item_cart_price_discount));
        TextView struck = (TextView) jeans.findViewById(R.id.list_item_cart_price_price_underlined);
        assertEquals("Rs1500.00", struck.getText().toString());
        assertTrue((struck.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("Cotton Shirt Large", text(shirt, R.id.list_item_cart_title));
        // The shirt's option price is added to its full price, and with no discount the discount
        // field is hidden.
        assertEquals("Rs1050.00", text(shirt, R.id.list_item_cart_price_price_underlined));
        assertEquals(View.GONE, shirt.findViewById(R.id.list_item_cart_price_discount).getVisibility());
        // 1350 + 1050 + 650 = 3050; the tax comes from the server's tax_total, not from the app.
        assertEquals("Total Rs3050.00   Tax Rs427.00", text(main.getWindow().getDecorView(), R.id.cart_total));

        // Plus changes the server's cart, and the totals follow the reload: the second scarf makes
        // 1350 + 1050 + 1300 = 3700.
        scarf.findViewById(R.id.list_item_cart_image_plus).performClick();
        ShopTestSupport.settle();
        assertEquals(2, serverCart().getJSONObject(2).getInt("quantity"));
        assertEquals("Total Rs3700.00   Tax Rs518.00", text(main.getWindow().getDecorView(), R.id.cart_total));

        // A fresh row is taken because the earlier one was built before the reload.
        cartRow(2).findViewById(R.id.list_item_cart_image_minus).performClick();
        ShopTestSupport.settle();
        assertEquals(1, serverCart().getJSONObject(2).getInt("quantity"));

        // Removing the first line leaves the shirt and scarf at server positions 0 and 1, so the
        // total becomes 1050 + 650 = 1700.
        cartRow(0).findViewById(R.id.list_item_cart_image_remove).performClick();
        ShopTestSupport.settle();
        assertEquals(2, serverCart().length());
        assertEquals("Cotton Shirt", serverCart().getJSONObject(0).getString("name"));
        assertEquals(2, CartManager.getInstance().getAllItems().size());
        assertEquals("Cart (2)", text(main.getSupportActionBar().getCustomView(), R.id.ab_cart_count));
        assertEquals("Total Rs1700.00   Tax Rs238.00", text(main.getWindow().getDecorView(), R.id.cart_total));
    }

    @Test
    public void aGuestIsSentToLogInAndPlusPastTheStockShowsNoStock() throws Exception {
        // With no customer created yet, the shop runs as a guest: tapping a product opens login,
        // and the counter stays at zero.
        openShop();
        addProduct(BELT);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Cart (0)", text(main.getSupportActionBar().getCustomView(), R.id.ab_cart_count));

        ShopTestSupport.newCustomer("Gita");
        // A new activity is opened so it reads the session of the customer just created.
        openShop();
        addProduct(BELT); // two in stock, one now in the cart
        openCart();

        // Plus is refused here: the no-stock message appears, and both the server and the row keep
        // quantity 1.
        cartRow(0).findViewById(R.id.list_item_cart_image_plus).performClick();
        ShopTestSupport.settle();

        assertEquals(main.getString(R.string.no_stock), ShadowToast.getTextOfLatestToast());
        assertEquals(1, serverCart().getJSONObject(0).getInt("quantity"));
        assertEquals("1", text(cartRow(0), R.id.list_item_cart_qty_value));
    }
}
