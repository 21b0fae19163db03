/*
 * Holds one cart line: a product, its quantity (starting at 1), a product key, and the details of
 * one chosen option, namely its price, price prefix, price including tax, option and value ids,
 * selected flag and value name. Quantity can be raised by one, set outright, lowered by one
 * without going below zero, or cleared to zero. The toString method shows the product title.
 */
package com.ixdavo.catalogapp.cart;

import com.ixdavo.catalogapp.cmn.Product;

public class CartItem {
    private Product product;
    private int quantity;
    private String product_key;
    private double option_price = 0.0;
    private String option_price_prefix;
    private double option_price_including_tax = 0.0;
    private int product_option_id = 0;
    private int product_option_value_id = 0;
    private boolean option_selected = false;
    private String option_value_name;

    /**
     * A new item always starts at quantity 1, and the option fields keep their zero, false or null
     * defaults until set.
     */
    public CartItem(Product product) {
        this.product = product;
        this.quantity = 1;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public String getProduct_key() {
        return product_key;
    }

    public void setProduct_key(String product_key) {
        this.product_key = product_key;
    }

    public void incrementQuantity() {
        quantity++;
    }

    /**
     * Replaces the quantity with quan rather than adding to it, so a quantity of 3 with quan 2
     * leaves 2.
     */
    public void incrementQuantity(int quan) {
        quantity = quan;
    }

    public void decrementQuantity() {
        // Stops at zero, so an item at 0 stays at 0, and a negative quantity set through
        // setQuantity is left unchanged.
        if (quantity > 0)
            quantity--;
    }

    /**
     * Ignores quan and clears any positive quantity to 0; a zero or negative quantity is left as
     * it is.
     */
    public void decrementQuantity(int quan) {
        if (quantity > 0)
            quantity = 0;
    }

    public double getOption_price() {
        return option_price;
    }

    public void setOption_price(double option_price) {
        this.option_price = option_price;
    }

    public String getOption_price_prefix() {
        return option_price_prefix;
    }

    public int getProduct_option_value_id() {
        return product_option_value_id;
    }

    public void setOption_price_prefix(String option_price_prefix) {
        this.option_price_prefix = option_price_prefix;
    }

    public double getOption_price_including_tax() {
        return option_price_including_tax;
    }

    public int getProduct_option_id() {
        return product_option_id;
    }

    public void setOption_price_including_tax(
            double option_price_including_tax) {
        this.option_price_including_tax = option_price_including_tax;
    }

    public void setProduct_option_id(int product_option_id) {
        this.product_option_id = product_option_id;
    }

    public void setProduct_option_value_id(int product_option_value_id) {
        this.product_option_value_id = product_option_value_id;
    }

    public boolean isOption_selected() {
        return option_selected;
    }

    public void setOption_selected(boolean option_selected) {
        this.option_selected = option_selected;
    }

    public void setOption_value_name(String option_value_name) {
        this.option_value_name = option_value_name;
    }

    public String getOption_value_name() {
        return option_value_name;
    }

    @Override public String toString() {
        // Calls getTitle on the product, so a null product makes this throw a
        // NullPointerException.
        return this.getProduct().getTitle();
    }
}
