/*
 * Lets a logged-in user pick one of their saved addresses from a spinner to edit it, or fill a
 * second form to add a new one, with two tab buttons switching which form is visible. Form text is
 * copied into String fields on the UI thread, then sent as JSON by AsyncTask subclasses through
 * ServiceHandler, each call carrying the session token kept in shared preferences. Loading the
 * address list is the hub: getAccountAddress runs at start and after every successful add or
 * update. When the server reports no login, it hands off to updateSession, which logs in again
 * with stored credentials and then either reloads the list or first fetches the current session
 * via getSession. If that recovery fails, the preferences are wiped and the user is sent to
 * HomeActivity.
 */
package com.ixdavo.catalogapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixdavo.catalogapp.cart.address;
import com.ixdavo.catalogapp.util.ServiceHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MangaeAddress extends ActionBarActivity {
	/**
	 * Static, so it always points at the spinner of the most recently created instance of this
	 * activity; the selection listener and getAccountAddress reach it through this shared field.
	 */
	public static Spinner addSpinner;
	ImageButton imgBtn;
	Button btnUpdateAddress;
	Button btnAddNewAddress,btnTabEditAddress,btnTabAddAddress;
	/**
	 * Holds the keys this screen reads and writes: user_session (sent with every request), and
	 * user_email and user_pass (used only by updateSession to log in again).
	 */
	public SharedPreferences settings;
	
	/**
	 * One progress dialog per task type; each task shows its own in onPreExecute and dismisses it
	 * in onPostExecute, so the field must not be reused by two running tasks of the same type.
	 */
	ProgressDialog dialogAddNewAddress ,dialogUpdateAddress, dialogGetAddress;
	
	LinearLayout lytNewAddress ,lytEditAddres, lytAddSpinner;
	
	/**
	 * Replaced with a fresh list at the start of every load, filled on the background thread, and
	 * read on the UI thread only in onPostExecute after the load has returned.
	 */
	private List<address> addressList;
	
	/**
	 * The plain fields belong to the edit form, filled from the spinner selection; the New fields
	 * belong to the add form.
	 */
	EditText ta1,ta2,tcity,tpin,tfn,tln,
			ta1New,ta2New,tcityNew,tpinNew,tfnNew,tlnNew;
	
	/**
	 * Snapshots of the form text taken on the UI thread in the click handlers, so the background
	 * tasks read these Strings rather than touching the EditText views.
	 */
	String a1,a2,city,pin,fn,ln,
	a1New,a2New,cityNew,pinNew,fnNew,lnNew;
	
	public ArrayAdapter<address> spinnerAddAdapter;
	
	/**
	 * Set only when a spinner item is selected and appended to the update URL; until a selection
	 * has fired it is null and would be joined as the text null.
	 */
	String selectedAddrerssId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mangae_address);
		// Opened in private mode under the name pt_mobiles.
		settings = getSharedPreferences("pt_mobiles",Context.MODE_PRIVATE);
		
		tfn = (EditText) findViewById(R.id.editTextFirstName);
		tln = (EditText) findViewById(R.id.editTextLastName);
		ta1 = (EditText) findViewById(R.id.editTextAdd1);
		ta2 = (EditText) findViewById(R.id.editTextAdd2);
		tcity = (EditText) findViewById(R.id.editTextCity);
		tpin = (EditText) findViewById(R.id.editTextPin);
		
		tfnNew = (EditText) findViewById(R.id.editTextFirstNameNew);
		tlnNew = (EditText) findViewById(R.id.editTextLastNameNew);
		ta1New = (EditText) findViewById(R.id.editTextAdd1New);
		ta2New = (EditText) findViewById(R.id.editTextAdd2New);
		tcityNew = (EditText) findViewById(R.id.editTextCityNew);
		tpinNew = (EditText) findViewById(R.id.editTextPinNew);
		
		addSpinner  = (Spinner) findViewById(R.id.accountAddressSpinner);
		btnUpdateAddress = (Button) findViewById(R.id.buttonEditAccountAddress);
		btnAddNewAddress = (Button) findViewById(R.id.buttonNewAccountAddress);
		btnTabAddAddress = (Button) findViewById(R.id.btnTabNewAccountAddress);
		btnTabEditAddress = (Button) findViewById(R.id.btnTabEditAccountAddress);
		
		lytNewAddress = (LinearLayout) findViewById(R.id.lytNewAddress);
		lytEditAddres = (LinearLayout) findViewById(R.id.lytEditAddress);
		lytAddSpinner = (LinearLayout) findViewById(R.id.lytSpinner);
		
		// Shows only the add form and hides the spinner, then highlights this tab with the orange
		// background and resets the other tab.
		btnTabAddAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lytNewAddress.setVisibility(View.VISIBLE);
        		lytEditAddres.setVisibility(View.GONE);
        		lytAddSpinner.setVisibility(View.GONE);
        		addSpinner.setVisibility(View.GONE);
        		
        		// View.setBackground exists only from API 16, so older devices use the deprecated
        		// setBackgroundDrawable with the same drawables.
        		if (Build.VERSION.SDK_INT < 16) {
        			btnTabAddAddress.setBackgroundDrawable(getResources().getDrawable(R.drawable.cart_preview_et_bg_orange));
        			btnTabEditAddress.setBackgroundDrawable(getResources().getDrawable(R.drawable.cart_preview_et_bg));
        		} else {
        			btnTabAddAddress.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cart_preview_et_bg_orange, null));
        			btnTabEditAddress.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cart_preview_et_bg, null));
        		}
			}
		});
		
		// Mirror of the add tab: shows the edit form together with the spinner and swaps the two
		// tab highlights.
		btnTabEditAddress.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				lytNewAddress.setVisibility(View.GONE);
        		lytEditAddres.setVisibility(View.VISIBLE);
        		lytAddSpinner.setVisibility(View.VISIBLE);
        		addSpinner.setVisibility(View.VISIBLE);
        		
        		if (Build.VERSION.SDK_INT < 16) {
        			btnTabEditAddress.setBackgroundDrawable(getResources().getDrawable(R.drawable.cart_preview_et_bg_orange));
        			btnTabAddAddress.setBackgroundDrawable(getResources().getDrawable(R.drawable.cart_preview_et_bg));
        		} else {
        			btnTabEditAddress.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cart_preview_et_bg_orange, null));
        			btnTabAddAddress.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cart_preview_et_bg, null));
        		}
			}
		});
		
		addSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
            public void onItemSelected(AdapterView<?> parent, View view, 
                int position, long id) {
						
				String address = "";
				
				// Copies the chosen address into the edit form and remembers its id, so a later
				// update goes to the record that was last selected rather than to whatever the
				// user typed.
				address add = ((address) addSpinner.getSelectedItem());
				
				address = add.getAddress_1()+" "+add.getAddress_2()+" "+add.getCity()+" "
							+add.getPostcode()+" "+add.getIso_code_3();
				
				tfn.setText(add.getFirstname());
				tln.setText(add.getLastname());
				ta1.setText(add.getAddress_1());
				ta2.setText(add.getAddress_2());
				tcity.setText(add.getCity());
				tpin.setText(add.getPostcode());
				
				selectedAddrerssId = String.valueOf(add.getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
		
		btnAddNewAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reading all fields before validating means the task started below sends exactly
				// the values that passed the checks.
				fnNew = tfnNew.getText().toString();
				lnNew = tlnNew.getText().toString();
				a1New = ta1New.getText().toString();
				a2New = ta2New.getText().toString();
				cityNew = tcityNew.getText().toString();
				pinNew = tpinNew.getText().toString();
				
				if(TextUtils.isEmpty(fnNew) || TextUtils.isEmpty(lnNew) || TextUtils.isEmpty(a1New) 
						||TextUtils.isEmpty(cityNew) || TextUtils.isEmpty(pinNew)){
					Toast.makeText(MangaeAddress.this, "Please provide all fields" , Toast.LENGTH_LONG).show();
				}else{
					// A first name shorter than three characters is rejected and focused; for
					// example Al fails while Tom is accepted.
					if ((fnNew.length() < 3)){
						Toast.makeText(MangaeAddress.this, "First name should be more than 3 character" , Toast.LENGTH_LONG).show();
						tfnNew.requestFocus();
					}else{
						new addNewAddress().execute(true);
					}
				}
			}
		});
		
		btnUpdateAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fn = tfn.getText().toString();
				ln = tln.getText().toString();
				a1 = ta1.getText().toString();
				a2 = ta2.getText().toString();
				city = tcity.getText().toString();
				pin = tpin.getText().toString();
				
				// Both checks must pass before the PUT; taken together they require first name,
				// last name, address 1, city and postcode, leaving address 2 optional.
				if(TextUtils.isEmpty(a1) || TextUtils.isEmpty(city) || TextUtils.isEmpty(pin)){
					Toast.makeText(MangaeAddress.this, "Please provide all fields" , Toast.LENGTH_LONG).show();
				}else{
					if(TextUtils.isEmpty(fn) || TextUtils.isEmpty(ln) || TextUtils.isEmpty(a1) 
						||TextUtils.isEmpty(city) || TextUtils.isEmpty(pin)){
						Toast.makeText(MangaeAddress.this, "Please provide all fields" , Toast.LENGTH_LONG).show();
					}else{
						if ((fn.length() < 3)){
							Toast.makeText(MangaeAddress.this, "First name should be more than 3 character" , Toast.LENGTH_LONG).show();
							tfn.requestFocus();
						}else{
							new updateAddress().execute(true);
						}
					}
				}

				
			}
		});
		// The list load is started last, after every view and listener is wired, because its
		// onPostExecute sets the adapter on addSpinner.
		addListenerOnBack();
		
		new getAccountAddress().execute(true);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The image button in the layout just triggers the same back handling as the system back key.
	 */
	public void addListenerOnBack(){
		imgBtn = (ImageButton) findViewById(R.id.leftButtonAccount);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
						onBackPressed();
			}
		});
	}
	
	/**
	 * Posts the add form as a new address; returns the literal success, or a message that
	 * onPostExecute shows in an error dialog.
	 */
	class addNewAddress extends AsyncTask<Boolean, Void, String> {

		@Override
		protected void onPreExecute() {
			dialogAddNewAddress =   ProgressDialog.show(MangaeAddress.this, "","Adding Address. Please wait...", true);
			super.onPreExecute();
		}
	
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	
		@Override
		protected String doInBackground(Boolean... params) {
			// This default is what the user sees if the server reply cannot be parsed.
			String responseString = "Something went wrong please try again";
			ServiceHandler jsonParser = new ServiceHandler();
	
			try {
				JSONObject param = new JSONObject();
				try {
					param.put("address_1", a1New);
					param.put("address_2", a2New);
					param.put("city",cityNew);
					// Company, tax and the country and zone ids are fixed in the request body;
					// only the name, address lines, city and postcode come from the form.
					param.put("company_id","");
					param.put("company","");
					param.put("country_id","99");
					param.put("firstname",fnNew);
					param.put("lastname",lnNew);
					param.put("postcode",pinNew);
					param.put("tax_id","");
					param.put("zone_id","1489");					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				String inputParam = param.toString();
				String url = "https://www.storefront.example/index.php?route=rest/account/address";
				
				String sessionid =null;
				// An empty stored session is passed to ServiceHandler as null instead of an empty
				// string.
				if (!settings.getString("user_session", "").equalsIgnoreCase("")) {
					sessionid = settings.getString("user_session", "");
				}
				// 2 = POST
				String json = jsonParser.makeServiceCallWithSessionWithJSON(url,
				2,inputParam,sessionid);
	
				Log.e("Response: ", "> " + json);
				
				// A reply without a success key, or one that is not JSON, throws JSONException and
				// falls to the catch below.
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString("success").equalsIgnoreCase("true")){
					responseString = "success";
				}else{
					// Every value in the error object is appended on its own line, in the order
					// the iterator yields; for example {"city":"City required","postcode":"Bad"}
					// becomes Errors, then City required, then Bad, one per line.
					JSONObject error = jObj.getJSONObject("error");
					Iterator<String> keys = error.keys();
					responseString = "Errors\n";
					while(keys.hasNext()){
				        String key = keys.next();
				        String v = error.getString(key);
				        responseString = responseString +v+"\n";
				    }
				}
	
				} catch (JSONException e) {
					Log.e("JSON Parser", "Error parsing data " + e.toString());
					responseString = "Something went wrong please try again";
				}
	
				return responseString;
		}
	
		@Override
		protected void onPostExecute(String result) {
			// The progress dialog is closed before either result dialog is shown.
			dialogAddNewAddress.dismiss();
			if(!result.equalsIgnoreCase("success")){
				Log.d("Value of result1", result);
				 AlertDialog.Builder errorDialog = new AlertDialog.Builder(MangaeAddress.this);
				 errorDialog.setMessage(result);
				 errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				     public void onClick(DialogInterface dialog,int which) {
				        dialog.dismiss();
				     }});
				 errorDialog.show();
			}else{
				Log.d("Value of result2", result);
				AlertDialog.Builder successDialog = new AlertDialog.Builder(MangaeAddress.this);
				successDialog.setMessage("Address Added Successfully");
				successDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
				       dialog.dismiss();
				       // The add form is cleared and the list reloaded only after the user
				       // confirms the success dialog, so the spinner picks up the new address.
				       ta1New.setText("");
				       ta2New.setText("");
				       tfnNew.setText("");
				       tlnNew.setText("");
				       tcityNew.setText("");
				       tpinNew.setText("");
						new getAccountAddress().execute(true);
				    }});
				successDialog.show();
			}
		}
	
		@Override
		protected void onCancelled() {
		}
	
	}
	
	/**
	 * Same request shape as addNewAddress but sent as a PUT for the address whose id was last
	 * selected in the spinner.
	 */
	class updateAddress extends AsyncTask<Boolean, Void, String> {

		@Override
		protected void onPreExecute() {
			dialogUpdateAddress =   ProgressDialog.show(MangaeAddress.this, "","Updating Address. Please wait...", true);
			super.onPreExecute();
		}
	
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	
		@Override
		protected String doInBackground(Boolean... params) {
			String responseString = "Something went wrong please try again";
			ServiceHandler jsonParser = new ServiceHandler();
	
			try {
				JSONObject param = new JSONObject();
				try {
					param.put("address_1", a1);
					param.put("address_2", a2);
					param.put("city",city);
					param.put("company_id","");
					param.put("company","");
					param.put("country_id","99");
					param.put("firstname",fn);
					param.put("lastname",ln);
					param.put("postcode",pin);
					param.put("tax_id","");
					param.put("zone_id","1489");					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				String inputParam = param.toString();
				// The address id goes into the query string, while the body carries the edited
				// fields.
				String url = "https://www.storefront.example/index.php?route=rest/account/address&id="+selectedAddrerssId;
				
				String sessionid =null;
				if (!settings.getString("user_session", "").equalsIgnoreCase("")) {
					sessionid = settings.getString("user_session", "");
				}
				// 3 = PUT
				String json = jsonParser.makeServiceCallWithSessionWithJSON(url,
				3,inputParam,sessionid);
	
				Log.e("Response: ", "> " + json);
				
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString("success").equalsIgnoreCase("true")){
					responseString = "success";
				}else{
					JSONObject error = jObj.getJSONObject("error");
					Iterator<String> keys = error.keys();
					responseString = "Errors\n";
					while(keys.hasNext()){
				        String key = keys.next();
				        String v = error.getString(key);
				        responseString = responseString +v+"\n";
				    }
				}
	
				} catch (JSONException e) {
					Log.e("JSON Parser", "Error parsing data " + e.toString());
					responseString = "Something went wrong please try again";
				}
	
				return responseString;
		}
	
		@Override
		protected void onPostExecute(String result) {
			// On success the list is reloaded once the dialog is confirmed; the edit form keeps
			// its text until the spinner selection refills it.
			dialogUpdateAddress.dismiss();
			if(result != "success"){
				 AlertDialog.Builder errorDialog = new AlertDialog.Builder(MangaeAddress.this);
				 errorDialog.setMessage(result);
				 errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				     public void onClick(DialogInterface dialog,int which) {
				        dialog.dismiss();
				     }});
				 errorDialog.show();
			}else{
				AlertDialog.Builder successDialog = new AlertDialog.Builder(MangaeAddress.this);
				successDialog.setMessage("Address Updated Successfully");
				successDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
				       dialog.dismiss();
						new getAccountAddress().execute(true);
						
				    }});
				successDialog.show();

			}
		}
	
		@Override
		protected void onCancelled() {
		}
	
	}
	
	 /**
	  * Fetches the session token the server already holds for this login and stores it; reached
	  * only from updateSession when the server says the user is already logged in.
	  */
	 class getSession extends AsyncTask<Boolean, Void, String> {
		 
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
			ServiceHandler jsonParser = new ServiceHandler();
			try {
				String sessionid =null;
				if (!settings.getString("user_session", "").equalsIgnoreCase("")) {
					sessionid = settings.getString("user_session", "");
				}
				
				String url = "https://www.storefront.example/index.php?route=feed/rest_api/session";
				// 1 = GET
				String json = jsonParser.makeServiceCallWithSession(url,
				1,null,sessionid);
				
				// The result is the session string on success, and error for a false flag, a
				// missing data object or unparseable JSON.
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString("success").equalsIgnoreCase("true")){
					
					JSONObject data = jObj.getJSONObject("data");
					if(data != null){
						String sessionId = data.getString("session");
						responseString = sessionId;
					}else{
						responseString = "error";
					}
				}else{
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
			// A usable token is saved synchronously with commit and the address list is reloaded
			// with it.
			if(result != null && !result.equalsIgnoreCase("error")){
				try {
					settings.edit().putString("user_session", result).commit();
					new getAccountAddress().execute(true);
				} catch (Exception e) {
					e.printStackTrace();
					settings.edit().clear().apply();
					Toast.makeText( getApplicationContext(), result , Toast.LENGTH_LONG).show();
					Intent intent = new Intent(MangaeAddress.this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				}
			}else{
				// Clearing all preferences removes the stored credentials as well as the session,
				// so the user has to log in again from HomeActivity; CLEAR_TOP with SINGLE_TOP
				// reuses an existing HomeActivity and finish closes this screen.
				settings.edit().clear().apply();
				Toast.makeText( getApplicationContext(), result , Toast.LENGTH_LONG).show();
				Intent intent = new Intent(MangaeAddress.this, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
			
		}
		 
		@Override
		protected void onCancelled() {

		}

	}
	 
	/**
	 * Logs in again with the email and password kept in preferences, then decides the next step
	 * from the result: log out, fetch the session, or reload the address list.
	 */
	class updateSession extends AsyncTask<Boolean, Void, String> {
		 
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
			// A null result means the login succeeded or the reply was neither true nor false, and
			// onPostExecute then reloads the list.
			String responseString = null;
			ServiceHandler jsonParser = new ServiceHandler();
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				// Missing credentials cannot be recovered from, so the request is skipped and the
				// user is sent to log in.
				if (settings.getString("user_email", "").equalsIgnoreCase("") || settings.getString("user_pass", "").equalsIgnoreCase("")) {
					responseString = "Session Expired, Please Login again";
				}else{
					String userEmail = settings.getString("user_email", "");
					String userPassword = settings.getString("user_pass", "");
					
					nameValuePairs.add(new BasicNameValuePair("email", userEmail));
	                nameValuePairs.add(new BasicNameValuePair("password", userPassword));
	                nameValuePairs.add(new BasicNameValuePair("source", "Android"));
	
	                String url = "https://www.storefront.example/index.php?route=rest/login/login";
					// 2 = POST
					String json = jsonParser.makeServiceCall(url,
					2,nameValuePairs);
					
					JSONObject jObj = new JSONObject(json);
					if(jObj.getString("success").equalsIgnoreCase("true")){
						
						JSONObject data = jObj.getJSONObject("data");
						String customer_id = data.getString("customer_id");
						// A new session is stored only when the reply names a customer; an empty
						// customer_id leaves the old session in place.
						if(!customer_id.equalsIgnoreCase("")){
							String user_session = data.getString("session");
							
							settings.edit().putString("user_session", user_session).commit();
						}

					}else if(jObj.getString("success").equalsIgnoreCase("false")){
						// The error may be a string or an object; only the exact string User
						// already is logged leads to fetching the session, anything else ends in
						// logout.
						if(jObj.get("error") instanceof String){
							if(jObj.getString("error").equalsIgnoreCase("User already is logged")){
								responseString = "get session";
							}else{
								responseString = "Session Expired, Please Login again";
							}
							
						}else{
							responseString = "Session Expired, Please Login again";
						}
						
					}
				}
				
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
				responseString = "Session Expired, Please Login again";
			}
	         
			return responseString;
		}
		 
		@Override
		protected void onPostExecute(String result) {
			// The result string doubles as a command: the expiry message logs out, get session
			// starts getSession, and null or anything else reloads the addresses.
			if(result != null && result.equalsIgnoreCase("Session Expired, Please Login again")){
				settings.edit().clear().apply();
				Toast.makeText( getApplicationContext(), result , Toast.LENGTH_LONG).show();
				Intent intent = new Intent(MangaeAddress.this, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				
			}else if(result != null && result.equalsIgnoreCase("get session")){
				new getSession().execute(true);
			}else{
				new getAccountAddress().execute(true);
			}
		}
		 
		@Override
		protected void onCancelled() {

		}

	}

 /**
  * Loads the user's addresses into the spinner; a null result means success, while the expiry
  * message or update session sends control to updateSession.
  */
 class getAccountAddress extends AsyncTask<Boolean, Void, String> {

		@Override
		protected void onPreExecute() {
			dialogGetAddress =   ProgressDialog.show(MangaeAddress.this, "","Loading. Please wait...", true);
			super.onPreExecute();
		}
	
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	
		@Override
		protected String doInBackground(Boolean... params) {
			String responseString = null;
			ServiceHandler jsonParser = new ServiceHandler();
			// A new list each run, so a reload replaces the spinner contents rather than appending
			// to them.
			addressList = new ArrayList<address>();
	
			try {
				
				String sessionid =null;
				if (!settings.getString("user_session", "").equalsIgnoreCase("")) {
					sessionid = settings.getString("user_session", "");
				}
				
				String url = "https://www.storefront.example/index.php?route=rest/account/address";
				// 1 = GET
				String json = jsonParser.makeServiceCallWithSession(url,
				1,null,sessionid);
	
				Log.e("Res get acc address: ", "> " + json);
				
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString("success").equalsIgnoreCase("true")){
					
					JSONObject data = jObj.getJSONObject("data");
					Log.d("add ress data", data.toString());
					if(data != null){
						JSONObject adds = data.getJSONObject("addresses");
						Log.d("add ress adds", adds.toString());
						// The addresses arrive as an object keyed by arbitrary keys; each value
						// must hold every field read below, and any missing one throws
						// JSONException.
						Iterator<String> keys = adds.keys();
						while(keys.hasNext()){
					        String key = keys.next();
					        Log.d("add ress key", key);
					        JSONObject p = adds.getJSONObject(key);
					        address address = new address(p.getInt("address_id"),
					        		p.getString("firstname"),p.getString("lastname"),
					        		p.getString("address_1"),p.getString("address_2"),
					        		p.getString("postcode"),p.getString("city"),
					        		p.getString("zone_id"),p.getString("zone"),
					        		p.getString("zone_code"),p.getString("country_id"),
					        		p.getString("country"),p.getString("iso_code_2"),
					        		p.getString("iso_code_3"));					                   
					        addressList.add(address);
					    }
					}
				}else{
					// Only the exact error string User is not logged is marked for a session
					// refresh; both outcomes currently lead to updateSession.
					if(jObj.getString("success").equalsIgnoreCase("false")){									
						if(jObj.get("error") instanceof String){
							if(jObj.getString("error").equalsIgnoreCase("User is not logged")){
								responseString = "update session";
							}else{
								responseString = "Session Expired, Please Login again";
							}
							
						}else{
							responseString = "Session Expired, Please Login again";
						}
					}
					
				}
				} catch (JSONException e) {
					// A parse failure, including a malformed address entry, is treated as an
					// expired session and so triggers a fresh login attempt.
					Log.e("JSON Parser", "Error parsing data " + e.toString());
					responseString = "Session Expired, Please Login again";
				}
	
				return responseString;
		}
	
		@Override
		protected void onPostExecute(String result) {
			// The list is non-null here because doInBackground assigns it before returning, so any
			// null result rebuilds the adapter; ArrayAdapter shows each address by its toString.
			dialogGetAddress.dismiss();
			if(result != null && result.equalsIgnoreCase("Session Expired, Please Login again")){
				new updateSession().execute(true);
			}else if(result != null &&result.equalsIgnoreCase("update session")){
				new updateSession().execute(true);
			}else if(addressList != null){
				spinnerAddAdapter = new ArrayAdapter<address>(MangaeAddress.this,
						android.R.layout.simple_spinner_dropdown_item,addressList);
			    
				addSpinner.setAdapter(spinnerAddAdapter);
			}
		}
	
		@Override
		protected void onCancelled() {
		}
	
	}

}
