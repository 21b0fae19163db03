/*
 * Holds one product option: its product-level and option ids, name, type, value, a required flag
 * kept as a string, and a list of option values, each a string-to-string map; everything is set
 * once in the constructor and only read afterwards.
 */
package com.ixdavo.catalogapp.cmn;

import java.util.ArrayList;
import java.util.HashMap;

public class Options {

    private int product_option_id;
    private int option_id;
    private String name;
    private String required;
    private String type;
    private String value;
    private ArrayList<HashMap<String,String>> option_value;

    /**
     * Parameter order differs from field order: type and value come before required, so positional
     * calls must pass them in that order.
     */
    public Options (int product_option_id, int option_id, String name, String type, String value, String required, ArrayList<HashMap<String,String>> option_value) {
        this.product_option_id=product_option_id;
        this.option_id=option_id;
        this.name=name;
        this.type=type;
        this.value=value;
        this.required=required;
        this.option_value=option_value;

    }

    public ArrayList<HashMap<String,String>> getOption_value() {
        return option_value;
    }

    public int getOption_id()
    {
        return option_id;
    }

    public int getProduct_option_id()
    {
        return product_option_id;
    }

    public String getOName()
    {
        return name;
    }

    public String getORequired()
    {
        return required;
    }

    public String getOType()
    {
        return type;
    }

    public String getOValue()
    {
        return value;
    }

}
