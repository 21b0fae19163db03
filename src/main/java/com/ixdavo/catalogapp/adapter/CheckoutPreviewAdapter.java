/*
 * Shows the cart items as a checkout list and drives the whole checkout against the shop's REST
 * API through a chain of AsyncTasks. Building the adapter logs in again with the stored email and
 * password and then loads the saved addresses into a spinner. Choosing an address posts it to the
 * order, refreshes the tax totals and loads the payment methods, and the first method is posted on
 * its own. The send button confirms the order, runs the Paytm SDK when the chosen code is paytm,
 * confirms a second time, empties the cart locally and on the server, and returns to MainActivity.
 * The spinners, the payment option layout, the SharedPreferences and the order fields are adapter
 * fields shared by every task, and the UI pieces always come from the last ViewHolder created.
 */
package com.ixdavo.catalogapp.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.ixdavo.catalogapp.HomeActivity;
import com.ixdavo.catalogapp.LoginActivity;
import com.ixdavo.catalogapp.MainActivity;
import com.ixdavo.catalogapp.R;
import com.ixdavo.catalogapp.cart.CartItem;
import com.ixdavo.catalogapp.cart.CartManager;
import com.ixdavo.catalogapp.cart.PaymentMethod;
import com.ixdavo.catalogapp.cart.address;
import com.ixdavo.catalogapp.cmn.Product;
import com.ixdavo.catalogapp.util.ConnectionDetector;
import com.ixdavo.catalogapp.util.ServiceHandler;
import com.ixdavo.catalogapp.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row per CartItem. In cart context the last row also carries the checkout panel (totals,
 * address and payment pickers, send button), and its views become the shared targets that the
 * background tasks update.
 */
public class CheckoutPreviewAdapter extends RecyclerView.Adapter<CheckoutPreviewAdapter.ViewHolder> {

    /**
     * Taken from CartManager in the constructor and never reloaded by the adapter. Its size is the
     * row count, and its last index decides which row shows the checkout panel.
     */
    private List<CartItem> mAdapterData;
    /**
     * Replaced by a fresh list on every getAddress run and handed straight to the address
     * spinner's ArrayAdapter.
     */
    private List<address> addressList;
    /**
     * Rebuilt by loadPaymentMethods in the key order of the response's payment_methods object. It
     * backs both the payment spinner and the radio buttons, so index k means the same method in
     * each.
     */
    private List<PaymentMethod> paymentMethodList;
    /**
     * Reset to an empty list at the start of each updateCartTax run and returned from it.
     */
    private ArrayList<CartItem> cartFromAPI;
    private LayoutInflater mInflater;
    /**
     * Only when true does onBindViewHolder reveal the checkout panel and attach the send
     * listeners. The one-argument constructor leaves it false.
     */
    private boolean isInCartContext;
    private Context mContext;
    /**
     * Reassigned from the pt_mobiles preferences inside several background tasks. getSession,
     * updateCartTax and clearCart read it without reassigning, so they rely on an earlier task in
     * the chain having set it.
     */
    public SharedPreferences settings;
    /**
     * Assigned in every ViewHolder constructor. The address and payment tasks therefore fill and
     * read the spinners of whichever holder was created last.
     */
    public Spinner addSpinner,paymentSpinner;
    /**
     * Hidden when a holder is created. It is shown and refilled with a RadioGroup only once
     * loadPaymentMethods returns at least one method.
     */
    LinearLayout linearLayoutPayOptions;
    public ArrayAdapter<address> spinnerAddAdapter;
    public ArrayAdapter<PaymentMethod> spinnerPaymentMethodAdapter;
    public ConnectionDetector cd;
    /**
     * Each task type stores the dialog it shows in onPreExecute in its own field here and
     * dismisses it in onPostExecute.
     */
    ProgressDialog dialog, dialogAddToCart,dialogGetPayMethodCart,dialogAddAddCart, dialogPostConfirmOrder, dialogPutConfirmOrder;
    /**
     * ORDER_ID through CUST_EMAIL are filled by postConfirmOrder from the confirm response and
     * read by paytmStartTransaction. selected_pay_method_code is written by the spinner, the radio
     * buttons and loadPaymentMethods, and postConfirmOrder checks it for paytm.
     */
    String ORDER_ID,CHECKSUMHASH,TXN_AMOUNT,CUST_ID,CUST_MOBILE,CUST_EMAIL, selected_pay_method_code;
    /**
     * Message view, shared like the spinners, that is visible only while the bank_transfer radio
     * option is checked.
     */
    TextView pg_comment;

    /**
     * Delegates first, so the session chain has already started before the flag is set. The flag
     * matters only later, at bind time.
     */
    public CheckoutPreviewAdapter(Context context, boolean isInCartContext) {
        this(context);
        this.isInCartContext = isInCartContext;

    }

    public CheckoutPreviewAdapter(Context context) {

        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // Every row and the row count come from this list; nothing in the adapter fetches it
        // again.
        mAdapterData = CartManager.getInstance().getAllItems();
        cd = new ConnectionDetector(mContext);
        // The whole checkout chain starts here. Without a connection only the toast shows, and no
        // address, tax or payment data is ever loaded for this adapter.
        if (cd.isConnectingToInternet()) {
            new UpdateSession().execute(true);
        } else {
            Toast.makeText(mContext, "Please check your internet connection !", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        return mAdapterData.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All rows inflate the same layout, which holds both the product line and the normally
        // hidden checkout panel.
        final View convertView = mInflater.inflate(R.layout.list_item_checkout_preview, parent, false);
        ViewHolder holder = new ViewHolder(convertView);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CartItem currentCartItem = mAdapterData.get(position);
        Product currentProduct = mAdapterData.get(position).getProduct();

        // Reset on every bind because holders are recycled. Without this a reused last-row holder
        // would show the panel on an ordinary row.
        holder.cartPreviewContainer.setVisibility(View.GONE);

        holder.title.setText(currentCartItem.getProduct().getTitle());
        holder.qty.setText(currentCartItem.getQuantity() + "x");

        double price;

        // Chooses the discounted price when there is any positive discount, otherwise the list
        // price. The result is prefixed with Rs and formatted by Utils.mFormatter.
        if (currentProduct.getDiscount() > 0) {
            price = currentProduct.getDiscountedPrice();
        } else {
            price = currentProduct.getPrice();
        }
        String realPrice = "Rs" + Utils.mFormatter.format(price);
        // With an option selected, the title gets the option value name and the price is rebuilt
        // from the undiscounted price. For example, price 500, option_price 50 and prefix + format
        // to 550 even if a discount exists. A prefix that is neither + nor - keeps the price
        // chosen above.
        if (currentCartItem.isOption_selected()) {

            double option_price = currentCartItem.getOption_price();
            holder.title.setText(currentCartItem.getProduct().getTitle() + " " + currentCartItem.getOption_value_name());
            if (currentCartItem.getOption_price_prefix().equalsIgnoreCase("-")) {
                realPrice = "Rs" + Utils.mFormatter.format(currentProduct.getPrice() - option_price);
            }
            if (currentCartItem.getOption_price_prefix().equalsIgnoreCase("+")) {
                realPrice = "Rs" + Utils.mFormatter.format(currentProduct.getPrice() + option_price);
            }
        }
        holder.price.setText(realPrice);

        if (isInCartContext) {
            // Only the final row carries the totals and the order form, so the panel appears once,
            // below all items.
            if (position == getItemCount() - 1) {

                // Total and tax come as ready strings from CartManager. updateCartTax refreshes
                // the tax, but this row shows new values only when it is bound again.
                holder.cartPreviewTotal.setText("Rs" + CartManager.getInstance().getTotal());
                holder.cartPreviewTaxTotalValue.setText("Rs" + CartManager.getInstance().getTotalTaxString());
                holder.cartPreviewContainer.setVisibility(View.VISIBLE);

                // Mail, phone and comment inputs stay hidden. The name field is reused to show the
                // joined address chosen in the spinner.
                holder.cartPreviewMail.setVisibility(View.GONE);

                holder.cartPreviewPhone.setVisibility(View.GONE);

                holder.cartPreviewComment.setVisibility(View.GONE);

                // calculations for margin
                int abHeight = ((MainActivity) mContext).getSupportActionBar().getHeight();
                // The spacer takes the leftover screen height so the panel sits at the bottom:
                // display height minus action bar height, minus 470 dp for the panel and 31 dp per
                // item. For example, with a 1920 px screen, a 168 px bar, a 1410 px panel and 93
                // px per row for 3 items, 1752 - 1689 = 63 px. A zero or negative result leaves
                // the delimiter as laid out. mContext must be a MainActivity here.
                int displayHeight = mContext.getResources().getDisplayMetrics().heightPixels - abHeight;
                int cartContainerHeight = Utils.dipsToPixels(mContext, 470);
                int itemsHeight = Utils.dipsToPixels(mContext, 31) * getItemCount();
                int marginDelimiter = displayHeight - (cartContainerHeight + itemsHeight);
                if (marginDelimiter > 0) {
                    holder.cartPreviewDelimiter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, marginDelimiter));

                }

                // The same listener type goes on the panel's send view and on MainActivity's
                // action bar send view, so either one starts the order confirmation.
                holder.cartPreviewSent.setOnClickListener(new SentClickListener(holder));

                ((MainActivity) mContext).getAbSent().setOnClickListener(new SentClickListener(holder));
            }
        }
    }

    /**
     * Looks up the row views. As a side effect it also points the adapter's shared spinners,
     * payment option layout and pg_comment at this row's views and installs their listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private View productContainer;

        private TextView title;
        private TextView qty;
        private TextView price;

        private View cartPreviewContainer;
        private View cartPreviewDelimiter;
        private TextView cartPreviewTotal;
        private TextView cartPreviewTaxTotalText;
        private TextView cartPreviewTaxTotalValue;

        private EditText cartPreviewName;
        private EditText cartPreviewMail;
        private EditText cartPreviewPhone;
        private EditText cartPreviewComment;
        private TextView cartPreviewSent;


        public ViewHolder(View itemView) {
            super(itemView);
            // Replaces the adapter-wide ConnectionDetector on every holder creation. The spinner
            // listeners below read whichever instance is current.
            cd = new ConnectionDetector(mContext);
            productContainer = itemView.findViewById(R.id.list_item_filter_product_container);

            title = (TextView) itemView.findViewById(R.id.list_item_filter_title);
            qty = (TextView) itemView.findViewById(R.id.list_item_filter_qty);
            price = (TextView) itemView.findViewById(R.id.list_item_filter_price);

            cartPreviewContainer = itemView.findViewById(R.id.list_item_filter_cart_preview);
            cartPreviewDelimiter = itemView.findViewById(R.id.list_item_filter_cart_delimiter);
            cartPreviewTotal = (TextView) itemView.findViewById(R.id.list_item_filter_total_value);

            cartPreviewTaxTotalText = (TextView) itemView.findViewById(R.id.list_item_filter_totalTax_label);
            cartPreviewTaxTotalValue = (TextView) itemView.findViewById(R.id.list_item_filter_totalTax_value);
            // Shows the breakup text that updateCartTax stored in CartManager. Before that task
            // has finished, it shows whatever CartManager held before.
            cartPreviewTaxTotalText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(mContext);
                    errorDialog.setIcon(R.drawable.ic_lancher_logo);
                    errorDialog.setTitle("Price Breakup");
                    errorDialog.setMessage(CartManager.getInstance().getTotal_breakup());
                    errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    errorDialog.show();
                }
            });

            cartPreviewName = (EditText) itemView.findViewById(R.id.list_item_filter_full_name);

            // Stays hidden until loadPaymentMethods has methods to show as radio buttons.
            linearLayoutPayOptions = (LinearLayout) itemView.findViewById(R.id.lytPaymentOptions);
            linearLayoutPayOptions.setVisibility(View.GONE);
            pg_comment = (TextView) itemView.findViewById(R.id.bank_transfer_msg);

            addSpinner = (Spinner) itemView.findViewById(R.id.addSpinner);
            // Runs for user choices and also for the first selection the spinner reports once
            // getAddress sets its adapter. Loading addresses therefore already posts the first
            // address. An empty address list gives no selection, so the later steps do not start.
            addSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    address add = (address) addSpinner.getSelectedItem();
                    // Joins address_1, address_2, city, postcode and iso_code_3 with single spaces
                    // into the name field for display.
                    String address_full = add.getAddress_1() + " " + add.getAddress_2() + " " + add.getCity() + " " + add.getPostcode() + " " + add.getIso_code_3();
                    cartPreviewName.setText(address_full);

                    if (cd.isConnectingToInternet()) {
                        // The address id is sent as a string. A successful post goes on to
                        // updateCartTax and then loadPaymentMethods, so each address change also
                        // reloads the payment options.
                        new addAddressToCart().execute(String.valueOf(add.getId()));
                    } else {
                        Toast.makeText(mContext, "Please check your internet connection !", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            paymentSpinner = (Spinner) itemView.findViewById(R.id.paymentSpinner);
            // Mirrors the radio buttons. Picking a method records its code and posts it to the
            // server order.
            paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    PaymentMethod paymentMethod = (PaymentMethod) paymentSpinner.getSelectedItem();
                    Log.e("payMethod sel", paymentMethod.getCode());
                    if (cd.isConnectingToInternet()) {
                        // The code is recorded only when online, so an offline pick leaves the
                        // previous selection in place for postConfirmOrder.
                        selected_pay_method_code = paymentMethod.getCode();
                        new addPayMetToCart().execute(paymentMethod.getCode());
                    } else {
                        Toast.makeText(mContext, "Please check your internet connection !", Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            cartPreviewMail = (EditText) itemView.findViewById(R.id.list_item_filter_mail);

            cartPreviewPhone = (EditText) itemView.findViewById(R.id.list_item_filter_phone);

            cartPreviewComment = (EditText) itemView.findViewById(R.id.list_item_filter_comment);

            cartPreviewSent = (TextView) itemView.findViewById(R.id.list_item_filter_sent);
        }
    }
/*-------------- end of viewholder class -----------------*/

    private class payMethodCheckBoxCheckedListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Holds the method this listener was built for. onCheckedChanged reads the code from the
         * button's tag instead.
         */
        PaymentMethod paymentMethod;

        public payMethodCheckBoxCheckedListener(PaymentMethod paymentMethod) {
            this.paymentMethod = paymentMethod;

            Log.e("Pay method listn", paymentMethod.getCode());
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // A RadioGroup unchecks the previous button when another is checked, so this runs with
            // false for the old button and true for the new one. Only the checked call changes
            // selected_pay_method_code and the bank-transfer message.
            if (isChecked) {
                String code = (String) buttonView.getTag();
                Log.e("Option click ", code);
                selected_pay_method_code = code;

                // Compared case-insensitively, so a tag such as BANK_TRANSFER also shows the
                // message. Every other code hides it.
                if (code.equalsIgnoreCase("bank_transfer")) {
                    pg_comment.setVisibility(View.VISIBLE);
                } else {
                    pg_comment.setVisibility(View.GONE);
                }
            } else {
                String code = (String) buttonView.getTag();
                Log.e("Option unclick ", code);
            }
        }

    }

    //log in again and update session
    class UpdateSession extends AsyncTask<Boolean, Void, String> {

        /**
         * Blocking progress dialog for the re-login. onPostExecute dismisses it after starting the
         * next task.
         */
        @Override
        protected void onPreExecute() {

            dialog = ProgressDialog.show(mContext, "", "Loading. Please wait...", true);
            super.onPreExecute();


        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected String doInBackground(Boolean... params) {
            String responseString = null;
            // Creating service handler class instance
            ServiceHandler jsonParser = new ServiceHandler();

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                        2);

                settings = mContext.getSharedPreferences("pt_mobiles",
                        Context.MODE_PRIVATE);

                // Both the saved email and the saved password must be non-empty. Otherwise no
                // request is made and the result is the expiry message, which sends the user to
                // login.
                if (!settings.getString("user_email", "").equalsIgnoreCase("") && !settings.getString("user_pass", "").equalsIgnoreCase("")) {
                    String userEmail = settings.getString("user_email", "");
                    String userPassword = settings.getString("user_pass", "");
                    nameValuePairs.add(new BasicNameValuePair("email", userEmail));
                    nameValuePairs.add(new BasicNameValuePair("password", userPassword));
                    nameValuePairs.add(new BasicNameValuePair("source", "Android"));

                    // Making a POST request to url and getting response
                    String json = jsonParser.makeServiceCall("https://www.shop.example/index.php?route=rest/login/login", 2, nameValuePairs);

                    JSONObject jObj = new JSONObject(json);
                    // On success the new session id is stored only when data has a non-empty
                    // customer_id. Either way the result stays null, so onPostExecute moves on to
                    // getAddress.
                    if (jObj.getString("success").equalsIgnoreCase("true")) {

                        JSONObject data = jObj.getJSONObject("data");
                        if (!data.getString("customer_id").equalsIgnoreCase("")) {
                            //if login then update session
                            settings.edit().putString("user_session",
                                    data.getString("session")).commit();

                        }
                    } else if (jObj.getString("success").equalsIgnoreCase("false")) {
                        // The error field may not be a string, so the instanceof check guards the
                        // text comparison. Any other error, or a non-string one, counts as an
                        // expired session.
                        if (jObj.get("error") instanceof String
                                && jObj.getString("error").equalsIgnoreCase("User already is logged")) {
                            // get session and go to cart
                            responseString = "get session";

                        } else {
                            responseString = "Session Expired, Please Login again";
                        }
                    }
                } else {
                    responseString = "Session Expired, Please Login again";
                }

            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
                // A response that cannot be parsed is also treated as expiry, which clears the
                // saved login in onPostExecute.
                responseString = "Session Expired, Please Login again";
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            // Routes on the result: the expiry message wipes all preferences and opens
            // LoginActivity, "get session" fetches the existing session first, and null goes
            // straight to loading addresses.
            if (result != null && result.equalsIgnoreCase("Session Expired, Please Login again")) {

                // clear() removes the saved email and password too. The next adapter creation then
                // finds them empty and returns to login at once.
                settings.edit().clear().apply();
                Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(mContext, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mContext.startActivity(intent);

            } else if (result != null && result.equalsIgnoreCase("get session")) {
                // get session and go to cart
                new getSession().execute(true);

            } else {
                // Reached with a null result, meaning the login was accepted. Every other non-null
                // text is one of the two strings handled above.
                new getAddress().execute(true);
            }

            dialog.dismiss();

        }

        @Override
        protected void onCancelled() {


        }
    }

    //get session
    class getSession extends AsyncTask<Boolean, Void, String> {

        /**
         * No progress dialog here. The UpdateSession dialog is dismissed right after this task is
         * started.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();


        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected String doInBackground(Boolean... params) {
            String responseString = null;
            // Creating service handler class instance
            ServiceHandler jsonParser = new ServiceHandler();

            try {
                String sessionid = null;
                // Reads the session id stored by an earlier login. settings must already have been
                // set by UpdateSession, and with no stored session the request is sent with a null
                // id.
                if (!settings.getString("user_session", "").equalsIgnoreCase("")) {
                    sessionid = settings.getString("user_session", "");
                }

                String url_session = "https://www.shop.example/index.php?route=feed/rest_api/session";


                String json = jsonParser.makeServiceCallWithSession(url_session, 1, null, sessionid);

                JSONObject jObj = new JSONObject(json);
                // Returns the session string from data when success is true, and the literal
                // "error" in every other case, including parse failures.
                if (jObj.getString("success").equalsIgnoreCase("true")) {

                    JSONObject data = jObj.getJSONObject("data");
                    if (data != null) {
                        String sessionId = data.getString("session");

                        responseString = sessionId;
                    } else {
                        responseString = "error";
                    }
                } else {
                    responseString = "error";
                }

            } catch (JSONException e) {
                responseString = "error";
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The fresh session id overwrites the stored one before addresses load, so getAddress
            // and the later tasks all send the new id.
            if (result != null && !result.equalsIgnoreCase("error")) {
                try {
                    settings.edit().putString("user_session", result).commit();
                    new getAddress().execute(true);
                } catch (Exception e) {
                    e.printStackTrace();

                    // A failure while storing or starting getAddress is handled the same as a
                    // failed fetch: preferences are wiped and HomeActivity opens.
                    settings.edit().clear().apply();
                    Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(mContext, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mContext.startActivity(intent);
                }
            } else {
                // On failure all preferences are wiped, the toast shows the word error, and the
                // user is sent to HomeActivity instead of the login screen.
                settings.edit().clear().apply();
                Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(mContext, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mContext.startActivity(intent);
            }


        }

        @Override
        protected void onCancelled() {


        }
    }

    //get address
    class getAddress extends AsyncTask<Boolean, Void, List<address>> {

        @Override
        protected void onPreExecute() {

            // This dialog is dismissed first in onPostExecute, before the spinner gets its
            // adapter.
            dialogAddToCart = ProgressDialog.show(mContext, "", "updating your cart. Please wait...", true);
            super.onPreExecute();


        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected List<address> doInBackground(Boolean... params) {
            // Creating service handler class instance
            ServiceHandler jsonParser = new ServiceHandler();

            addressList = new ArrayList<>();// empty the address list initially

            try {
                String sessionid = null;
                settings = mContext.getSharedPreferences("pt_mobiles",
                        Context.MODE_PRIVATE);
                // settings is reloaded here, so this task does not depend on UpdateSession having
                // set the field.
                if (!settings.getString("user_session", "").equalsIgnoreCase("")) {
                    sessionid = settings.getString("user_session", "");
                }

                String url_session = "https://www.shop.example/index.php?route=rest/payment_address/paymentaddress";

                String json = jsonParser.makeServiceCallWithSession(url_session, 1, null, sessionid);
                Log.e("Response get add: ", "> " + json);

                JSONObject jObj = new JSONObject(json);
                if (jObj.getString("success").equalsIgnoreCase("true")) {
                    JSONObject data = jObj.getJSONObject("data");
                    if (data != null) {
                        JSONArray adds = data.getJSONArray("addresses");
                        // Every listed key is required on each entry. A missing one throws, which
                        // ends the loop and keeps only the addresses parsed so far.
                        for (int i = 0; i < adds.length(); i++) {
                            JSONObject p = (JSONObject) adds.get(i);

                            // Constructor argument order is id, address_1, address_2, postcode,
                            // city, zone_id, zone, zone_code, country_id, country, iso_code_2,
                            // iso_code_3. Keep it in step with the address class when changing
                            // either.
                            address adr = new address(p.getInt("address_id"), p.getString("address_1"), p.getString("address_2"), p.getString("postcode"), p.getString("city"), p.getString("zone_id"), p.getString("zone"), p.getString("zone_code"), p.getString("country_id"), p.getString("country"), p.getString("iso_code_2"), p.getString("iso_code_3"));
                            addressList.add(adr);
                        }
                    }
                } else {
                    jObj.getString("error");
                }

            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }

            return addressList;
        }


        @Override
        protected void onPostExecute(List<address> mAllItems) {
            dialogAddToCart.dismiss();

            if (mAllItems != null) {
                Log.e("address ", mAllItems.toString());
                spinnerAddAdapter = new ArrayAdapter<address>(mContext, android.R.layout.simple_spinner_dropdown_item, mAllItems);
                spinnerAddAdapter.notifyDataSetChanged();

                // addSpinner must already point at a row's spinner, so a ViewHolder has to exist
                // by now. Setting the adapter leads to the first selection, which posts that
                // address.
                addSpinner.setAdapter(spinnerAddAdapter);
                spinnerAddAdapter.setNotifyOnChange(true);
            }

        }

        @Override
        protected void onCancelled() {


        }
    }

    //Add address
    class addAddressToCart extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

            // One shared dialog field for this task type, shown while the chosen address is posted
            // to the order.
            dialogAddAddCart = ProgressDialog.show(mContext, "", "add address to order. Please wait...", true);
            super.onPreExecute();


        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected String doInBackground(String... params) {
            String responseString = null;
            // Creating service handler class instance
            ServiceHandler jsonParser = new ServiceHandler();

            try {

                JSONObject param = new JSONObject();
                try {
                    param.put("payment_address", "existing");
                    // params[0] is the address id as a decimal string, for example "12", built
                    // with String.valueOf in the spinner listener.
                    param.put("address_id", params[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String inputParam = param.toString();

                String sessionid = null;
                settings = mContext.getSharedPreferences("pt_mobiles",
                        Context.MODE_PRIVATE);
                // The session id comes from preferences each time, so a session refreshed by
                // getSession is picked up here.
                if (!settings.getString("user_session", "").equalsIgnoreCase("")) {
                    sessionid = settings.getString("user_session", "");
                }

                String url_session = "https://www.shop.example/index.php?route=rest/payment_address/paymentaddress";


                String json = jsonParser.makeServiceCallWithSessionWithJSON(url_session, 2, inputParam, sessionid);
                Log.e("Res add_payment_add: ", "> " + json);

                JSONObject jObj = new JSONObject(json);
                // Any success value other than true takes the server's error text as the result,
                // which onPostExecute shows in a dialog.
                if (jObj.getString("success").equalsIgnoreCase("true")) {
                    responseString = "success";
                } else {

                    String err = jObj.getString("error");
                    responseString = err;

                }

            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }

            return responseString;
        }


        @Override
        protected void onPostExecute(String result) {
            dialogAddAddCart.dismiss();

            // Shows the returned text in a plain OK dialog, and only a success result continues
            // the chain.
            if (result != "success") {
                android.app.AlertDialog.Builder errorDialog = new android.app.AlertDialog.Builder(mContext);
                errorDialog.setMessage(result);
                errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                errorDialog.show();
            } else {

                Toast.makeText(mContext, "address added to order", Toast.LENGTH_SHORT).show();
                // Only after the address is accepted are the totals refreshed, which in turn
                // reloads the payment methods. The two toasts show back to back.
                new updateCartTax().execute(true);
                Toast.makeText(mContext, "Item updated Successfully.", Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onCancelled() {


        }
    }


    /**
     * Pulls the server cart to refresh the tax total and the price breakup text in CartManager. It
     * then always moves on to loadPaymentMethods, whatever the outcome.
     */
    class updateCartTax extends AsyncTask<Boolean, Void, ArrayList<CartItem>> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();


        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected ArrayList<CartItem> doInBackground(Boolean... params) {
            // Creating service handler class instance
            ServiceHandler jsonParser = new ServiceHandler();

            cartFromAPI = new ArrayList<>();

            try {
                // Without a stored session no request is made at all and only the payment step
                // follows. settings must have been set by an earlier task.
                if (!settings.getString("user_session", "").equalsIgnoreCase("")) {
                    String sessionid = settings.getString("user_session", "");

                    String json = jsonParser.makeServiceCallWithSession("https://www.shop.example/index.php?route=rest/cart/cart", 1, null, sessionid);
                    Log.e("Response get cart1: ", "> " + json);

                    JSONObject jObj = new JSONObject(json);
                    if (jObj.getString("success").equalsIgnoreCase("true")) {
                        JSONObject data = jObj.getJSONObject("data");
                        if (data != null) {

                            // The tax is stored only when tax_total is present and not empty. A
                            // non-numeric value makes getDouble throw, which also skips the
                            // breakup below.
                            if (data.has("tax_total") && !data.get("tax_total").toString().equalsIgnoreCase("")) {
                                CartManager.getInstance().setTotalTax(data.getDouble("tax_total"));
                            }
                            // add total breakup
                            if (data.has("totals")
                                    && data.get("totals") instanceof JSONArray
                                    && data.getJSONArray("totals").length() > 0) {
                                // Builds one block per totals entry as title, gap, text and a
                                // blank line. For example, Sub-Total with Rs100 and Total with
                                // Rs118 give "Sub-Total      Rs100\n\nTotal
                                // Rs118\n\n".
                                JSONArray totals = data.getJSONArray("totals");
                                String total_break = "";
                                for (int l = 0; l < totals.length(); l++) {
                                    JSONObject total = (JSONObject) totals.get(l);
                                    String breakup = "";
                                    // The row titled Total (any case) gets a wider gap than the
                                    // other rows in the breakup dialog.
                                    if (total.getString("title").equalsIgnoreCase("Total")) {
                                        breakup += total.getString("title") + "              " + total.getString("text") + "\n\n";

                                    } else {
                                        breakup += total.getString("title") + "      " + total.getString("text") + "\n\n";

                                    }
                                    total_break += breakup;
                                }
                                // Replaces the previous breakup only when the totals array is
                                // non-empty; otherwise the old text stays.
                                CartManager.getInstance().setTotal_breakup(total_break);

                            }

                        }

                    } else {
                        jObj.getString("error");
                    }
                }
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }

            return cartFromAPI;
        }


        @Override
        protected void onPostExecute(ArrayList<CartItem> mAllItems) {
            // Runs even when the cart request failed, so payment options still load after any
            // address change.
            new loadPaymentMethods().execute(true);
        }


        @Override
        protected void onCancelled() {


        }
    }

    //get payment methods
    class loadPaymentMethods extends AsyncTask<Boolean, Void, String> {

        @Override
        protected void onPreExecute() {

            // Dismissed first in onPostExecute, before the options are built or the default method
            // is posted.
            dialogGetPayMethodCart = ProgressDialog.show(mContext, "", "Updating order. Please wait...", true);
            super.onPreExecute();


        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected String doInBackground(Boolean... params) {
            // Creating service handler class instance
            ServiceHandler jsonParser = new ServiceHandler();

            paymentMethodList = new ArrayList<>();// empty the payment method list initially
            String responseString;
            try {
                String sessionid = null;
                settings = mContext.getSharedPreferences("pt_mobiles",
                        Context.MODE_PRIVATE);
                if (!settings.getString("user_session", "").equalsIgnoreCase("")) {
                    sessionid = settings.getString("user_session", "");
                }

                String url_session = "https://www.shop.example/index.php?route=rest/payment_method/payments";

                String json = jsonParser.makeServiceCallWithSession(url_session, 1, null, sessionid);


                Log.e("Res get_pay_method: ", "> " + json);

                JSONObject jObj = new JSONObject(json);
                if (jObj.getString("success").equalsIgnoreCase("true")) {
                    JSONObject data = jObj.getJSONObject("data");

                    // payment_methods must be a JSON object keyed by method. An array or a missing
                    // key throws, which yields the retry message.
                    JSONObject payment_methods = data.getJSONObject("payment_methods");

                    //get keys of payment methods
                    Iterator<?> keys = payment_methods.keys();

                    while (keys.hasNext()) {
                        String key = (String) keys.next();

                        JSONObject payment_method = payment_methods.getJSONObject(key);
                        // Each method needs code, title, terms and sort_order. One missing field
                        // aborts the whole load with the retry message.
                        PaymentMethod paymentMethod = new PaymentMethod(payment_method.getString("code"), payment_method.getString("title"), payment_method.getString("terms"), payment_method.getString("sort_order"));

                        // The override matches the object key, not the code field. Only a method
                        // listed under bank_transfer gets the fixed terms text.
                        if (key.equalsIgnoreCase("bank_transfer")) {
                            //set pay method client custom description
                            paymentMethod.setTerms("The Order will be processed once the payment is done. Please update the details via contact us with order id");
                        }
                        paymentMethodList.add(paymentMethod);
                    }
                    responseString = "success";
                } else {
                    jObj.getString("error");
                    responseString = "Please try after some time";
                }

            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
                responseString = "Please try after some time";
            }

            return responseString;
        }


        @Override
        protected void onPostExecute(String result) {
            dialogGetPayMethodCart.dismiss();

            // Shows the retry text in an OK dialog. The options layout keeps whatever it showed
            // before.
            if (result != "success") {
                android.app.AlertDialog.Builder errorDialog = new android.app.AlertDialog.Builder(mContext);
                errorDialog.setMessage(result);
                errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                errorDialog.show();
            } else {

                if (paymentMethodList.size() > 0) {
                    // Giving the spinner a new adapter also makes it report a selection, which
                    // posts that method as well; see the note on the per-task dialog below.
                    spinnerPaymentMethodAdapter = new ArrayAdapter<PaymentMethod>(mContext, android.R.layout.simple_spinner_dropdown_item, paymentMethodList);
                    paymentSpinner.setAdapter(spinnerPaymentMethodAdapter);

                    linearLayoutPayOptions.setVisibility(View.VISIBLE);

                    // Removes any RadioGroup from an earlier load, so a new address replaces the
                    // options instead of stacking a second group.
                    linearLayoutPayOptions.removeAllViews();

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);

                    // Built in code, one button per method. The group allows only one checked
                    // button at a time.
                    RadioGroup radioGroup = new RadioGroup(mContext);
                    radioGroup.setOrientation(RadioGroup.VERTICAL);

                    for (int k = 0; k < paymentMethodList.size(); k++) {

                        PaymentMethod paymentMethod = paymentMethodList.get(k);

                        params.setMargins(5, 5, 5, 5);

                        RadioButton rb = new RadioButton(mContext);
                        rb.setText(paymentMethod.getTitle());
                        // The tag holds the method code, which the checked listener and the
                        // default selection below read back.
                        rb.setTag(paymentMethod.getCode());
                        radioGroup.addView(rb);
                        rb.setOnCheckedChangeListener(new payMethodCheckBoxCheckedListener(paymentMethod));


                    }
                    linearLayoutPayOptions.addView(radioGroup);

                    int childCount = radioGroup.getChildCount();

                    // Checking the first button fires its listener, which records the code and
                    // toggles the bank-transfer message. The code is then set again here and
                    // posted to the server.
                    RadioButton rbc = (RadioButton) radioGroup.getChildAt(0);
                    rbc.setChecked(true);
                    String default_option = (String) rbc.getTag();
                    // An empty code on the first method falls back to cod for both the stored
                    // selection and the post.
                    if (!default_option.equalsIgnoreCase("")) {
                        selected_pay_method_code = default_option;
                        new addPayMetToCart().execute(default_option);

                    } else {
                        selected_pay_method_code = "cod";
                        new addPayMetToCart().execute("cod");
                    }

                    for (int i = 0; i < childCount; i++) {
                    }

                } else {
                    // With no methods at all, cod is posted silently, and the options layout keeps
                    // its earlier state.
                    selected_pay_method_code = "cod";
                    new addPayMetToCart().execute("cod");
                }

            }

        }

        @Override
        protected void onCancelled() {


        }
    }

    //Add payment method
    class addPayMetToCart extends AsyncTask<String, Void, String> {
        ProgressDialog dialogAddPayMethodCart; // each task dismisses its own: the spinner and the load both start one

        @Override
        protected void onPreExecute() {

            dialogAddPayMethodCart = ProgressDialog.show(mContext, "", "Adding payment method. Please wait...", true);
            super.onPreExecute();


        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected String doInBackground(String... params) {
            String responseString = null;
            // Creating service handler class instance
            ServiceHandler jsonParser = new ServiceHandler();

            try {

                JSONObject param = new JSONObject();
                try {
                    param.put("payment_method", params[0]);
                    param.put("agree", "1");
                    param.put("comment", "");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String inputParam = param.toString();

                String sessionid = null;
                settings = mContext.getSharedPreferences("pt_mobiles",
                        Context.MODE_PRIVATE);
                if (!settings.getString("user_session", "").equalsIgnoreCase("")) {
                    sessionid = settings.getString("user_session", "");
                }

                String url_session = "https://www.shop.example/index.php?route=rest/payment_method/payments";


                // Same route that loadPaymentMethods reads, here sent with a JSON body and mode 2.
                String json = jsonParser.makeServiceCallWithSessionWithJSON(url_session, 2, inputParam, sessionid);
                Log.e("Res addPayMetToCart: ", "> " + json);

                JSONObject jObj = new JSONObject(json);
                if (jObj.getString("success").equalsIgnoreCase("true")) {
                    responseString = "success";
                } else {

                    String err = jObj.getString("error");
                    responseString = err;

                }

            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }

            return responseString;
        }


        @Override
        protected void onPostExecute(String result) {
            dialogAddPayMethodCart.dismiss();

            // Every failure shows the same fixed message, not the server's error text.
            if (result != "success") {

                String err = "Something went wrong";

                android.app.AlertDialog.Builder errorDialog = new android.app.AlertDialog.Builder(mContext);
                errorDialog.setMessage(err);
                errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                errorDialog.show();
            }

        }

        @Override
        protected void onCancelled() {


        }
    }

    //confirm order
    class postConfirmOrder extends AsyncTask<Boolean, Void, String> {

        @Override
        protected void onPreExecute() {

            dialogPostConfirmOrder = ProgressDialog.show(mContext, "", "Confirming your order. Please wait...", true);
            super.onPreExecute();


        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected String doInBackground(Boolean... params) {
            String responseString = null;
            // Creating service handler class instance
            ServiceHandler jsonParser = new ServiceHandler();

            String sessionid = null;

            try {
                settings = mContext.getSharedPreferences("pt_mobiles",
                        Context.MODE_PRIVATE);
                if (!settings.getString("user_session", "").equalsIgnoreCase("")) {
                    sessionid = settings.getString("user_session", "");
                }

                String url_session = "https://www.shop.example/index.php?route=rest/simple_confirm/confirm";


                String json = jsonParser.makeServiceCallWithSession(url_session, 2, null, sessionid);
                Log.e("Res postConfirmOrder: ", "> " + json);

                JSONObject jObj = new JSONObject(json);
                if (jObj.getString("success").equalsIgnoreCase("true")) {
                    responseString = "success";
                    // All six keys are read from data. Each is copied into a shared field that
                    // paytmStartTransaction reads later on the main thread.
                    JSONObject data = jObj.getJSONObject("data");
                    ORDER_ID = data.getString("order_id");
                    CHECKSUMHASH = data.getString("checkSum");
                    TXN_AMOUNT = data.getString("order_total");
                    CUST_ID = data.getString("cust_id");
                    CUST_EMAIL = data.getString("cust_email");
                    CUST_MOBILE = data.getString("cust_mobile");

                    Log.e("postCnfOrd Ord_id: ", "> " + ORDER_ID);
                    Log.e("postCnfOrd chksum: ", "> " + CHECKSUMHASH);
                    Log.e("postCnfOrd TXN_AMOUNT: ", "> " + TXN_AMOUNT);

                } else {

                    String err = jObj.getString("error");
                    responseString = err;
                }

            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }

            return responseString;
        }


        @Override
        protected void onPostExecute(String result) {
            dialogPostConfirmOrder.dismiss();

            // A server error is shown in an OK dialog and nothing else happens, so the user can
            // press send again.
            if (result != "success") {
                android.app.AlertDialog.Builder errorDialog = new android.app.AlertDialog.Builder(mContext);
                errorDialog.setMessage(result);
                errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                errorDialog.show();
            } else {// check if pay method is paytm

                // The match ignores case. A null selected code falls into the else branch, so the
                // order is confirmed without payment.
                if ("paytm".equalsIgnoreCase(selected_pay_method_code)) {
                    Toast.makeText(mContext, "Please wait, redirecting to payment gateway", Toast.LENGTH_SHORT).show();
                    paytmStartTransaction();
                } else {
                    //call PUT order confirm
                    Toast.makeText(mContext, "Order Confirmed", Toast.LENGTH_SHORT).show();
                    // Non-paytm methods skip the gateway and go straight to the second confirm
                    // call.
                    new putConfirmOrder().execute(true);
                }

            }

        }

        @Override
        protected void onCancelled() {


        }
    }


    /**
     * Must run only after postConfirmOrder has succeeded, because the order id, amount, customer
     * fields and checksum all come from the fields it filled. It builds the order map, starts the
     * SDK transaction and reacts to its callbacks.
     */
    public void paytmStartTransaction() {
        // Uses the SDK's production service, so every transaction started here goes to the live
        // gateway.
        PaytmPGService Service = PaytmPGService.getProductionService();

        //Order
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("MID", "YOUR_PAYTM_MID");
        paramMap.put("ORDER_ID", ORDER_ID);
        paramMap.put("CUST_ID", CUST_ID);
        paramMap.put("MOBILE_NO", CUST_MOBILE);
        paramMap.put("EMAIL", CUST_EMAIL);
        paramMap.put("INDUSTRY_TYPE_ID", "Retail109");
        paramMap.put("CHANNEL_ID", "WAP");
        paramMap.put("TXN_AMOUNT", TXN_AMOUNT);
        paramMap.put("WEBSITE", "YOUR_PAYTM_WEBSITE");

        // The callback address carries the same ORDER_ID as the order parameters.
        String Callbackurl = "https://securegw.paytm.in/theia/paytmCallback?ORDER_ID=" + ORDER_ID;

        paramMap.put("CALLBACK_URL", Callbackurl);
        paramMap.put("CHECKSUMHASH", CHECKSUMHASH);
        // The SDK order is built only from paramMap, so any key added later to the map must be put
        // in before this line.
        PaytmOrder Order = new PaytmOrder(paramMap);


        Service.initialize(Order, null);
        // start payment service call here
        Service.startPaymentTransaction(mContext, true, true,
                new PaytmPaymentTransactionCallback() {
                    /*Call Backs*/
                    public void someUIErrorOccurred(String inErrorMessage) {
                        Toast.makeText(mContext, "Payment Transaction Failed ", Toast.LENGTH_LONG).show();
                    }

                    // Only a RESPCODE of exactly 01 (ignoring case) leads to putConfirmOrder. Any
                    // other value, or a missing one, only shows a failure toast, and the server
                    // order stays unconfirmed.
                    public void onTransactionResponse(Bundle inResponse) {
                        Log.d("LOG", "Payment Transaction : " + inResponse);
                        Log.d("RESPCODE", inResponse.getString("RESPCODE"));
                        String respcode = inResponse.getString("RESPCODE");
                        if (respcode != null && respcode.equalsIgnoreCase("01")) {
                            Toast.makeText(mContext, "Payment Transaction successful ", Toast.LENGTH_LONG).show();
                            //call PUT order confirm
                            new putConfirmOrder().execute(true);
                        } else {
                            Toast.makeText(mContext, "Payment Transaction Failed, try again ", Toast.LENGTH_LONG).show();
                        }
                    }

                    public void networkNotAvailable() {
                    }

                    public void clientAuthenticationFailed(String inErrorMessage) {
                        Toast.makeText(mContext, "Payment Transaction Failed, try again ", Toast.LENGTH_LONG).show();
                    }

                    public void onErrorLoadingWebPage(int iniErrorCode,
                                                      String inErrorMessage, String inFailingUrl) {
                    }

                    @Override
                    public void onBackPressedCancelTransaction() {
                        // Leaving the payment screen with back counts as a failure; the order is
                        // not confirmed a second time.
                        Toast.makeText(mContext, "Payment Transaction Failed, try again ", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                        Log.d("LOG", "Payment Transaction Failed " + inErrorMessage);
                        Toast.makeText(mContext, "Payment Transaction Failed ", Toast.LENGTH_LONG).show();
                    }

                });

    }

    //place order, then reset cart

    class putConfirmOrder extends AsyncTask<Boolean, Void, String> {

        @Override
        protected void onPreExecute() {

            // Dismissed first in onPostExecute, before the cart is cleared.
            dialogPutConfirmOrder = ProgressDialog.show(mContext, "", "Getting your order. Please wait...", true);
            super.onPreExecute();


        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected String doInBackground(Boolean... params) {
            String responseString = null;
            // Creating service handler class instance
            ServiceHandler jsonParser = new ServiceHandler();

            String sessionid = null;

            try {
                settings = mContext.getSharedPreferences("pt_mobiles",
                        Context.MODE_PRIVATE);
                if (!settings.getString("user_session", "").equalsIgnoreCase("")) {
                    sessionid = settings.getString("user_session", "");
                }

                String url_session = "https://www.shop.example/index.php?route=rest/simple_confirm/confirm";


                String json = jsonParser.makeServiceCallWithSession(url_session, 3, null, sessionid);
                Log.e("Res putConfirmOrder: ", "> " + json);

                JSONObject jObj = new JSONObject(json);
                if (jObj.getString("success").equalsIgnoreCase("true")) {
                    responseString = "success";
                } else {

                    String err = jObj.getString("error");
                    responseString = err;
                }

            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }

            return responseString;
        }


        @Override
        protected void onPostExecute(String result) {
            dialogPutConfirmOrder.dismiss();

            // On failure the local cart is kept, so the user still sees the items and can retry.
            if (result != "success") {
                android.app.AlertDialog.Builder errorDialog = new android.app.AlertDialog.Builder(mContext);
                errorDialog.setMessage(result);
                errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                errorDialog.show();
            } else {
                // The local cart is cleared and MainActivity's counter refreshed before the server
                // cart is emptied, so the counter drops even if that later call fails. mContext
                // must be a MainActivity.
                Toast.makeText(mContext, "Order Placed Successfully", Toast.LENGTH_SHORT).show();
                //clear cart locally
                CartManager.getInstance().clearCart();
                ((MainActivity) mContext).refreshCartCounter();

                //clear cart from server
                new clearCart().execute(true);
            }

        }

        @Override
        protected void onCancelled() {


        }
    }


    /**
     * Empties the server cart with mode 4. On success it opens MainActivity; on failure it wipes
     * the saved preferences and sends the user to HomeActivity.
     */
    class clearCart extends AsyncTask<Boolean, Void, String> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();


        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected String doInBackground(Boolean... params) {
            // Creating service handler class instance
            ServiceHandler jsonParser = new ServiceHandler();

            String responseString;
            try {
                String sessionid = null;
                // Reads the shared settings field without reloading it, relying on an earlier task
                // in the chain.
                if (!settings.getString("user_session", "").equalsIgnoreCase("")) {
                    sessionid = settings.getString("user_session", "");
                }

                String url_session = "https://www.shop.example/index.php?route=rest/cart/emptycart";


                String json = jsonParser.makeServiceCallWithSession(url_session, 4, null, sessionid);
                Log.e("Res clearCart: ", "> " + json);

                JSONObject jObj = new JSONObject(json);
                if (jObj.getString("success").equalsIgnoreCase("true")) {
                    responseString = "success";
                } else {
                    responseString = "error";
                }

            } catch (JSONException e) {
                responseString = "error";
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A parsed success opens MainActivity without clear flags. A thrown exception while
            // starting it is handled like a failed empty.
            if (result != null && !result.equalsIgnoreCase("error")) {
                try {
                    //change view
                    Intent emailIntent = new Intent(mContext, MainActivity.class);
                    mContext.startActivity(emailIntent);


                } catch (Exception e) {
                    e.printStackTrace();

                    settings.edit().clear().apply();
                    Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(mContext, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mContext.startActivity(intent);
                }
            } else {

                // A failed empty also wipes the saved login. The next adapter creation finds no
                // email and password and goes to login.
                settings.edit().clear().apply();
                Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(mContext, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mContext.startActivity(intent);
            }
        }

        @Override
        protected void onCancelled() {


        }
    }

    //on click listener

    private class SentClickListener implements View.OnClickListener {

        ViewHolder holder;

        public SentClickListener(ViewHolder holder) {
            this.holder = holder;
            // Replaces the adapter-wide detector again. onClick uses whichever instance is current
            // when the click happens.
            cd = new ConnectionDetector(mContext);
        }

        /**
         * Starts the order only when online and the cart total is not zero. A zero total opens a
         * dialog that can reset the cart.
         */
        @Override
        public void onClick(View v) {

            // getTotal returns text, which is logged here and then compared as a string below.
            Log.e("Car Total: ", CartManager.getInstance().getTotal());

            if (cd.isConnectingToInternet()) {
                // The check depends on getTotal formatting zero exactly as 0.00. Any other text,
                // for example 12.50, starts postConfirmOrder.
                if (!CartManager.getInstance().getTotal().equalsIgnoreCase("0.00")) {
                    new postConfirmOrder().execute(true);
                } else {
                    AlertDialog.Builder alertDialogLogin = new AlertDialog.Builder(mContext);
                    // Setting Dialog Title
                    alertDialogLogin.setTitle("Cart Total is Zero");
                    // Setting Dialog Message
                    alertDialogLogin.setMessage("We are working on it, Please retry with other products");
                    // Setting Positive "Retry" Btn
                    alertDialogLogin.setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Retry empties CartManager's item list, refreshes the counter
                                    // and reopens MainActivity. No server call is made, so the
                                    // server cart is left as it was.
                                    CartManager.getInstance().getAllItems().clear();
                                    ((MainActivity) mContext).refreshCartCounter();
                                    Intent emailIntent = new Intent(mContext, MainActivity.class);
                                    mContext.startActivity(emailIntent);
                                }
                            });
                    // Showing Alert Message
                    AlertDialog dialog = alertDialogLogin.create();
                    dialog.show();
                }
            } else {
                // Offline clicks only toast; nothing is sent and selected_pay_method_code stays
                // unchanged.
                Toast.makeText(mContext, "Please check your internet connection !", Toast.LENGTH_LONG).show();
            }

        }
    }
}
