/*
 * Shows the terms page in a WebView, first from the copy cached in the "pt_mobiles" preferences
 * under "page_terms" and then from a fresh copy fetched in the background. onCreate renders the
 * cached text at once and starts getPage. getPage shows a progress dialog and requests the
 * information page with the stored session. When it finishes, it caches the new description and
 * reloads the WebView. The activity fields page_content, dialog, settings and webview are shared
 * with the task, so settings and webview must be assigned before the task is executed.
 */
package com.ixdavo.catalogapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.ixdavo.catalogapp.util.ServiceHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsActivity  extends ActionBarActivity {
	
	String page_content;
	ProgressDialog dialog;
	WebView webview;
	ImageButton imgBtn ;
	public SharedPreferences settings ;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        settings = getSharedPreferences("pt_mobiles", Context.MODE_PRIVATE);
        
        addListenerOnBack();
        webview = (WebView)findViewById(R.id.webView1);
        // On a first launch nothing is cached, so the empty default renders a blank page until the
        // fetch completes.
        page_content = settings.getString("page_terms", "");
        // Cached text goes through Html.fromHtml(...).toString() exactly as onPostExecute treats
        // fresh content, so both paths render the same way.
        webview.loadData(Html.fromHtml(page_content).toString(), "text/html", "UTF-8");
        // The Boolean argument is never read by doInBackground.
        new getPage().execute(true);
    }
	
	/**
	 * Gives the header's left button the same behaviour as the hardware back key.
	 */
	public void addListenerOnBack()
	{

			imgBtn = (ImageButton) findViewById(R.id.leftButton);
			   imgBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
						
					}
				  });
	}
	
	
	@Override
    public void onBackPressed() {
        
			super.onBackPressed();
	}
	
	
	class getPage extends AsyncTask<Boolean, Void, String>{

		@Override
        protected void onPreExecute(){
			dialog = ProgressDialog.show(TermsActivity.this, "", 
		            "Loading. Please wait...", true);
            super.onPreExecute();

        }
              
    @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
            }
             
            @Override
            protected String doInBackground(Boolean... args) {
            	
            	
            	ServiceHandler jsonParser = new ServiceHandler();
            	
            	// Stays null when no session is stored, because an empty stored value counts as
            	// none.
            	String user_session = null;
            	try {
		         
    		    	if (settings.getString("user_session", "").equalsIgnoreCase("") == false)
		            user_session = settings.getString("user_session", "");
            											
					String page_id = "5";
					
    				String call_url = "https://www.shop.example/index.php?route=feed/rest_api/information&id="+page_id;
    				
                    String json = jsonParser.makeServiceCallWithSession(call_url, 1, null, user_session);
                    Log.e("Response get orders: ", "> " + json);
                    JSONObject jObj = new JSONObject(json);
                    
                    // checking for success node in json 
                    if (jObj.getString("success").equalsIgnoreCase("true")) {
                    	JSONObject data_object = jObj.getJSONObject("data");
                    	if(data_object !=null)
                    	{
	                 		// A response with no "description" key throws JSONException and falls
	                 		// through to the catch block's fallback text.
	                 		page_content = data_object.getString("description");
                    	}
                    	
                    }
                    else
                    {
                    	page_content = "Terms & Conditions";
                    	// The error value is read but not kept. If the "error" key is absent, the
                    	// JSONException sends control to the catch block, which sets the same
                    	// fallback text.
                    	jObj.getString("error");
                    }

                } catch (JSONException e) {
                	// Malformed JSON and missing "success", "data" or "description" keys all end
                	// here, so page_content is always a string when the task returns.
                	page_content = "Terms & conditions";
                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                }
                // Returns the shared field, so onPostExecute receives the same value that
                // page_content now holds.
                return page_content;
            }
             
			@Override
            protected void onPostExecute(String result) {
            	 
                super.onPostExecute(result);

                // Dismisses the dialog created in onPreExecute before the page is touched, so a
                // failure below still clears the spinner.
                dialog.dismiss();
                try {
                		 
					if (!result.equalsIgnoreCase("Terms & conditions")) // a fallback title does not replace the cached page
						settings.edit().putString("page_terms", result).commit();
					
						 
                    // Any exception while caching or loading is only printed, and the previously
                    // rendered cached page stays on screen.
                    webview.loadData(Html.fromHtml(result).toString(), "text/html", "UTF-8");
                    super.onPostExecute(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
         
            }
             
            @Override
            protected void onCancelled() {
                 
            }


	}
}
