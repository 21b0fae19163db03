/*
 * Tests CartManager's total and its quantity operations by adding items straight into the list
 * from getAllItems. The manager is a singleton shared across tests, so it is cleared before each
 * one.
 */
package com.ixdavo.catalogapp.cart;

import static org.junit.Assert.assertEquals;

import com.ixdavo.catalogapp.cmn.Product;

import org.junit.Before;
import org.junit.Test;

public class CartManagerTest {

    /**
     * Every test gets the same instance, so items left by one test would reach the next without
     * the clear in setUp.
     */
    CartManager cart = CartManager.getInstance();

    static CartItem line(int id, double price, double discount, int quantity) {
        CartItem item = new CartItem(new Product(id, 0, "P" + id, price, discount, "", "", "", null, "", "", null, 5, 0, 0, null));
        item.setQuantity(quantity);
        return item;
    }

    @Before
    public void setUp() {
        cart.clearCart();
    }

    @Test
    public void totalUsesTheDiscountedPriceOrTheOptionPriceByItsPrefix() {
        cart.getAllItems().add(line(1, 200, 15, 2));            // 2 x 170
        CartItem plus = line(2, 100, 0, 1);
        plus.setOption_selected(true);
        plus.setOption_price(25);
        plus.setOption_price_prefix("+");                        // 125
        CartItem minus = line(3, 100, 10, 3);
        minus.setOption_selected(true);
        minus.setOption_price(20);
        minus.setOption_price_prefix("-");                       // 3 x 80: the option ignores the discount
        cart.getAllItems().add(plus);
        cart.getAllItems().add(minus);

        // 2 × 170 + 125 + 3 × 80 = 705, formatted with two decimals.
        assertEquals("705.00", cart.getTotal());
        cart.clearCart();
        assertEquals("0.00", cart.getTotal());
    }

    @Test
    public void plusRaisesByOneMinusStopsAtZeroAndRemoveSetsZero() {
        CartItem a = line(1, 10, 0, 1), b = line(2, 10, 0, 1);
        cart.getAllItems().add(a);
        cart.getAllItems().add(b);

        // Passing the current quantity 1 raises it to 2. b, lowered twice from 1, stays at 0.
        cart.incrementQuantityOfProduct(1, a.getQuantity());
        cart.decrementQuantityOfProduct(2);
        cart.decrementQuantityOfProduct(2);
        assertEquals(2, a.getQuantity());
        assertEquals(0, b.getQuantity());

        cart.decrementQuantityOfProduct(1, 0);
        assertEquals(0, a.getQuantity());
        // Only item 1 is removed, even though item 2 also has quantity 0.
        cart.removeItem(1);
        assertEquals(1, cart.getAllItems().size());
        assertEquals(a, cart.getAllItems().get(0));
    }
}
