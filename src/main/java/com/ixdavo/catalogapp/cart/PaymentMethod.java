/*
 * Holds a payment method's code, title, terms and sort order as strings, given to the constructor
 * and changeable through setters. The toString method returns the title, so a list of these
 * objects shows their titles.
 */
package com.ixdavo.catalogapp.cart;

public class PaymentMethod {
    private String title, terms, code;

    /**
     * Kept as a String exactly as passed in, so any numeric use needs parsing first.
     */
    private String sort_order;

    /**
     * The arguments come as code, title, terms, sort order, which differs from the order in which
     * the fields are declared.
     */
    public PaymentMethod(String code, String title, String terms,
            String sort_order) {
        this.code = code;
        this.title = title;
        this.terms = terms;
        this.sort_order = sort_order;
    }

    public String getCode() {
        return code;
    }

    public String getSort_order() {
        return sort_order;
    }

    public String getTerms() {
        return terms;
    }

    public String getTitle() {
        return title;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSort_order(String sort_order) {
        this.sort_order = sort_order;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override public String toString() {
        return title;
    }
}
