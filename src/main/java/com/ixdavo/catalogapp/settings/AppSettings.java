/*
 * Gathers the app's fixed settings: the theme, the catalog XML file name, REST endpoint URLs,
 * contact details, currency, VAT, catalog name and preference names. Every endpoint is built by
 * appending an index.php route query onto base_url. Because these are static final strings formed
 * from literals, Java inlines them as compile-time constants into the classes that use them, so
 * changing a value means recompiling those classes.
 */
package com.ixdavo.catalogapp.settings;

import com.ixdavo.catalogapp.util.ThemesManager;

public class AppSettings {

    //THEMES
    public static final ThemesManager.APP_THEMES CURRENT_THEME = ThemesManager.APP_THEMES.ThemeOrange;
    /**
     * A plain file name, not built from base_url like the endpoints below.
     */
    public static final String XMLResourcePath = "catalog.xml";

    //RESTFUL API CALLS
    public static final String base_url = "https://www.store.example/";
    /**
     * Changing base_url moves every endpoint below at once, since each is the base plus a route
     * query.
     */
    public static final String get_session = base_url + "index.php?route=feed/rest_api/session";
    /**
     * Constants ending in id= expect the caller to append an id, for example get_Store_info plus 3
     * ends in stores&id=3.
     */
    public static final String get_Store_info = base_url + "index.php?route=feed/rest_api/stores&id=";
    public static final String get_all_products = base_url + "index.php?route=feed/rest_api/products&sort=date_added&order=desc";
    public static final String get_all_categories = base_url + "index.php?route=feed/rest_api/categories&level=3";
    public static final String post_send_contact = base_url + "index.php?route=rest/contact/send";
    public static final String post_add_product_cart = base_url + "index.php?route=rest/cart/bulkcart";
    public static final String post_add_product_cart_option = base_url + "index.php?route=rest/cart/cart";
    /**
     * get_cart, put_update_cart and post_add_product_cart_option hold the identical string, so the
     * constant chosen does not change the request URL; the same holds for the account, address,
     * payment and confirm pairs below.
     */
    public static final String get_cart = base_url + "index.php?route=rest/cart/cart";
    public static final String delete_cart = base_url + "index.php?route=rest/cart/emptycart";
    public static final String put_update_cart = base_url + "index.php?route=rest/cart/cart";
    public static final String post_login = base_url + "index.php?route=rest/login/login";
    public static final String post_logout = base_url + "index.php?route=rest/logout/logout";
    public static final String post_register = base_url + "index.php?route=rest/register/register";
    public static final String get_account = base_url + "index.php?route=rest/account/account";
    public static final String post_edit_account = base_url + "index.php?route=rest/account/account";
    public static final String post_account_address = base_url + "index.php?route=rest/account/address";
    public static final String get_account_address = base_url + "index.php?route=rest/account/address";
    /**
     * Unlike post_account_address and get_account_address, this one ends in &id=, so the address
     * id must be appended.
     */
    public static final String put_account_address = base_url + "index.php?route=rest/account/address&id=";
    public static final String put_password = base_url + "index.php?route=rest/account/password";
    public static final String post_forgotten = base_url + "index.php?route=rest/forgotten/forgotten";
    public static final String get_all_orders = base_url + "index.php?route=rest/order/orders";
    public static final String get_order_by_id = base_url + "index.php?route=rest/order/orders&id=";
    public static final String post_add_pay_add = base_url + "index.php?route=rest/payment_address/paymentaddress";
    public static final String get_pay_add = base_url + "index.php?route=rest/payment_address/paymentaddress";
    public static final String get_payment_method = base_url + "index.php?route=rest/payment_method/payments";
    public static final String post_add_pay_method = base_url + "index.php?route=rest/payment_method/payments";
    public static final String post_confirm_order = base_url + "index.php?route=rest/simple_confirm/confirm";
    public static final String put_confirm_order = base_url + "index.php?route=rest/simple_confirm/confirm";
    public static final String get_page_by_id = base_url + "index.php?route=feed/rest_api/information&id=";
    public static final String post_getChecksum= base_url + "index.php?route=rest/account/getChecksum";

    //PHONE NUMBER
    public static final String PHONE =  "5550100000";

    //E-MAIL
    public static final String MAIL = "info@store.example";

    //SKYPE USER NAME FOR UR ACCOUNT
    public static final String SKYPE = "example,store";

    //FACEBOOK PAGE
    public static final String FACEBOOK = "facebook.com/examplestore";

    //CURRENCY THATS USED IN APP
    public static final String CURRENCY = "Rs";

    //VAT (% COUNT)
    public static final double VAT = 14;

    //CATALOG NAME
    public static final String CATALOG_NAME = "Sample Store";

    //PREFERENCES NAMES
    public static final String MAIN_PREF = "pt_mobiles";
    /**
     * Holds the same string as MAIN_PREF, so both constants name the same preferences store and
     * anything saved under either is shared.
     */
    public static final String PREF_CATS = "pt_mobiles";
}
