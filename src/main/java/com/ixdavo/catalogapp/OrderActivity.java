/*
 * Shows the customer's order list. Rows cached in preferences appear at once, then a background
 * load replaces them from the store's order route and caches them again. Three AsyncTasks chain
 * through the strings their doInBackground returns. getMyOrders loads the orders. UpdateSession
 * logs in again with the stored email and password when the server says the user is not logged in.
 * getSession asks for a current token when that login says the user is already logged in. Both
 * recovery tasks end by starting getMyOrders again. All of them share the "pt_mobiles"
 * preferences, whose "user_session" value goes with every request, and fatal failures wipe those
 * preferences and leave for another screen.
 */
package com.ixdavo.catalogapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixdavo.catalogapp.adapter.OrderAdapter;
import com.ixdavo.catalogapp.util.ServiceHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends ActionBarActivity {
	/**
	 * The "pt_mobiles" preferences hold the session id, the saved email and password, and the JSON
	 * cache of orders; the tasks read them from the background and clear them on unrecoverable
	 * failures.
	 */
	public SharedPreferences settings;
	ImageButton imgBtn;
	/**
	 * Each row maps short keys such as "OID", "OStatus" and "OTotalAmt" to strings. The list is
	 * filled from the cache in onCreate, rebuilt by getMyOrders, and set to null when the server
	 * reports no login or no orders.
	 */
	public ArrayList<HashMap<String, String>> orders  ;
	public ListView listview ;
	/**
	 * The row and position of the last tapped order are set in the click listener just before the
	 * details screen opens.
	 */
	HashMap<String, String> selected_order ;
	int selected_index;
	OrderAdapter adapter;
	/**
	 * Each dialog is created in onPreExecute of getMyOrders or UpdateSession and dismissed in that
	 * task's onPostExecute, so each task must show its dialog before it can dismiss it.
	 */
	ProgressDialog dialogGetOrder , dialogUpdateSession ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		settings = getSharedPreferences("pt_mobiles", Context.MODE_PRIVATE);
		
		addListenerOnBack();
		
		orders = new ArrayList<HashMap<String,String>>();
		
		// restore the orders cached by the last successful load
		Gson gson = new Gson();
		// The anonymous TypeToken subclass keeps the full generic type, ArrayList of HashMap of
		// String to String, which a plain class literal would lose to erasure.
		Type type = new TypeToken<ArrayList<HashMap<String,String>>>(){}.getType();
		// Reads the JSON that getMyOrders writes after a successful load; when nothing was cached,
		// the default is parsed, and Gson yields null rather than an empty list.
		String jsonCats = settings.getString("orders", "");
		Log.d("TAG", "jsonCats = "+jsonCats);
		orders = gson.fromJson(jsonCats, type);
		
		listview = (ListView) findViewById(R.id.listOrders);
		
		// The adapter is built over the cached rows so they show before the network load finishes;
		// getMyOrders attaches a new adapter when it succeeds.
		adapter = new OrderAdapter(getApplicationContext(), orders);
		
	    
	    listview.setAdapter(adapter);
		
	    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view,  int position, long id) {
		    					    	
				// position indexes the same orders list the adapter was given, so "OID" here is
				// the id of the tapped row.
				selected_order = orders.get(position);

		    	String order_id = selected_order.get("OID");
		    	Log.e("Order Id OrderAct",order_id);
		    	selected_index = position;
						
				// Opens the details of the selected order.
				Intent intent = new Intent(OrderActivity.this, OrderDetailsActivity.class);
				intent.putExtra("order_id", order_id);
				startActivity(intent);
				
					
		    }
		});
	    // Starts the refresh right after the cached rows are bound; no task's doInBackground reads
	    // its Boolean argument.
	    new getMyOrders().execute(true);
	    

	}

	/**
	 * Makes the layout's left button behave like the system back key.
	 */
	public void addListenerOnBack() {
		imgBtn = (ImageButton) findViewById(R.id.leftButton);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Sends the stored session id to the session route and stores the token that comes back, then
	 * reloads orders. Only UpdateSession starts this task, when the login reply says the user is
	 * already logged in.
	 */
	class getSession extends   AsyncTask<Boolean, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

		}

		@Override
		protected String doInBackground(Boolean... params) {

			ServiceHandler jsonParser = new ServiceHandler();
			String responseString = null;
			JSONObject jObj = null;
			String sessionid = null;
			try {
				
				// When no session is stored, sessionid is passed as null.
				if (!settings.getString("user_session", "").equalsIgnoreCase(""))
	        	{
	        		
	        		sessionid  = settings.getString("user_session", "");
	        		
	        	
	        	}
				String url = "https://www.store-host.example/index.php?route=feed/rest_api/session";
			 
				String json = jsonParser.makeServiceCallWithSession(url, 1, null,sessionid);

				jObj = new JSONObject(json);

				// Any reply whose success is not "true", and any reply that fails to parse,
				// becomes the marker "error", which onPostExecute treats as fatal.
				if (jObj.getString("success").equalsIgnoreCase("true")) {
					JSONObject data = jObj.getJSONObject("data");

					if (data != null) {

						String session = data.getString("session");
						responseString = session;

					}
					else{
						responseString = "error";
					
					}

				} 
				else {
					responseString = "error";

				}

			} catch (JSONException e) {
				responseString = "error";
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			}
			return responseString;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// With a valid token, "user_session" is replaced before getMyOrders is created, so the
			// next request sends the new value.
			if (result!= null && !result.equalsIgnoreCase("error")) {
				// response get successfully
				
				try
				{
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("user_session",  result ).commit();
					new getMyOrders().execute(true);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					
					settings.edit().clear().apply();

					Toast.makeText(getApplicationContext(), result,
							Toast.LENGTH_LONG).show();
					
					Intent intent = new Intent(OrderActivity.this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					OrderActivity.this.finish();
				}
				
				
				
				
				
			}
			else{
				// Every preference is cleared, including the order cache and the saved login. The
				// toast shows the raw result, and HomeActivity is brought forward while this
				// screen finishes.
				settings.edit().clear().apply();

				Toast.makeText(getApplicationContext(), result,
						Toast.LENGTH_LONG).show();
				
				Intent intent = new Intent(OrderActivity.this, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				OrderActivity.this.finish();
			}

		}

		protected void onCancelled() {
		}

	}
	/**
	 * Logs in again with the email and password kept in preferences and saves the returned
	 * session. Its result string picks the next step: "success" reloads orders, "get session" runs
	 * getSession, and the expiry message clears preferences and opens the login screen.
	 */
	class UpdateSession extends
	AsyncTask<Boolean, Void, String> {

	

@Override
protected void onPreExecute() {
     dialogUpdateSession = ProgressDialog.show(OrderActivity.this,"","Loading. Please wait...",true);	 
 super.onPreExecute();
}

protected void onProgressUpdate(Void... values) {
	   super.onProgressUpdate(values);
		 
}
    	 @Override
    	 protected String doInBackground(Boolean... params) {

    	       ServiceHandler jsonParser = new ServiceHandler();
    	      
    	       String responseString  = null;
    	       List<NameValuePair> nameValuePairs;
    		      	      
    	       try{
    	    	    nameValuePairs = new ArrayList<NameValuePair>(2);
    	        	
    	        	// Without both a saved email and a saved password there is nothing to log in
    	        	// with, so it reports expiry without contacting the server.
    	        	if (settings.getString("user_email", "").equalsIgnoreCase("") || settings.getString("user_pass", "").equalsIgnoreCase(""))
    	        	{
    	        		responseString = "Session Expired, Please Login again";
    	        	}
    	        	else{
    	        		String email = settings.getString("user_email", "");
    		        	String pass = settings.getString("user_pass", "");
    		        	// Adding user  to post parameters
    		        	nameValuePairs.add(new BasicNameValuePair("email", email  ));
    		        	nameValuePairs.add(new BasicNameValuePair("password", pass ));
    		        	nameValuePairs.add(new BasicNameValuePair("source", "Android" ));
    	        	
    		    	 	// Posts the email, the password and a fixed "source" of "Android" to the
    		    	 	// login route.
    		    	 	String json = jsonParser.makeServiceCall("https://www.store-host.example/index.php?route=rest/login/login", 2, nameValuePairs);
    	
    		    	    JSONObject jObj = new JSONObject(json);
    	
    		    	 	if(jObj.getString("success").equalsIgnoreCase("true")  ){
    	
    		    	 		JSONObject data = jObj.getJSONObject("data");
    	    		    	  
    	    		    	  // The session is saved only when customer_id is non-empty; otherwise
    	    		    	  // the result is still "success" and the old session id stays in
    	    		    	  // place for the retry.
    	    		    	  if (!data.getString("customer_id").equalsIgnoreCase(""))
    	    		    	  {
    	    		    		  settings.edit().putString("user_session", data.getString("session")).commit();
    	    		    	  }
    		    	 		responseString = "success";
    	    		    	 	
    	    		      }
    	    		      else if(jObj.getString("success").equalsIgnoreCase("false")  )
    	    		      {
    	    		    	  // Only a string error equal, ignoring case, to "User already is
    	    		    	  // logged" routes to getSession. Every other failure counts as an
    	    		    	  // expired session.
    	    		    	  if(jObj.get("error") instanceof String && jObj.getString("error").equalsIgnoreCase("User already is logged"))
    	    		    		  	responseString = "get session";
    	    		    	else  
    	    		    		responseString = "Session Expired, Please Login again";
    		    	 	       
    	    		      }
    	        	}
    	       }
    	       catch(JSONException e){
    	    	     Log.e("JSON Parser", "Error parsing data " + e.toString());
    	    	     // A reply that cannot be parsed is handled the same as an expired session.
    	    	     responseString = "Session Expired, Please Login again";
    	    	     
    	    	     
    	    	 }
    	       
    	       return responseString ;
           
    	 }

    	 protected void onPostExecute(String result) {
    	     
    		   dialogUpdateSession.dismiss();
    	     
                // This literal must match the one set in doInBackground exactly, apart from case,
                // or expiry falls through to the retry branch.
                if (result!=null && result.equalsIgnoreCase("Session Expired, Please Login again")){
       			    settings.edit().clear().apply();

       			    Toast.makeText(OrderActivity.this, result, Toast.LENGTH_SHORT).show();
       			    
                	Intent registerIntent = new Intent(OrderActivity.this, LoginActivity.class);
                	OrderActivity.this.startActivity(registerIntent);
                }
                else if(result!=null && result.equalsIgnoreCase("get session")){
                	
                	new getSession().execute(true);
                }
                else{
                	// Reached on "success" and also on null, which doInBackground returns when
                	// success is neither "true" nor "false"; both cases retry the order load.
                	new getMyOrders().execute(true);
                }
               
    	
           }
    	 protected void onCancelled (){
    	 }

     }
	 
	
	
	/**
	 * Fetches the orders with the stored session id and reduces the reply to "success", "Sorry no
	 * order found", "update session", "Exception" or the server's own error text, which
	 * onPostExecute maps to a screen change or a retry.
	 */
	class getMyOrders   extends  
	AsyncTask<Boolean, Void, String> {

@Override
protected void onPreExecute() {
    dialogGetOrder = ProgressDialog.show(OrderActivity.this,"","Getting your orders. Please wait...",true);
    
 super.onPreExecute();
}

protected void onProgressUpdate(Void... values) {
	   super.onProgressUpdate(values);
		 
}
    	 @Override
    	 protected String doInBackground(Boolean... params) {

    	       ServiceHandler jsonParser = new ServiceHandler();
    	       String json = null;
    	       String responseString  = null;
    	       String sessionid = null;
    	      
    	       try{
    	    	   
    	   		  
    	   		    if (!settings.getString("user_session", "").equalsIgnoreCase(""))
   	        	   {
   	        		
   	        		sessionid  = settings.getString("user_session", "");
   	        		
   	        	
   	        	   } 
    	   		   String url = "https://www.store-host.example/index.php?route=rest/order/orders";
    	   		     json = jsonParser.makeServiceCallWithSession(url, 1, null, sessionid);
    	   		     
    	        	Log.e("Response get orders: ", "> " + json);

    	            // A reply that is not JSON throws here and ends as "Exception", which logs the
    	            // user out in onPostExecute.
    	            JSONObject jObj = new JSONObject(json);

    	            
    	            if(jObj.getString("success").equalsIgnoreCase("true")  ){
    	            	
    	            	JSONObject data = jObj.getJSONObject("data");
    	            	
    	            	
    	            	Log.e("Response get orders: ", "> 2");
    	            
    	            	if (data!=null)
    	            	{
    	            		
    	            	
	    	            	JSONArray ordersAry = data.getJSONArray("orders");
	    	            	
	    	            	Log.e("Response get orders: ", "> 3");
	    	            	
	    	            	
	    	            	
	    	            	// An empty orders array gives the same result as the server's "No
	    	            	// customer order found" reply.
	    	            	if (ordersAry != null &&  ordersAry.length() > 0)
	    	            	{
	    	            		Log.e("Response get orders: ", "> 4");
	    	            		
	    	            		// The existing list is reused when it has rows. It is replaced
	    	            		// when it is null or empty, which covers the null left by an empty
	    	            		// cache or by an earlier no-login or no-order reply.
	    	            		if (orders != null && orders.size() > 0)
	    	            			orders.clear();
	    	            		else
	    	            		{
	    	            			orders = new ArrayList<HashMap<String,String>>();
	    	            			Log.e("Response get orders: ", "> 5");
	    	            		}
	    	            			
	    	            		for (int i = 0; i < ordersAry.length(); i++)
	    	    				{
	    		    			    JSONObject d =  (JSONObject)ordersAry.get(i);
	    		    			   
	    		    			    HashMap<String, String> map = new HashMap<String, String>();
	    		    			    
	    		    			    // Each order becomes a map under fixed keys, and "OID" is what
	    		    			    // the click listener passes on. getString throws on a missing
	    		    			    // field, so one incomplete order fails the whole load as
	    		    			    // "Exception".
	    		    			    map.put("OID", d.getString("order_id"));
	    		    			    map.put("OStatus",  d.getString("status"));
	    		    			    map.put("ODate",  d.getString("date_added"));
	    		    			    map.put("OProductNUM",  d.getString("products"));
	    		    			    map.put("OTotalAmt",  d.getString("total"));
	    		    			    
	    		    			    map.put("OIDcurrencyCODE",  d.getString("currency_code"));
	    		    			    map.put("OcurrencyVALUE",  d.getString("currency_value"));
	    		    			    
	    		    			   
	    		    			    orders.add(map);
	    	    		    	 
	    	    				}
	    	            		responseString = "success";
	    	            	}
	    	            	else 
	    	            	{
	    	            		Log.e("Response get orders: ", "> 6");
	    	            		responseString = "Sorry no order found";
	    	            	}
	    	            	
    	            	
    	            	}
    	            	
    	            	
    	            
    	            
    	            
    	            }
    	            else if(jObj.getString("success").equalsIgnoreCase("false")  && jObj.getString("error").equalsIgnoreCase("User is not logged in"))
     		      	{
    	            	// The error texts are matched exactly, ignoring case. "User is not logged
    	            	// in" leads to the re-login through UpdateSession.
    	            	orders = null;
     		      		responseString = "update session";
     		      	}
    	            else if(jObj.getString("success").equalsIgnoreCase("false")  && jObj.getString("error").equalsIgnoreCase("No customer order found") )
     		      	{
    	            	orders = null;
    	            	Log.e("Response get orders: ", "> 7");
     		      		responseString = "Sorry no order found";
     		      		
     		      		
     		     
     		      	}        	        
    	            else {
     		       // Any other failure passes the server's error text through; onPostExecute has
     		       // no branch for it, so the screen keeps the rows it already shows.
     		       String error = jObj.getString("error");	
     		      		responseString = error;
    	            	
     		       
     		     
     		      	}
    	       }
    	       catch(JSONException e){
    	    	     Log.e("JSON Parser", "Error parsing data " + e.toString());
    	    	     responseString = "Exception";
    	    	 }
    	       
    	       return responseString ;
           
    	 }

    	 protected void onPostExecute(String result) {
    	       super.onPostExecute(result);
    	       dialogGetOrder.dismiss();
    		   // Runs before the result is checked, so the current adapter redraws from its own
    		   // list whatever the outcome.
    		   adapter.notifyDataSetChanged();
              
             // A null result gets the same handling as "Sorry no order found".
             if (result==null){
            	 	Toast.makeText(getApplicationContext(), "Sorry no order found", Toast.LENGTH_LONG).show();
           	    
           	    Intent intent = new Intent(OrderActivity.this, MainActivity.class);
           	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		 		startActivity(intent);
		 		OrderActivity.this.finish();
            }
             else if(result.equalsIgnoreCase("success")){
            	 // On success, a new adapter is attached over the rebuilt list and the list is
            	 // saved as JSON under "orders", the key onCreate restores from.
            	 if (orders.size() > 0 )
            	 {
                	     adapter = new OrderAdapter(getApplicationContext(), orders);
        	      		listview.setAdapter(adapter); 
        	      		try
        	      		{
        	      			// cache the loaded orders for the next start
        	      			Gson gson = new Gson();
            				String jsonOrders = gson.toJson(orders);    
            				settings.edit().putString("orders", jsonOrders).commit();
        	      		}
        	      		catch(Exception e)
        				{
        					e.printStackTrace();
        					
        					// If caching fails, preferences are wiped and the user is sent to
        					// HomeActivity to log in again.
        					settings.edit().clear().apply();

        					Toast.makeText(getApplicationContext(), "Please login again",
        							Toast.LENGTH_LONG).show();
        					
        					Intent intent = new Intent(OrderActivity.this, HomeActivity.class);
        					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        					startActivity(intent);
        					OrderActivity.this.finish();
        				}
        	      		
            	        
            	 }     
            }
             else if(result.equalsIgnoreCase("Sorry no order found")){
            	    Toast.makeText(getApplicationContext(), "Sorry no order found", Toast.LENGTH_LONG).show();
            	    
            	    // With no orders, this screen finishes and MainActivity comes forward;
            	    // CLEAR_TOP together with SINGLE_TOP reuses an instance already in the stack
            	    // instead of creating another.
            	    Intent intent = new Intent(OrderActivity.this, MainActivity.class);
            	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			 		startActivity(intent);
			 		OrderActivity.this.finish();
			   
            }
             else if(result.equalsIgnoreCase("update session")){
            	  // Starts the re-login; UpdateSession runs getMyOrders again unless the session
            	  // has expired.
            	  new UpdateSession().execute(true);
            }
             else if(result.equalsIgnoreCase("Exception")){
          		// A parse failure is treated as a broken session: all preferences are wiped,
          		// HomeActivity comes forward and this screen finishes.
          		settings.edit().clear().apply();

  		      	Toast.makeText(OrderActivity.this.getApplicationContext(), "Please login again",
  		      						Toast.LENGTH_LONG).show();
  		      			
  		      			Intent intent = new Intent(OrderActivity.this, HomeActivity.class);
  		      			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
  		      			startActivity(intent);
  		      			OrderActivity.this.finish();
            	  
              }
            
    	
           }
    	 protected void onCancelled (){
    	 }

     }
 
}
