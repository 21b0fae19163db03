/*
 * Holds one attribute group: a numeric id, a display name and a list of attributes, each attribute
 * a string-to-string map, kept as the same list reference the constructor receives.
 */
package com.ixdavo.catalogapp.cmn;

import java.util.ArrayList;
import java.util.HashMap;

public class AttrtibuteGroup {
    private int attribute_group_id;
    private String name;
    private ArrayList<HashMap<String, String>> attribute;

    public AttrtibuteGroup(int attribute_group_id, String name, ArrayList<HashMap<String, String>> attribute ) {

        this.attribute_group_id=attribute_group_id;
        this.name=name;
        this.attribute=attribute;
    }

    public ArrayList<HashMap<String, String>> getAttribute()
    {
        return attribute;
    }

    public int getAttribute_group_id() {
        return attribute_group_id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns only the name, so string conversion shows the group's label.
     */
    public String toString()
    {
        return name;
    }
}
