/*
 * Runs the shop screen: it loads the product list, adds tapped products to the customer's cart on
 * the server, and mirrors that cart into the CartManager singleton read by the cart fragment and
 * the action-bar counter. Three views in one layout are swapped by visibility: the product list,
 * the cart container holding FragmentCart, and the checkout list, and onBackPressed walks back
 * through them in that order. Every server call runs in an AsyncTask with the session
 * LoginActivity stored. After a successful add, updateCart reloads the whole cart instead of
 * changing CartManager locally.
 */
package com.ixdavo.catalogapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdavo.catalogapp.adapter.CheckoutPreviewAdapter;
import com.ixdavo.catalogapp.cart.CartItem;
import com.ixdavo.catalogapp.cart.CartManager;
import com.ixdavo.catalogapp.cmn.Options;
import com.ixdavo.catalogapp.cmn.Product;
import com.ixdavo.catalogapp.fragment.FragmentCart;
import com.ixdavo.catalogapp.settings.AppSettings;
import com.ixdavo.catalogapp.util.ServiceHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shop: its products, put into the server's cart; the cart (FragmentCart); and the checkout
 * preview (CheckoutPreviewAdapter).
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * Same preference file LoginActivity writes; its user_session entry decides whether calls are
	 * made as a logged-in customer.
	 */
	public SharedPreferences settings;
	/**
	 * Used only by getProducts; addToCart and getCart run without a progress dialog.
	 */
	ProgressDialog dialog;
	ListView productsList;
	View cartContainer;
	RecyclerView checkoutList;
	TextView abCartCount, abSent;
	/**
	 * Null until the cart is first shown; getCart refreshes it only while it is attached.
	 */
	FragmentCart fragmentCart;
	/**
	 * Backing list of productsAdapter, cleared and refilled in place so the adapter keeps seeing
	 * the same object.
	 */
	final List<Product> products = new ArrayList<Product>();
	ArrayAdapter<Product> productsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		settings = getSharedPreferences(AppSettings.MAIN_PREF, Context.MODE_PRIVATE);
		// The loader is process-wide and this activity can be created more than once, so it is
		// initialised only the first time.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.action_bar_main);
		// The counter text doubles as the tap target that opens the cart.
		abCartCount = (TextView) actionBar.getCustomView().findViewById(R.id.ab_cart_count);
		abSent = (TextView) actionBar.getCustomView().findViewById(R.id.ab_sent);
		abCartCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCart();
			}
		});

		productsList = (ListView) findViewById(R.id.products_list);
		cartContainer = findViewById(R.id.cart_container);
		checkoutList = (RecyclerView) findViewById(R.id.checkout_list);
		checkoutList.setLayoutManager(new LinearLayoutManager(this));

		// simple_list_item_1 shows each Product through its toString().
		productsAdapter = new ArrayAdapter<Product>(this, android.R.layout.simple_list_item_1, products);
		productsList.setAdapter(productsAdapter);
		productsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chooseOption(products.get(position));
			}
		});

		// The counter first shows whatever CartManager already holds; the getCart task started by
		// updateCart replaces it when the server answers.
		refreshCartCounter();
		new getProducts().execute(true);
		updateCart();
	}

	/** The cart is the logged-in customer's; a product with an option asks which value goes into it. */
	void chooseOption(final Product product) {
		// No session means a guest: nothing is sent to the server and the login screen opens
		// instead.
		if (session() == null) {
			Toast.makeText(this, "Please Login", Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, LoginActivity.class));
			return;
		}
		// A product with no options goes straight into the cart with no option pair.
		if (product.getOptions() == null || product.getOptions().isEmpty()) {
			new addToCart(product, null, null).execute(true);
			return;
		}
		// Only the first option is offered, and its values become the dialog rows in order, so the
		// tapped index picks the value at the same position; a value named Large with prefix + and
		// price 50 reads "Large (+Rs50)".
		final Options option = product.getOptions().get(0);
		final ArrayList<HashMap<String, String>> values = option.getOption_value();
		String[] names = new String[values.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = values.get(i).get("name") + " (" + values.get(i).get("price_prefix") + "Rs" + values.get(i).get("price") + ")";
		}
		new AlertDialog.Builder(this).setTitle(product.getTitle() + ": " + option.getOName())
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Both ids travel as strings and become a single key/value pair in the
						// request's option object.
						new addToCart(product, String.valueOf(option.getProduct_option_id()),
								values.get(which).get("product_option_value_id")).execute(true);
					}
				}).show();
	}

	public void showCart() {
		productsList.setVisibility(View.GONE);
		checkoutList.setVisibility(View.GONE);
		abSent.setVisibility(View.GONE);
		cartContainer.setVisibility(View.VISIBLE);
		// A new fragment is created on each visit and replace drops the old one; commitNow
		// attaches it before this method returns, so getCart's isAdded check sees it at once.
		fragmentCart = new FragmentCart();
		getSupportFragmentManager().beginTransaction().replace(R.id.cart_container, fragmentCart).commitNow();
	}

	public void showCheckout() {
		cartContainer.setVisibility(View.GONE);
		checkoutList.setVisibility(View.VISIBLE);
		// abSent is shown only while the checkout list is visible.
		abSent.setVisibility(View.VISIBLE);
		checkoutList.setAdapter(new CheckoutPreviewAdapter(this, true));
	}

	@Override
	public void onBackPressed() {
		// Back steps out one level at a time: checkout returns to the cart, the cart returns to
		// the product list, and only from the list does the activity close.
		if (checkoutList.getVisibility() == View.VISIBLE) {
			showCart();
		} else if (cartContainer.getVisibility() == View.VISIBLE) {
			cartContainer.setVisibility(View.GONE);
			productsList.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	public TextView getAbSent() {
		return abSent;
	}

	public void refreshCartCounter() {
		// Counts cart lines, not units, so two of one product still adds one; three added products
		// read "Cart (3)".
		abCartCount.setText(getString(R.string.cart) + " (" + CartManager.getInstance().getAllItems().size() + ")");
	}

	/** Reloads the server's cart into CartManager. */
	public void updateCart() {
		new getCart().execute(true);
	}

	private String session() {
		// A missing or empty value both mean no session, so callers test only for null.
		String session = settings.getString("user_session", "");
		return session.equalsIgnoreCase("") ? null : session;
	}

	/**
	 * Builds a Product from either a catalogue entry or a cart line; the quantity is passed in
	 * because the catalogue names it quantity while a cart line names it stock.
	 */
	private static Product parseProduct(JSONObject p, int quantity) throws JSONException {
		List<String> photos = new ArrayList<String>();
		JSONArray images = p.optJSONArray("images");
		for (int i = 0; images != null && i < images.length(); i++) {
			photos.add(images.getString(i));
		}
		// Without an images array, the single image field, or else thumb, becomes the only photo;
		// optString never returns null, so photos.get(0) below always has an entry.
		if (photos.isEmpty()) {
			photos.add(p.optString("image", p.optString("thumb")));
		}
		ArrayList<Options> options = new ArrayList<Options>();
		JSONArray jOptions = p.optJSONArray("options");
		for (int i = 0; jOptions != null && i < jOptions.length(); i++) {
			JSONObject o = jOptions.getJSONObject(i);
			ArrayList<HashMap<String, String>> values = new ArrayList<HashMap<String, String>>();
			// Unlike the optional fields, each option must carry option_value and each value all
			// four keys, or the whole parse throws.
			JSONArray jValues = o.getJSONArray("option_value");
			for (int k = 0; k < jValues.length(); k++) {
				JSONObject value = jValues.getJSONObject(k);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("product_option_value_id", value.getString("product_option_value_id"));
				map.put("name", value.getString("name"));
				map.put("price", value.getString("price"));
				map.put("price_prefix", value.getString("price_prefix"));
				values.add(map);
			}
			options.add(new Options(o.getInt("product_option_id"), o.getInt("option_id"), o.getString("name"),
					o.getString("type"), o.getString("value"), o.getString("required"), values));
		}
		// A missing discount or tax figure defaults to 0, while product_id, name and price are
		// required.
		return new Product(p.getInt("product_id"), 0, p.getString("name"), p.getDouble("price"), p.optDouble("discount", 0),
				p.optString("date_added"), photos.get(0), p.optString("description"), photos, p.optString("manufacturer"),
				p.optString("model"), null, quantity, p.optDouble("price_with_tax", 0), p.optDouble("tax_rate", 0), options);
	}

	/**
	 * Loads the catalogue and returns null on any failure, so onPostExecute can tell a failure
	 * from an empty list.
	 */
	class getProducts extends AsyncTask<Boolean, Void, List<Product>> {
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(MainActivity.this, "", "Loading products. Please wait...", true);
			super.onPreExecute();
		}

		@Override
		protected List<Product> doInBackground(Boolean... params) {
			List<Product> list = new ArrayList<Product>();
			try {
				// Method 1 is GET with no body; the session header is added only when one exists,
				// so a guest still gets the list.
				String json = new ServiceHandler().makeServiceCallWithSession(AppSettings.get_all_products, 1, null, session());
				JSONObject jObj = new JSONObject(json);
				if (jObj.getString("success").equalsIgnoreCase("true")) {
					JSONArray data = jObj.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						list.add(parseProduct(data.getJSONObject(i), data.getJSONObject(i).getInt("quantity")));
					}
					return list;
				}
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			}
			// Reached both when parsing fails and when the server's success flag is not true.
			return null;
		}

		@Override
		protected void onPostExecute(List<Product> result) {
			dialog.dismiss();
			if (result == null) {
				Toast.makeText(MainActivity.this, "We are unable to connect our server, Please check your internet connection", Toast.LENGTH_LONG).show();
			} else {
				// Replacing the contents in place keeps productsAdapter bound to the same list.
				products.clear();
				products.addAll(result);
				productsAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Adds one unit of a product to the server cart, with at most one option pair.
	 */
	class addToCart extends AsyncTask<Boolean, Void, String> {
		Product product;
		String optionId, optionValueId;

		addToCart(Product product, String optionId, String optionValueId) {
			this.product = product;
			this.optionId = optionId;
			this.optionValueId = optionValueId;
		}

		@Override
		protected String doInBackground(Boolean... params) {
			try {
				JSONObject param = new JSONObject();
				param.put("product_id", String.valueOf(product.getId()));
				param.put("quantity", "1");
				if (optionId != null) {
					// Sent as an object mapping the option id to the value id, so option 7 with
					// value 21 gives {"7":"21"}.
					param.put("option", new JSONObject().put(optionId, optionValueId));
				}
				// Unlike the form-encoded login, this request goes as a JSON body.
				String json = new ServiceHandler().makeServiceCallWithSessionWithJSON(AppSettings.post_add_product_cart_option, 2, param.toString(), session());
				JSONObject jObj = new JSONObject(json);
				return jObj.getString("success").equalsIgnoreCase("true") ? "success" : jObj.getString("error");
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
				return "We are unable to connect our server, Please check your internet connection";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != "success") {
				Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(MainActivity.this, product.getTitle() + " added to your cart", Toast.LENGTH_SHORT).show();
				// The cart is reloaded from the server rather than changed locally, so after every
				// add CartManager matches the server.
				updateCart();
			}
		}
	}

	/**
	 * Fetches the server cart and replaces CartManager's contents; taxTotal is set on the
	 * background thread and read later in onPostExecute.
	 */
	class getCart extends AsyncTask<Boolean, Void, List<CartItem>> {
		double taxTotal;

		@Override
		protected List<CartItem> doInBackground(Boolean... params) {
			try {
				String json = new ServiceHandler().makeServiceCallWithSession(AppSettings.get_cart, 1, null, session());
				JSONObject jObj = new JSONObject(json);
				// A cart the server refuses returns null and leaves CartManager as it was.
				if (!jObj.getString("success").equalsIgnoreCase("true")) {
					return null;
				}
				JSONObject data = jObj.getJSONObject("data");
				taxTotal = data.optDouble("tax_total", 0);
				JSONArray lines = data.getJSONArray("products");
				List<CartItem> items = new ArrayList<CartItem>();
				for (int i = 0; i < lines.length(); i++) {
					JSONObject line = lines.getJSONObject(i);
					// Here stock is the product's available amount, while quantity on the next
					// line is the number of units in this line.
					CartItem item = new CartItem(parseProduct(line, line.getInt("stock")));
					item.setQuantity(line.getInt("quantity"));
					item.setProduct_key(line.getString("key"));
					JSONArray option = line.optJSONArray("option");
					// Only the first chosen option of a line is kept, which matches chooseOption
					// offering only the first option.
					if (option != null && option.length() > 0) {
						JSONObject o = option.getJSONObject(0);
						item.setOption_selected(true);
						item.setProduct_option_id(o.getInt("product_option_id"));
						item.setProduct_option_value_id(o.getInt("product_option_value_id"));
						item.setOption_value_name(o.getString("value"));
						item.setOption_price(o.getDouble("price"));
						item.setOption_price_prefix(o.getString("price_prefix"));
					}
					items.add(item);
				}
				return items;
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<CartItem> items) {
			// A failed load keeps the previous cart and counter.
			if (items == null) {
				return;
			}
			CartManager cart = CartManager.getInstance();
			// Refilled in place because FragmentCart's adapter was built over this same list
			// object.
			cart.getAllItems().clear();
			cart.getAllItems().addAll(items);
			cart.setTotalTax(taxTotal);
			refreshCartCounter();
			// The fragment is refreshed only while attached; before it is shown, or after it is
			// replaced, its views are not to be touched.
			if (fragmentCart != null && fragmentCart.isAdded()) {
				fragmentCart.generateValues();
				fragmentCart.refreshCart();
			}
		}
	}
}
