/*
 * Runs the contact screen: it shows the store's name, email, phone and address fetched from the
 * server and lets the user send an enquiry. onCreate binds the views, prefills name and email for
 * a stored user, and starts getStoreInfo, whose worker fills the store fields that onPostExecute
 * later copies into the text views. The submit button validates the form on the UI thread, keeping
 * the inputs in fields, and only then starts sendMessage, which posts them as JSON and reports the
 * outcome in a dialog. Each task owns its own progress dialog field, so a load and a send can
 * overlap.
 */
package com.ixdavo.catalogapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixdavo.catalogapp.util.ServiceHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends ActionBarActivity {
	public SharedPreferences settings;
	TextView txtStoreName, txtStoreEmail, txtStorePhone, txtStoreAddress;
	EditText txtName, txtEmail, txtMsg;
	/**
	 * Written by getStoreInfo's worker thread and read only in its onPostExecute; each stays null
	 * if its key is absent.
	 */
	String storeName, storeEmail, storePhone, storeAddress;
	ProgressDialog dialog, dialogSubmit;
	ImageButton imgBtn;

	/**
	 * Captured on click just before sendMessage starts and read from its worker thread, so they
	 * hold the values that passed validation.
	 */
	String name,email,message;
	Button btnSubmit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);

		addListenerOnBack();

		settings = getSharedPreferences("pt_mobiles", Context.MODE_PRIVATE);

		txtStoreName = (TextView) findViewById(R.id.storeName);
		txtStoreEmail = (TextView) findViewById(R.id.storeEmail);
		txtStorePhone = (TextView) findViewById(R.id.storePhone);
		txtStoreAddress = (TextView) findViewById(R.id.storeAddress);

		txtName = (EditText) findViewById(R.id.editTextName);
		txtEmail = (EditText) findViewById(R.id.editTextEmail);
		txtMsg = (EditText) findViewById(R.id.editTextMsg);
		
		btnSubmit = (Button) findViewById(R.id.buttonSubmitEnquiry);

		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				name = txtName.getText().toString();
				email = txtEmail.getText().toString();
				message = txtMsg.getText().toString();
				
				String error = null;

				// Checks run in order and only the first failure is reported: any empty field,
				// then the email pattern, then message length, where 9 characters is rejected, 10
				// and 3000 are accepted, and 3001 is rejected.
				if (TextUtils.isEmpty(name) || TextUtils.isEmpty(email)
						|| TextUtils.isEmpty(message)) {
					error = "Please provide all fields.";
				} else if (!isValidEmail(email)) {
					error = "Please provide valid email.";
				} else if ((message.length() < 10) || message.length() > 3000) {
					error = "Enquiry must be between 10 and 3000 characters!";
				}

				// A failed check shows a dismissable alert and sends nothing; the form keeps its
				// contents.
				if (error != null) {
					AlertDialog.Builder errorDialog = new AlertDialog.Builder(
							ContactActivity.this);
					errorDialog.setMessage(error);
					errorDialog.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
								}

							});
					errorDialog.show();
				} else {				
					new sendMessage().execute(true);
				}
				
			}

		});
		
		// An empty user_id means no stored user, so the name and email boxes are cleared;
		// otherwise they are prefilled from the saved profile.
		if (settings.getString("user_id", "").equalsIgnoreCase("")) {
			txtName.setText("");
			txtEmail.setText("");
		} else {
			txtName.setText(settings.getString("user_name", ""));
			txtEmail.setText(settings.getString("user_email", ""));
		}

		// Store info is loaded every time the screen is created, with a progress dialog shown
		// until the reply arrives.
		new getStoreInfo().execute(true);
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
	 * Empty or null input is rejected before the platform email pattern is applied.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target)
					.matches();
		}
	}

	class sendMessage extends AsyncTask<Boolean, Void, String> {
		@Override
		protected void onPreExecute() {

			dialogSubmit = ProgressDialog.show(ContactActivity.this, "",
					"Sending. Please wait...", true);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected String doInBackground(Boolean... params) {

			ServiceHandler jsonParser = new ServiceHandler();
			String jsonEnq = "", responseString;

			try {

				// The payload carries exactly three keys, email, name and enquiry, taken from the
				// validated fields.
				JSONObject enq = new JSONObject();

				try {
					enq.put("email", email);
					enq.put("name", name);
					enq.put("enquiry", message);
				} catch (Exception e) {
					e.printStackTrace();
				}

				jsonEnq = enq.toString();

				String url = "https://www.catalogstore.example/index.php?route=rest/contact/send";

				// No session id is sent with the enquiry, unlike the page screens.
				String json = jsonParser.makeServiceCallWithSessionWithJSON(url,
						2, jsonEnq, null);

				Log.e("Res sendmsg: ", "> " + json);

				JSONObject jObj = new JSONObject(json);

				// Only a success value equal to true, ignoring case, counts as sent; a missing key
				// throws and also ends as error.
				if (jObj.getString("success").equalsIgnoreCase("true")) {

					responseString = "success";
				} else {
					responseString = "error";
				}

			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
				responseString = "error";
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialogSubmit.dismiss();

			// Both a declined send and an unreadable reply arrive as error and get the same
			// connection message, and the form is left filled so the user can retry.
			if (result != "success") {
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(
						ContactActivity.this);
				errorDialog
						.setMessage("We are unable to connect our server, Please check your internet connection");
				errorDialog.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				errorDialog.show();
			} else {
				
				// The form is cleared only after a confirmed send.
				txtName.setText("");
				txtEmail.setText("");
				txtMsg.setText("");
				
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(
						ContactActivity.this);
				errorDialog
						.setMessage("Your enquiry has been successfully sent!");
				errorDialog.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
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

	class getStoreInfo extends AsyncTask<Boolean, Void, String> {
		@Override
		protected void onPreExecute() {

			dialog = ProgressDialog.show(ContactActivity.this, "",
					"Loading. Please wait...", true);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected String doInBackground(Boolean... params) {

			ServiceHandler jsonParser = new ServiceHandler();
			String responseString;

			try {
				String store_id = "0";

				String url = "https://www.catalogstore.example/index.php?route=feed/rest_api/stores&id="
						+ store_id;

				// The store lookup is made without any session.
				String json = jsonParser.makeServiceCall(url,
						1, null);

				Log.e("Res get storeinfo: ", "> " + json);

				JSONObject jObj = new JSONObject(json);

				if (jObj.getString("success").equalsIgnoreCase("true")) {

					JSONObject data = jObj.getJSONObject("data");

					if (data != null) {
						// Each key is read only if present, so a partial reply still fills the
						// fields it has.
						if (data.has("store_name")) {
							storeName = data.getString("store_name");
						}
						if (data.has("store_email")) {
							storeEmail = data.getString("store_email");
						}

						if (data.has("store_telephone")) {
							storePhone = data.getString("store_telephone");
						}

						if (data.has("store_address")) {
							storeAddress = data.getString("store_address");
						}
					}

					// Success is reported even when data lacked every store key; onPostExecute
					// then changes nothing.
					responseString = "success";
				} else {
					responseString = "error";
				}

			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
				responseString = "error";
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();

			if (result != "success") {
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(
						ContactActivity.this);
				errorDialog
						.setMessage("We are unable to connect our server, Please check your internet connection");
				errorDialog.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				errorDialog.show();
			} else {
				// fields missing from the response stay null
				if (storeName != null && !storeName.equalsIgnoreCase("")) {
					txtStoreName.setText(storeName);
				}
				if (storeEmail != null && !storeEmail.equalsIgnoreCase("")) {
					txtStoreEmail.setText(storeEmail);
				}
				if (storePhone != null && !storePhone.equalsIgnoreCase("")) {
					txtStorePhone.setText(storePhone);
				}
				if (storeAddress != null && !storeAddress.equalsIgnoreCase("")) {
					txtStoreAddress.setText(storeAddress);
				}

			}

		}

		@Override
		protected void onCancelled() {

		}
	}
}
