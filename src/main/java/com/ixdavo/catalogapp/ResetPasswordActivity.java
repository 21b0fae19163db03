/*
 * Lets a logged-in user set a new password, first refreshing the stored server session and then
 * sending the change with that session. onCreate starts UpdateSession at once. It logs in again
 * with the email and password kept in the "pt_mobiles" preferences and stores the session that
 * comes back. When the server reports the user as already logged in, it hands off to getSession,
 * which fetches the current session id instead. The submit button validates the two password
 * fields locally and runs changePassword, which sends the stored user_session. A session failure,
 * or a confirmed password change, clears all preferences and sends the user to a login or home
 * screen.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ixdavo.catalogapp.util.ServiceHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends ActionBarActivity {

	Button btnSubmit;
	EditText txtPassword,txtPasswordConfirm;
	/**
	 * dialog belongs to UpdateSession and dialogSubmit to changePassword, so each task dismisses
	 * only its own progress dialog.
	 */
	ProgressDialog dialog,dialogSubmit;
	public SharedPreferences settings;
	String password,passwordConfirm;
	ImageButton imgBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		
		addListenerOnBack();
		
		settings = getSharedPreferences("pt_mobiles", MODE_PRIVATE);
		txtPassword = (EditText) findViewById(R.id.editTextPassword);
		txtPasswordConfirm = (EditText) findViewById(R.id.editTextPasswordConfirm);
		btnSubmit  = (Button) findViewById(R.id.buttonSubmitChangePassword);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				password = txtPassword.getText().toString();
				passwordConfirm = txtPasswordConfirm.getText().toString();
				
				String error = null;
				// Rules are checked in order: both fields filled, then a length of at least 6,
				// then exact equality. Only the first failing rule's message is shown:
				// "abc12"/"abc12" fails on length, and "abcdef"/"abcdeg" fails on mismatch.
				if(!TextUtils.isEmpty(password) && !TextUtils.isEmpty(passwordConfirm) ){
					if(password.length() < 6){
						error = "Password should be more than 6 character.";
					}else{
						if(!password.equals(passwordConfirm)){
							error = "Please provide both password same.";
						}
					}
				}else{
					error = "Please provide all fields.";
				}
				
				if(error != null){
					AlertDialog.Builder errorDialog = new AlertDialog.Builder(ResetPasswordActivity.this);
				      errorDialog.setMessage(error);
				      errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				           @Override
				           public void onClick(DialogInterface dialog, int which) {
				               dialog.dismiss();
				           }
				       });
				       errorDialog.show();
				}else{
					
					new changePassword().execute(true);
				}
				
				
			}
		});
       // Runs on every creation of the screen, independently of the submit button.
       new UpdateSession().execute(true);

	}

    @Override
    public void onBackPressed() {                   
        super.onBackPressed();
    }
    
    
    /**
     * The layout's leftButton is routed to onBackPressed, so it behaves like the system back key.
     */
    public void addListenerOnBack(){
        imgBtn = (ImageButton) findViewById(R.id.leftButton);
          imgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
 
    }
	
	class changePassword extends AsyncTask<Boolean, Void, String>{
		@Override
		protected void onPreExecute() {
			dialogSubmit = ProgressDialog.show(ResetPasswordActivity.this, "", "Sending. Please wait...", true);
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
				
				// The body is a JSON string, unlike the form pairs used for login and
				// registration.
				JSONObject enq = new JSONObject();
				try {
					enq.put("password", password);
					enq.put("confirm", passwordConfirm);
			
				} catch (Exception e) {
					e.printStackTrace();
				}
			
				String param = enq.toString();
				
				// An empty stored user_session becomes null, so no session value is passed.
				String sessionid = null;
				if(!settings.getString("user_session", "").equalsIgnoreCase("")){
				    sessionid = settings.getString("user_session", "");
				}
				
				String json = jsonParser.makeServiceCallWithSessionWithJSON("https://www.shop.example/index.php?route=rest/account/password", 3,param,sessionid);
				Log.e("Res changepass: ", "> " + json);
				JSONObject jObj = new JSONObject(json);
				// Only a success value of "true" counts. Any other value, a missing key or an
				// unreadable reply all become "error".
				if(jObj.getString("success").equalsIgnoreCase("true")){
					responseString = "success";
				}else{
					responseString = "error";
				}
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
				responseString = "error";
			}
			return responseString;	
		}
		
		@Override
		protected void onCancelled() {
			
		}
		
	   @Override
	   protected void onPostExecute(String result) { 
		   super.onPostExecute(result);
		   
		   dialogSubmit.dismiss();
		   
		   // Every non-success outcome shows the same connection message, whether the server
		   // refused the change or the reply could not be parsed.
		   if(result != "success"){
			   AlertDialog.Builder errorDialog = new AlertDialog.Builder(ResetPasswordActivity.this);
		      errorDialog.setMessage("We are unable to connect our server, Please check your internet connection");
		      errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
		               dialog.dismiss();
		           }
		       });
		       errorDialog.show();
		   }else{
			   
			   // The fields are cleared before the confirmation dialog, so the new password does
			   // not stay on screen.
			   txtPasswordConfirm.setText("");
			   txtPassword.setText("");

			   AlertDialog.Builder errorDialog = new AlertDialog.Builder(ResetPasswordActivity.this);
			      errorDialog.setMessage("Your password changed successfully, Please re login!");
			      errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int which) {
			               dialog.dismiss(); 
			               
							// Runs only after OK is tapped. Clearing every preference drops the
							// stored email, password and session, so LoginActivity starts with
							// nothing saved.
							settings.edit().clear().apply();
				        	
				        	  Intent loginIntent = new Intent(ResetPasswordActivity.this,LoginActivity.class);
				    		  startActivity(loginIntent);
				    		  finish();
			           }
			       });
			       errorDialog.show();
		   }
	   }
	}
	
	
	
/**
 * Asks the session route for the server's current session id; it is used when a fresh login is
 * refused because the user is already logged in. On success the id is stored in user_session;
 * otherwise preferences are cleared and HomeActivity is opened.
 */
class getSession extends AsyncTask<Boolean, Void, String>{
		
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
			
			ServiceHandler jsonParser = new ServiceHandler();
			String responseString = null;
			try {
				
				String sessionid = null;
				if(!settings.getString("user_session", "").equalsIgnoreCase("")){
					sessionid = settings.getString("user_session", "");
				}
				String url = "https://www.shop.example/index.php?route=feed/rest_api/session";
				
				String json = jsonParser.makeServiceCallWithSession(url, 1,null,sessionid);
				JSONObject jObj = new JSONObject(json);
				if(jObj.getString("success").equalsIgnoreCase("true")){
					 
					JSONObject data = jObj.getJSONObject("data");
						// getJSONObject throws rather than returning null when data is missing, so
						// that case reaches the catch and becomes "error".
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
		protected void onCancelled() {
		
		}
		
	   @Override
	   protected void onPostExecute(String result) { 
		   super.onPostExecute(result);
		    if(result != null && !result.equalsIgnoreCase("error")){
		    	try {
					// commit writes synchronously. The catch path sends the user to HomeActivity
					// only if an exception escapes the write.
					settings.edit().putString("user_session", result).commit();
				} catch (Exception e) {
					e.printStackTrace();
					
					settings.edit().clear().apply();
					Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show(); 
					Intent intent = new Intent(ResetPasswordActivity.this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				}
	    	
	    	}else{
	    		// Reached on "error" or null: all preferences are cleared and the toast shows that
	    		// raw result before HomeActivity opens.
	    		settings.edit().clear().apply();
	    		Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show(); 
				Intent intent = new Intent(ResetPasswordActivity.this, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
	    	}
	   }
	}
	
	/**
	 * Logs in again with the stored credentials to get a fresh session. The result is null when
	 * the login succeeds or success is neither "true" nor "false". It is "get session" when the
	 * server says the user is already logged in, and the expiry message otherwise.
	 */
	class UpdateSession extends AsyncTask<Boolean, Void, String>{
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ResetPasswordActivity.this, "", "Loading. Please wait...", true);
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
				// The capacity is only a hint; three pairs are added.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				
				// Both stored credentials must be non-empty; otherwise the session is treated as
				// expired without any network call.
				if(!settings.getString("user_email", "").equalsIgnoreCase("") && !settings.getString("user_pass", "").equalsIgnoreCase("")){
					
					String email = settings.getString("user_email", "");
					String pwd = settings.getString("user_pass", "");
					
					nameValuePairs.add(new BasicNameValuePair("email", email));
					nameValuePairs.add(new BasicNameValuePair("password",pwd));
					nameValuePairs.add(new BasicNameValuePair("source","Android"));
					
					String json = jsonParser.makeServiceCall("https://www.shop.example/index.php?route=rest/login/login", 2,nameValuePairs);
					JSONObject jObj = new JSONObject(json);
					if(jObj.getString("success").equalsIgnoreCase("true")){
						JSONObject data = jObj.getJSONObject("data");
						// The new session is saved only when customer_id is non-empty.
						// responseString stays null either way, so onPostExecute only closes the
						// dialog.
						if(!data.getString("customer_id").equalsIgnoreCase("")){
							settings.edit().putString("user_session", data.getString("session")).commit();
					        
						}
						
					}else if(jObj.getString("success").equalsIgnoreCase("false")){
						// error may be an object or a string. The instanceof guard limits the text
						// comparison to the string case, and any other error value counts as
						// expired.
						if((jObj.get("error") instanceof String) && jObj.getString("error").equalsIgnoreCase("User already is logged")){
							responseString = "get session";
						}else{
							responseString = "Session Expired, Please Login again";
						}
					}
				}else{
					responseString = "Session Expired, Please Login again";
				}
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
				responseString = "Session Expired, Please Login again";
			}
			return responseString;	
		}
		
		@Override
		protected void onCancelled() {
		}
		
	   @Override
		   protected void onPostExecute(String result) { 
		   dialog.dismiss();
		   // The expiry path clears preferences and opens LoginActivity without calling finish, so
		   // this screen stays beneath it on the back stack.
		   if(result != null && result.equalsIgnoreCase("Session Expired, Please Login again")){
				  
	        	settings.edit().clear().apply();
	        	Toast.makeText(ResetPasswordActivity.this,result, Toast.LENGTH_SHORT).show();
	        	  Intent loginIntent = new Intent(ResetPasswordActivity.this,LoginActivity.class);
	    		  startActivity(loginIntent);
				  
			  }else if(result != null && result.equalsIgnoreCase("get session")){
				  // Hands off to getSession, which shows no progress dialog of its own.
				  new getSession().execute(true);
			  }
		   }
		   
	}

	
}
