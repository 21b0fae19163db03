/*
 * Shows the privacy policy in a WebView. The copy cached in settings under "page_privacy" is
 * displayed at once, then getPage fetches the page from the shop's API. A successful result is
 * cached and shown; any failure yields the fixed text "Privacy Policy", which is shown but not
 * cached.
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

public class PrivacyActivity extends ActionBarActivity {

	ImageButton imgBtn;
	public SharedPreferences settings;
	WebView webview;
	String page_content;
	ProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
    	settings = getSharedPreferences("pt_mobiles", Context.MODE_PRIVATE);

		addListenerOnBack();
		webview = (WebView) findViewById(R.id.webView1);
    	// With no cached copy, an empty page is shown until the request finishes.
    	page_content=settings.getString("page_privacy", "");
		// Html.fromHtml(...).toString() reduces the text to plain text, dropping tags and decoding
		// entities, before it is loaded as HTML.
		webview.loadData(Html.fromHtml(page_content).toString(), "text/html",
				"UTF-8");

		new getPage().execute(true);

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
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	class getPage extends AsyncTask<Boolean, Void, String> {
		@Override
		protected void onPreExecute() {
		    dialog = ProgressDialog.show(PrivacyActivity.this, "", 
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
			String sessionid = null;
			try {
				if(!settings.getString("user_session", "").equalsIgnoreCase(""))
				sessionid = settings.getString("user_session", "");
				
				// The page id is fixed, and the session id is sent only when one is stored.
				String page_id="3";
				String url = "https://www.shop.example/index.php?route=feed/rest_api/information&id="+page_id;
				String json = jsonParser.makeServiceCallWithSession(url, 1,null,sessionid);
				Log.e("Response get orders: ", "> " + json);
				JSONObject jObj = new JSONObject(json);
				if (jObj.getString("success").equalsIgnoreCase("true")) {
					JSONObject data = jObj.getJSONObject("data");
					if (data != null) {
						page_content = data.getString("description");
					}
				} else {
					page_content = "Privacy Policy";
					// This call matters only when "error" is missing: it then throws, and the
					// catch sets the same fallback text.
					jObj.getString("error");
				}

			} catch (JSONException e) {
				page_content = "Privacy Policy";
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			}
			// Returns the activity's page_content field, which this method overwrites on every
			// path except a successful reply without "data" content.
			return page_content;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			try {
				if (!result.equalsIgnoreCase("Privacy Policy")) // a fallback title does not replace the cached page
					settings.edit().putString("page_privacy", result).commit();
				webview.loadData(Html.fromHtml(result).toString(), "text/html",
						"UTF-8");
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
