/*
 * Models a catalog product that can be read from XML through Simple XML annotations or built in
 * code with the full constructor, and that also carries the option a buyer picked. Manufacturer,
 * model, attribute groups, quantity, tax values and options reach an instance only through the
 * constructor, and the chosen-option fields only through their setters. Products sort by id, and
 * the discounted price is recomputed from price and discount percentage on every call.
 */
package com.ixdavo.catalogapp.cmn;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class Product implements Comparable<Product>{
    /**
     * Members marked required = true must be present when Simple XML reads a product, while
     * discount, photo, description and photos may be absent.
     */
    @Attribute(required = true)
    private int id;

    @Attribute(required = true)
    private int category;

    @Element(required = true)
    private String title;

    @Attribute(required = true)
    private double price;
    @Attribute(required = false)
    private double discount;

    @Element(required = true)
    private String date;

    @Element(required = false)
    private String photo;

    @Element(required = false)
    private String description;

    @Element(required = true)
    private String condition;

    @Element(required = true)
    private String color;

    @ElementList(required = false)
    private List<String> photos;
    /**
     * Fields from here down carry no Simple XML annotation, so they are not read from XML and get
     * values only from the full constructor or setters.
     */
    private String manufacturer;
    private String model;
    private ArrayList<AttrtibuteGroup> attrtibuteGroupArrayList;
    private int quantity;
    private double tax_rate;
    private double price_with_tax;
    private ArrayList<Options> options;

    /**
     * Chosen-option state: the full constructor leaves these at 0 and null until the setters run.
     */
    private int product_option_id;
    private int product_option_value_id;
    private double option_price_including_tax;
    private double option_price;
    private String option_price_prefix;
    private String option_value_name;

    /**
     * Orders ascending by id, so sorting a list of products puts the lowest id first; equal ids
     * compare as 0.
     */
    @Override
    public int compareTo(Product another)
    {
        Integer idx = new Integer(this.id);
        Integer idy = new Integer(another.id);

        return idx.compareTo(idy);

    }

    public Product() {
        super();
    }

    /**
     * Condition and color are not parameters: every product built here gets "New" and "White"
     * whatever its data; photo and photos are stored separately.
     */
    public Product(int id, int category, String title, double price, double discount, String date, String photo, String description, List<String> photos, String manufacturer, String model, ArrayList<AttrtibuteGroup> attrtibuteGroupArrayList, int quantity, double price_with_tax, double tax_rate, ArrayList<Options> options) {
        super();
        this.id = id;
        this.category = category;
        this.title = title;
        this.price = price;
        this.discount = discount;
        this.date = date;
        this.photo = photo;
        this.description = description;
        this.condition = "New";
        this.color = "White";
        this.photos=photos;
        this.manufacturer=manufacturer;
        this.model=model;
        this.attrtibuteGroupArrayList=attrtibuteGroupArrayList;
        this.quantity = quantity;
        this.tax_rate = tax_rate;
        this.price_with_tax = price_with_tax;
        this.options = options;
    }
    public ArrayList<AttrtibuteGroup> getAttrtibuteGroupArrayList() {
        return attrtibuteGroupArrayList;
    }

    public ArrayList<Options> getOptions() {

        return options;
    }


    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public int  getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setProduct_option_id(int product_option_id) {
        this.product_option_id = product_option_id;
    }

    public void setProduct_option_value_id(int product_option_value_id) {
        this.product_option_value_id = product_option_value_id;
    }

    public void setOption_price_including_tax(double option_price_including_tax) {
        this.option_price_including_tax = option_price_including_tax;
    }

    public void setOption_price(double option_price) {
        this.option_price = option_price;
    }

    public void setOption_price_prefix(String option_price_prefix) {
        this.option_price_prefix = option_price_prefix;
    }

    public double getOption_price_including_tax()
    {
        return option_price_including_tax;
    }

    public int getProduct_option_id()
    {
        return product_option_id;
    }

    public int getProduct_option_value_id() {
        return product_option_value_id;
    }

    public String getOption_price_prefix() {
        return option_price_prefix;
    }

    public double getOption_price() {
        return option_price;
    }

    public String getOption_value_name() {
        return option_value_name;
    }

    public void setOption_value_name(String option_value_name) {
        this.option_value_name = option_value_name;
    }

    public double getPrice() {
        return price;
    }


    public double getPrice_with_tax() {
        return price_with_tax;
    }

    public double getTax_rate() {
        return tax_rate;
    }

    public double getDiscount() {
        return discount;
    }


    public String getTitle() {
        return title;
    }

    /**
     * The context argument is unused; the stored list is returned as is, or null if none was set.
     */
    public List<String> getPhotos(Context context) {
        return photos;
    }


    /**
     * Looks up a drawable by name in the app's own package; Android returns 0 when no drawable has
     * that name, so a 0 result means not found.
     */
    public static int getDrawableId(Context c, String name) {
        return c.getResources().getIdentifier(name, "drawable", c.getPackageName());
    }

    public String getDescription() {
        return description;
    }

    /**
     * Any string starting with http counts, which covers https too; a null resource throws
     * NullPointerException.
     */
    public static boolean isNetworkResource(String resource) {
        return resource.startsWith("http");
    }


    public int getId() {
        return id;
    }

    public int getCategory() {
        return category;
    }


    public String getCondition() {
        return condition;
    }

    public String getColor() {
        return color;
    }


    private double discountedPrice;

    /**
     * Recomputes from the discount percentage on each call and caches it in the field: price 200
     * with discount 15 gives 200 * (1 - 0.15) = 170, and a discount of 0 returns the price
     * unchanged.
     */
    public double getDiscountedPrice() {

        discountedPrice = getPrice()*(1-getDiscount()/100);
        return discountedPrice;

    }

    /**
     * Returns the title, so string conversion shows the product name.
     */
    public String toString() {
        return title;
    }

}
