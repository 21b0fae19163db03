/*
 * Logs a customer in. The button checks that both fields are filled, then a background task posts
 * the email, the password and a fixed source value to the login endpoint. On success the task
 * stores the returned session, customer id and name, plus the credentials, in the same preference
 * file MainActivity reads its session from. The task hands a plain string back to the UI thread:
 * "success" opens the shop and closes this screen, and any other text is shown in a dialog.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixdavo.catalogapp.settings.AppSettings;
import com.ixdavo.catalogapp.util.ServiceHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity {

	EditText txtEmail, txtPassword;
	Button btnLogin;
	ProgressDialog dialog;
	public SharedPreferences settings;
	/**
	 * Read by loginTask on its background thread, so they are captured in the click handler before
	 * the task starts.
	 */
	String email, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		settings = getSharedPreferences(AppSettings.MAIN_PREF, Context.MODE_PRIVATE);

		txtEmail = (EditText) findViewById(R.id.editTextEmail);
		txtPassword = (EditText) findViewById(R.id.editTextPassword);
		btnLogin = (Button) findViewById(R.id.buttonLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				email = txtEmail.getText().toString();
				password = txtPassword.getText().toString();
				// An empty field never reaches the server, and TextUtils.isEmpty treats null text
				// as empty too.
				if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
					Toast.makeText(LoginActivity.this, "Please provide all fields", Toast.LENGTH_LONG).show();
				} else {
					new loginTask().execute(true);
				}
			}
		});
	}

	class loginTask extends AsyncTask<Boolean, Void, String> {
		@Override
		protected void onPreExecute() {
			// Kept in the activity field so onPostExecute can dismiss it once the result arrives.
			dialog = ProgressDialog.show(LoginActivity.this, "", "Logging in. Please wait...", true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Boolean... params) {
			String responseString;
			ServiceHandler jsonParser = new ServiceHandler();
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("email", email));
				nameValuePairs.add(new BasicNameValuePair("password", password));
				nameValuePairs.add(new BasicNameValuePair("source", "Android"));
				// Method 2 is POST, so the pairs go as a form-encoded body, and no session header
				// is sent because none exists yet.
				String json = jsonParser.makeServiceCall(AppSettings.post_login, 2, nameValuePairs);
				Log.e("Res login: ", "> " + json);
				// An unreachable server yields an empty body, which fails to parse here and ends
				// in the connection message below.
				JSONObject jObj = new JSONObject(json);
				// The flag is read as text and compared ignoring case, so both a JSON boolean true
				// and the string "true" count as success.
				if (jObj.getString("success").equalsIgnoreCase("true")) {
					JSONObject data = jObj.getJSONObject("data");
					// user_session is the key MainActivity.session() reads to decide whether calls
					// are made as a logged-in customer.
					settings.edit().putString("user_session", data.getString("session"))
							.putString("user_id", data.getString("customer_id"))
							.putString("user_name", data.getString("firstname") + " " + data.getString("lastname"))
							.putString("user_email", email)
							.putString("user_pass", password).commit();
					responseString = "success";
				} else {
					// A refused login shows the server's own error text unchanged.
					responseString = jObj.getString("error");
				}
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
				responseString = "We are unable to connect our server, Please check your internet connection";
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// This is a reference comparison; it matches only the literal "success" returned
			// above, so any other string, including server error text, goes to the dialog.
			if (result != "success") {
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(LoginActivity.this);
				errorDialog.setMessage(result);
				errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				errorDialog.show();
			} else {
				Toast.makeText(getApplicationContext(), "Login Successfully", Toast.LENGTH_LONG).show();
				// finish() removes the login screen so Back from the shop does not return to it.
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				finish();
			}
		}
	}
}
