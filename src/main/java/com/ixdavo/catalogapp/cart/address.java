/*
 * A customer address value with two constructors: one that includes the person's name and one
 * without, in which case firstname and lastname stay null. toString joins the street lines, city,
 * postcode, zone and country into a single display line.
 */
package com.ixdavo.catalogapp.cart;

/**
 * A customer's address as the server gives it. Spinners show it through toString().
 */
public class address {
    private int id;
    private String firstname, lastname, address_1, address_2, postcode, city;
    /**
     * The zone and country ids, names and ISO codes are stored as given; of these, only iso_code_3
     * has a getter.
     */
    private String zone_id, zone, zone_code, country_id, country, iso_code_2, iso_code_3;

    public address(int id, String firstname, String lastname, String address_1, String address_2, String postcode,
                   String city, String zone_id, String zone, String zone_code, String country_id, String country,
                   String iso_code_2, String iso_code_3) {
        // Delegates the shared fields to the shorter constructor, then adds the names.
        this(id, address_1, address_2, postcode, city, zone_id, zone, zone_code, country_id, country, iso_code_2, iso_code_3);
        this.firstname = firstname;
        this.lastname = lastname;
    }

    /**
     * Leaves firstname and lastname null.
     */
    public address(int id, String address_1, String address_2, String postcode, String city, String zone_id,
                   String zone, String zone_code, String country_id, String country, String iso_code_2,
                   String iso_code_3) {
        this.id = id;
        this.address_1 = address_1;
        this.address_2 = address_2;
        this.postcode = postcode;
        this.city = city;
        this.zone_id = zone_id;
        this.zone = zone;
        this.zone_code = zone_code;
        this.country_id = country_id;
        this.country = country;
        this.iso_code_2 = iso_code_2;
        this.iso_code_3 = iso_code_3;
    }

    public int getId() {
        return id;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getAddress_1() {
        return address_1;
    }

    public String getAddress_2() {
        return address_2;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getCity() {
        return city;
    }

    public String getIso_code_3() {
        return iso_code_3;
    }

    @Override
    public String toString() {
        // Joins with single spaces; a null field prints as the word null, and an empty one leaves
        // a double space.
        return address_1 + " " + address_2 + " " + city + " " + postcode + " " + zone + " " + country;
    }
}
