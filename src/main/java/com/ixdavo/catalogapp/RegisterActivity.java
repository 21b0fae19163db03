/*
 * Collects a new customer's details from fifteen text fields, checks a few required fields when
 * the button is pressed, then sends them to the shop's register REST route on a background
 * AsyncTask. The click handler copies every field into activity-level String fields, and
 * registerTask later reads them on its worker thread, so the values sent are the ones captured at
 * the last click. The task shows a progress dialog held in the shared dialog field. It turns the
 * JSON reply into either "success" or a newline-joined error text, and onPostExecute either shows
 * that text or opens LoginActivity and closes this screen.
 */
package com.ixdavo.catalogapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Toast;

import com.ixdavo.catalogapp.util.ServiceHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends ActionBarActivity {

	Button btnRegister;
	EditText tfn,tln,te,tp,tph,tsh,top,talno,tfax,ta1,ta2,ttan,tpan,tcity,tpin;
	public SharedPreferences settings;
	ProgressDialog dialog;
	/**
	 * Plain-text copies of the form values. The click handler writes them on the UI thread and
	 * registerTask.doInBackground reads them, so they hold whatever was entered at the most recent
	 * click.
	 */
	String firstName,lastName,email,password,phone,shopName,officePhone,alno,fax,address1,address2,tan,pan,city,pin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		settings = getSharedPreferences("pt_mobiles", MODE_PRIVATE);
		
		tfn = (EditText) findViewById(R.id.editTextFirstName);
		tln = (EditText) findViewById(R.id.editTextLastName);
		te = (EditText) findViewById(R.id.editTextEmail);
		tp = (EditText) findViewById(R.id.editTextPassword);
		tph = (EditText) findViewById(R.id.editTextMobile);
		tsh = (EditText) findViewById(R.id.editTextShopName);
		top = (EditText) findViewById(R.id.editTextOfficePh);
		talno = (EditText) findViewById(R.id.editTextAlternatePh);
		tfax = (EditText) findViewById(R.id.editTextFax);
		ta1 = (EditText) findViewById(R.id.editTextAdd1);
		ta2 = (EditText) findViewById(R.id.editTextAdd2);
		ttan = (EditText) findViewById(R.id.editTextTan);
		tpan = (EditText) findViewById(R.id.editTextPAN);
		tcity = (EditText) findViewById(R.id.editTextCity);
		tpin = (EditText) findViewById(R.id.editTextPin);
				
		btnRegister = (Button)findViewById(R.id.buttonRegister);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				firstName = tfn.getText().toString();
				lastName = tln.getText().toString();
				email = te.getText().toString();
				password = tp.getText().toString();
				phone = tph.getText().toString();
				shopName = tsh.getText().toString();
				officePhone = top.getText().toString();
				alno = talno.getText().toString();
				fax = tfax.getText().toString();
				address1 = ta1.getText().toString();
				address2 = ta2.getText().toString();
				tan = ttan.getText().toString();
				pan = tpan.getText().toString();
				city = tcity.getText().toString();
				pin = tpin.getText().toString();
				
				// Only first name, last name, email, password, first address line, city and pin
				// are required. Phone, shop name, office phone, alternate number, fax, second
				// address line, TAN and PAN may be empty and are then sent as empty strings.
				if(TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName) || TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || TextUtils.isEmpty(address1) || TextUtils.isEmpty(city) || TextUtils.isEmpty(pin) ){
					Toast.makeText(RegisterActivity.this, "Please provide all fields", Toast.LENGTH_LONG).show();
				}else{
					// The length check runs only after the empty check: "Al" (2 characters) is
					// rejected and focus moves to the first-name field, while "Ann" (3) passes.
					if(firstName.length() < 3){
						Toast.makeText(RegisterActivity.this, "First name should be more than 3 character", Toast.LENGTH_LONG).show();
						tfn.requestFocus();
					}else{
						// Same pattern for the password: five characters are rejected and six or
						// more start the task.
						if(password.length() < 6){
							Toast.makeText(RegisterActivity.this, "Password should be more than 6 character", Toast.LENGTH_LONG).show();
							tp.requestFocus();
						}else{
							// Each valid click starts a new task instance, and doInBackground
							// never reads the boolean argument.
							new registerTask().execute(true);
						}
					
				}
				
			    }
				
			}
		});
	}

	public final static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
	
	/**
	 * Runs the registration request off the UI thread. It returns "success", a joined error text,
	 * or null when the reply cannot be read as the expected JSON.
	 */
	class registerTask extends AsyncTask<Boolean, Void, String>{
		@Override
		protected void onPreExecute() {
			// Stored in the activity's dialog field so onPostExecute can dismiss it; the true
			// argument makes the progress indeterminate.
			dialog = ProgressDialog.show(RegisterActivity.this, "", "Creating your account. Please wait...", true);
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
				// The capacity of 2 is only a sizing hint; the list grows to hold all 22 pairs
				// added below.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("address_1", address1));
				nameValuePairs.add(new BasicNameValuePair("address_2", address2));
				nameValuePairs.add(new BasicNameValuePair("city", city));
				// These entries are fixed values sent with every registration rather than taken
				// from the form.
				nameValuePairs.add(new BasicNameValuePair("company_id", ""));
				nameValuePairs.add(new BasicNameValuePair("company", ""));
				nameValuePairs.add(new BasicNameValuePair("country_id", "99"));
				nameValuePairs.add(new BasicNameValuePair("email", email));
				nameValuePairs.add(new BasicNameValuePair("fax", fax));
				nameValuePairs.add(new BasicNameValuePair("firstname", firstName));
				nameValuePairs.add(new BasicNameValuePair("lastname", lastName));
				nameValuePairs.add(new BasicNameValuePair("postcode", pin));
				nameValuePairs.add(new BasicNameValuePair("tax_id", "1"));
				nameValuePairs.add(new BasicNameValuePair("telephone", phone));
				nameValuePairs.add(new BasicNameValuePair("zone_id", "1489"));
				nameValuePairs.add(new BasicNameValuePair("password", password));
				// The same password is sent as both password and confirm, because the form has no
				// confirmation field.
				nameValuePairs.add(new BasicNameValuePair("confirm",password));
				nameValuePairs.add(new BasicNameValuePair("agree", "1"));
				nameValuePairs.add(new BasicNameValuePair("ano", alno));
				nameValuePairs.add(new BasicNameValuePair("oph", officePhone));
				nameValuePairs.add(new BasicNameValuePair("pan", pan));
				nameValuePairs.add(new BasicNameValuePair("tan", tan));
				nameValuePairs.add(new BasicNameValuePair("shop", shopName));
				
				String json = jsonParser.makeServiceCall("https://www.shop.example/index.php?route=rest/register/register", 2,nameValuePairs);
				Log.e("Response: ", "> " + json);
				JSONObject jObj = new JSONObject(json); 
				// getString turns a JSON boolean true into "true", so both a boolean and the
				// string "true" match. A missing success key throws JSONException and leaves
				// responseString null.
				if(jObj.getString("success").equalsIgnoreCase("true")){
					responseString = "success";
				}else{
					JSONObject error = jObj.getJSONObject("error");
					 
	                // Each value under error is appended on its own line after the "Errors"
	                // heading, in iterator order. For {"a":"x","b":"y"} the result is
	                // "Errors\nx\ny\n".
	                Iterator<?> keys = error.keys();
	                String msg = "Errors\n";
	                while( keys.hasNext() ){
	                    String key = (String)keys.next();
	                    String v = error.getString(key); 
	                    msg = msg+v+"\n";
	                }
	                
					responseString = msg;
				}
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			}
			return responseString;	
		}
		
		@Override
		protected void onCancelled() {
		}
		
	   @Override
		   protected void onPostExecute(String result) { 
			   
			   // Only the "success" literal returned by doInBackground selects the else branch.
			   // Any other result, including null after a parse failure, becomes the dialog
			   // message.
			   if(result != "success"){
				   AlertDialog.Builder errorDialog = new AlertDialog.Builder(RegisterActivity.this);
				   errorDialog.setMessage(result);
				   
				   errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				           @Override
				           public void onClick(DialogInterface dialog, int which) {
				               dialog.dismiss();
				           }
				   });
				   errorDialog.show();
			   }else{
				   Toast.makeText(getApplicationContext(), "Register Successfully. Login Now", Toast.LENGTH_LONG).show(); 
				   Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
				   // CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity lower in the task
				   // and removes the activities above it, instead of stacking a new copy.
				   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				   startActivity(intent);
				   finish();
			   }
			   // Dismissed last on both paths, which on success is after finish() has been called.
			   dialog.dismiss();
		   }
	}
}
