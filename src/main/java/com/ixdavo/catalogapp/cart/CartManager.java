/*
 * Holds the app's single cart in memory: its lines, the server's tax total and a breakup string.
 * MainActivity's getCart refills the list in place, and FragmentCart's adapter holds that same
 * list object, so callers must change its contents rather than replace it. The total is computed
 * on demand from each line's unit price times its quantity.
 */
package com.ixdavo.catalogapp.cart;

import com.ixdavo.catalogapp.cmn.Product;
import com.ixdavo.catalogapp.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The one cart of the app, filled from the server's cart by MainActivity.updateCart().
 */
public class CartManager {

    private static CartManager sInstance;

    private final List<CartItem> mItems = new ArrayList<CartItem>();
    private double totalTax;
    private String total_breakup = "";

    /**
     * synchronized so two threads cannot each create an instance on first use.
     */
    public static synchronized CartManager getInstance() {
        if (sInstance == null) {
            sInstance = new CartManager();
        }
        return sInstance;
    }

    public List<CartItem> getAllItems() {
        return mItems;
    }

    /**
     * Acts on the first line whose product id matches; an id not in the cart is ignored.
     */
    public void incrementQuantityOfProduct(int productId, int quan) {
        CartItem item = findItem(productId);
        if (item != null) {
            item.incrementQuantity(quan + 1);
        }
    }

    public void decrementQuantityOfProduct(int productId) {
        CartItem item = findItem(productId);
        if (item != null) {
            item.decrementQuantity();
        }
    }

    public void decrementQuantityOfProduct(int productId, int quan) {
        CartItem item = findItem(productId);
        if (item != null) {
            item.decrementQuantity(quan);
        }
    }

    /**
     * Removes by list position, so callers must pass the adapter row index; an index out of range
     * throws.
     */
    public void removeItem(int position) {
        mItems.remove(position);
    }

    /**
     * The price of one unit of the line: the discounted price when there is a discount, the
     * option's price added or taken off by its prefix when an option is chosen.
     */
    private static double getUnitPrice(CartItem item) {
        Product product = item.getProduct();
        double price = product.getDiscount() > 0 ? product.getDiscountedPrice() : product.getPrice();
        if (item.isOption_selected()) {
            // With an option chosen, the option price is applied to the full price rather than the
            // discounted one: a 1000 product with a +50 option costs 1050 per unit. A prefix other
            // than + or - leaves the price from the line above.
            if ("-".equals(item.getOption_price_prefix())) {
                price = product.getPrice() - item.getOption_price();
            }
            if ("+".equals(item.getOption_price_prefix())) {
                price = product.getPrice() + item.getOption_price();
            }
        }
        return price;
    }

    public String getTotal() {
        double total = 0;
        for (CartItem item : mItems) {
            // From the cart test: 1350×1 + 1050×1 + 650×1 = 3050.00, and a second scarf makes it
            // 1350 + 1050 + 650×2 = 3700.00.
            total += getUnitPrice(item) * item.getQuantity();
        }
        // The same formatter is used for the tax, so both figures always show two decimals.
        return Utils.mFormatter.format(total);
    }

    public void setTotalTax(double totalTax) {
        this.totalTax = totalTax;
    }

    public String getTotalTaxString() {
        return Utils.mFormatter.format(totalTax);
    }

    public String getTotal_breakup() {
        return total_breakup;
    }

    public void setTotal_breakup(String total_breakup) {
        this.total_breakup = total_breakup;
    }

    /**
     * Resets all three fields so the next getTotal and tax string start from zero.
     */
    public void clearCart() {
        mItems.clear();
        totalTax = 0;
        total_breakup = "";
    }

    /**
     * Linear scan that returns the first match, so when two lines share a product id with
     * different options, only the first is reachable by id.
     */
    private CartItem findItem(int productId) {
        for (CartItem item : mItems) {
            if (item.getProduct().getId() == productId) {
                return item;
            }
        }
        return null;
    }
}
