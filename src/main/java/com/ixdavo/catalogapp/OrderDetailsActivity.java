/*
 * Shows one order's details fetched from the shop's REST API, and renews the login session when
 * the server says the user is not logged in. onCreate reads the order id from the launching Intent
 * and starts getOrder. getOrder's result fills the header fields, the product list and the price
 * breakup shown when the tax label is tapped. A "User is not logged in" reply marks the result
 * with orderId, which hands control to UpdateSession (log in again with stored credentials) and,
 * if the server says the user is already logged, to getSession. Both paths end by running getOrder
 * again, and the SharedPreferences "pt_mobiles" carry the session id between these tasks.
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
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdavo.catalogapp.adapter.OrderProductAdapter;
import com.ixdavo.catalogapp.util.ServiceHandler;
import com.ixdavo.catalogapp.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailsActivity extends ActionBarActivity {
	public SharedPreferences settings;
	ImageButton imgBtn;
	TextView orderDate, payMethod, orderStatus, orderSubTotal, orderTax, orderTotal, orderId,orderTaxText;
	ListView listView;
	/**
	 * total_breakup holds the multi-line text built from the order's totals array by
	 * getOrder.onPostExecute; it stays null until a response with totals has been processed.
	 */
	public String order_id,total_breakup;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_details);
		settings = getSharedPreferences("pt_mobiles", Context.MODE_PRIVATE);
		addListenerOnBack();
		// The launching Intent must carry an "order_id" string extra; without any extras
		// getExtras() returns null and this line throws.
		order_id = getIntent().getExtras().getString("order_id");
		Log.e("Order Id OrderDAct",order_id);
		orderId = (TextView) findViewById(R.id.order_details_order_id);
		orderDate = (TextView) findViewById(R.id.order_details_order_date);
		payMethod = (TextView) findViewById(R.id.order_details_order_pay_method);
		orderStatus = (TextView) findViewById(R.id.order_details_order_status);
		orderSubTotal = (TextView) findViewById(R.id.order_details_order_sub_total);
		orderTax = (TextView) findViewById(R.id.order_details_order_tax);
		orderTaxText = (TextView) findViewById(R.id.order_details_order_tax_text);
		orderTotal = (TextView) findViewById(R.id.order_details_order_total);
		orderId.setText(order_id);
		listView = ((ListView) this.findViewById(R.id.listOrderProducts));
		// The views above must be bound before this runs, because getOrder's onPostExecute writes
		// to them on the UI thread after the background request finishes.
		new getOrder().execute(order_id);		
		// Tapping the tax label shows whatever breakup text the last processed totals produced.
		orderTaxText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(OrderDetailsActivity.this);
				 errorDialog.setIcon(R.drawable.ic_lancher_logo);
				 errorDialog.setTitle("Price Breakup");
				 errorDialog.setMessage(total_breakup);

				 errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which) {                
				 dialog.dismiss();
				 }
				 });

				 errorDialog.show();
				
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void addListenerOnBack() {
		imgBtn = (ImageButton) findViewById(R.id.leftButton);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Each dialog is shown in a task's onPreExecute and dismissed in that task's onPostExecute.
	 */
	ProgressDialog dialogGetOrderDetails, dialogUpdateSession;

	/**
	 * Fetches one order by id and returns a JSONObject with one of three shapes: the order's data
	 * object on success, an object holding only "orderId" when the session is not logged in, or an
	 * object holding "error" for any other failure.
	 */
	class getOrder extends AsyncTask<String, Void, JSONObject> {
		protected void onPreExecute() {
			dialogGetOrderDetails = ProgressDialog.show(OrderDetailsActivity.this, "",
					"Getting your order details. Please wait...", true);
			super.onPreExecute();
		}

		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected JSONObject doInBackground(String... param) {
			JSONObject result = new JSONObject();
			ServiceHandler jsonParser = new ServiceHandler();
			// When no session is stored (empty string), sessionid stays null and the request is
			// made without one.
			String sessionid = null;
			try {
				if (!settings.getString("user_session", "").equalsIgnoreCase(""))
					sessionid = settings.getString("user_session", "");
				String order_id = param[0];
				String url = "https://www.shop.example/index.php?route=rest/order/orders&id=" + order_id;
				String json = jsonParser.makeServiceCallWithSession(url, 1, null, sessionid);
				Log.e("Res get order details: ", "> " + json);
				// A reply that is not valid JSON or lacks "success" lands in the catch and returns
				// the empty result, which onPostExecute treats as order data with no fields to
				// show.
				JSONObject jObj = new JSONObject(json);
				if (jObj.getString("success").equalsIgnoreCase("true")) {
					JSONObject data = jObj.getJSONObject("data");
					// org.json's getJSONObject throws rather than returning null when "data" is
					// missing, so that case also ends in the catch.
					if (data != null)
						result = data;
				} else if (jObj.getString("success").equalsIgnoreCase("false")
						&& jObj.getString("error").equalsIgnoreCase("User is not logged in")) {
					// Marks the result so that the session can be renewed
					result.put("orderId", order_id);
				} else {
					String error = jObj.getString("error");
					result.put("error", error);
				}
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			}
			return result;
		}

		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			dialogGetOrderDetails.dismiss();
			if (result != null)
				try {
					// Only a result carrying neither marker counts as order data; each field below
					// is set only if its key is present.
					if (result != null && !result.has("error") && !result.has("orderId")) {
						Log.e("OrderDeAct","1");
						if (result.has("date_added"))
							orderDate.setText(result.getString("date_added"));
						if (result.has("payment_method"))
							payMethod.setText(result.getString("payment_method"));
						if (result.has("totals")) {
							JSONArray totals = result.getJSONArray("totals");
							Log.e("OrDelAct",totals.toString());
							Double order_tax=0.0;
							total_breakup="";
							// Each totals entry is routed by its code: sub_total and total fill
							// their own labels, while every tax entry is added to order_tax, so
							// tax lines of 5.0 and 7.5 show as one tax of 12.5. Every entry,
							// whatever its code, also appends a "title, gap, Rs value" line plus a
							// blank line to total_breakup; an entry without "title" throws, and
							// the outer catch leaves the remaining fields unset.
							for (int oT = 0; oT < totals.length(); oT++) {
								JSONObject total =  (JSONObject) totals.get(oT);
								String line="";
								if (total.has("code") && total.getString("code").equalsIgnoreCase("sub_total"))
									orderSubTotal.setText("Rs"+ Utils.mFormatter.format(total.getDouble("value")));
								else if (total.has("code") && total.getString("code").equalsIgnoreCase("tax"))
									order_tax=order_tax+total.getDouble("value");
								else if (total.has("code") && total.getString("code").equalsIgnoreCase("total"))
									orderTotal.setText("Rs"+ Utils.mFormatter.format(total.getDouble("value")));								
								
								// The line titled "Total" gets a wider gap between title and
								// amount than the other lines.
								if(total.getString("title").equalsIgnoreCase("Total")){
									line=line+""+total.getString("title")+"              "+"Rs"+Utils.mFormatter.format(total.getDouble("value"))+"\n\n";
								}
								else{
									line=line+""+total.getString("title")+"      "+"Rs"+Utils.mFormatter.format(total.getDouble("value"))+"\n\n";
								}
								total_breakup=total_breakup+line;
							}
							// Tax is written once after the loop, so an order with no tax entries
							// shows the formatted 0.0.
							orderTax.setText("Rs"+ Utils.mFormatter.format(order_tax));
							orderDate.setText(result.getString("date_added"));
						}						
						
						if (result.has("products")) {
							JSONArray products = result.getJSONArray("products");
							// Each product becomes a string map under the keys handed to
							// OrderProductAdapter; a product missing any of the five fields throws
							// and leaves the list without an adapter.
							ArrayList<HashMap<String, String>> orderProducts = new ArrayList<HashMap<String, String>>();
							for (int p = 0; p < products.length(); p++) {
								JSONObject pro = (JSONObject) products.get(p);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("OrderProductName", pro.getString("name"));
								map.put("OrderProductModel", pro.getString("model"));
								map.put("OrderProductQty", pro.getString("quantity"));
								map.put("OrderProductPrice", pro.getString("price"));
								map.put("OrderProductTotal", pro.getString("total"));
								orderProducts.add(map);
							}
							OrderProductAdapter adapter = new OrderProductAdapter(OrderDetailsActivity.this, orderProducts);
							listView.setAdapter(adapter);
						}
						if (result.has("histories")) {
							JSONArray histories = result.getJSONArray("histories");
							int size = histories.length();
							// The last history entry is taken as the current status; an empty
							// array makes get(-1) throw, which the outer catch absorbs after the
							// earlier fields were already set.
							JSONObject latestStatus = (JSONObject) histories.get(size - 1);
							orderStatus.setText(latestStatus.getString("status") + " ( Updated on "
									+ latestStatus.getString("date_added") + " ) ");
						}
					} else if ((result == null || !result.has("error")) && result != null && result.has("orderId")) {
						new UpdateSession().execute(result.getString("orderId"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		protected void onCancelled() {
		}
	}

	/**
	 * Asks the server for the current session id, sending any stored one, and returns that id or
	 * the string "error".
	 */
	class getSession extends AsyncTask<Boolean, Void, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected String doInBackground(Boolean... param) {
			String responseString;
			ServiceHandler jsonParser = new ServiceHandler();
			String sessionid = null;
			try {
				if (!settings.getString("user_session", "").equalsIgnoreCase(""))
					sessionid = settings.getString("user_session", "");
				String url = "https://www.shop.example/index.php?route=feed/rest_api/session";
				String json = jsonParser.makeServiceCallWithSession(url, 1, null, sessionid);
				JSONObject jObj = new JSONObject(json);
				if (jObj.getString("success").equalsIgnoreCase("true")) {
					JSONObject data = jObj.getJSONObject("data");
					if (data != null) {
						String sessionId = data.getString("session");
						responseString = sessionId;
					} else
						responseString = "error";
				} else
					responseString = "error";
			} catch (JSONException e) {
				responseString = "error";
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			}
			return responseString;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The new session id is stored with commit() before getOrder runs again, so the
			// retried request reads it from settings.
			if (result != null && !result.equalsIgnoreCase("error")) {
				try {
					settings.edit().putString("user_session", result).commit();
					new getOrder().execute(order_id);
				} catch (Exception e) {
					e.printStackTrace();
					// On any failure here, every stored preference is cleared, the result is
					// toasted and the app returns to HomeActivity, clearing the activities above
					// it and finishing this one.
					settings.edit().clear().apply();
					Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
					Intent intent = new Intent(OrderDetailsActivity.this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				}
			} else {
				settings.edit().clear().apply();
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
				Intent intent = new Intent(OrderDetailsActivity.this, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		}

		protected void onCancelled() {
		}
	}

	/**
	 * Logs in again with the email and password kept in settings and returns a string that
	 * onPostExecute uses to choose the next step: the order id on success, "get session" when the
	 * server says the user is already logged, or the session-expired message otherwise.
	 */
	class UpdateSession extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {
			dialogUpdateSession = ProgressDialog.show(OrderDetailsActivity.this, "", "Loading. Please wait...", true);
			super.onPreExecute();
		}

		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected String doInBackground(String... params) {
			String responseString = null;
			String order_id = params[0];
			ServiceHandler jsonParser = new ServiceHandler();
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// Both stored credentials must be non-empty; otherwise no request is sent and the
				// session is treated as expired.
				if (!settings.getString("user_email", "").equalsIgnoreCase("")
						&& !settings.getString("user_pass", "").equalsIgnoreCase("")) {
					String userEmail = settings.getString("user_email", "");
					String userPassword = settings.getString("user_pass", "");
					nameValuePairs.add(new BasicNameValuePair("email", userEmail));
					nameValuePairs.add(new BasicNameValuePair("password", userPassword));
					nameValuePairs.add(new BasicNameValuePair("source", "Android"));
					String json = jsonParser.makeServiceCall("https://www.shop.example/index.php?route=rest/login/login",
							2, nameValuePairs);
					JSONObject jObj = new JSONObject(json);
					if (jObj.getString("success").equalsIgnoreCase("true")) {
						JSONObject data = jObj.getJSONObject("data");
						// The returned array is not used, but a reply without "custom_fields"
						// throws here and is reported as an expired session.
						data.getJSONArray("custom_fields");
						// The new session is saved only when customer_id is non-empty, yet the
						// order id is returned either way, so getOrder is retried with whatever
						// session is stored.
						if (!data.getString("customer_id").equalsIgnoreCase("")) {
							settings.edit().putString("user_session", data.getString("session")).commit();
						}
						responseString = order_id;
					} else if (jObj.getString("success").equalsIgnoreCase("false")) {
						// An "error" value that is not a string also counts as an expired session.
						if (jObj.get("error") instanceof String) {
							if (jObj.getString("error").equalsIgnoreCase("User already is logged")) {
								responseString = "get session";
							} else
								responseString = "Session Expired, Please Login again";
						} else
							responseString = "Session Expired, Please Login again";
					}
				} else
					responseString = "Session Expired, Please Login again";
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
				responseString = "Session Expired, Please Login again";
			}
			// A success value other than "true" or "false" leaves responseString null.
			return responseString;
		}

		/**
		 * Any result other than the two fixed strings, including null, reruns getOrder with the
		 * activity's order_id field, not the returned value.
		 */
		protected void onPostExecute(String result) {
			dialogUpdateSession.dismiss();
			// The login screen is opened without finishing this activity.
			if (result != null && result.equalsIgnoreCase("Session Expired, Please Login again")) {
				Toast.makeText(OrderDetailsActivity.this, result, Toast.LENGTH_SHORT).show();
				Intent loginIntent = new Intent(OrderDetailsActivity.this, LoginActivity.class);
				startActivity(loginIntent);
			} else if (result != null && result.equalsIgnoreCase("get session")) {
				new getSession().execute(true);
			} else
				new getOrder().execute(order_id);
		}

		protected void onCancelled() {
		}
	}
}
