/*
 * Loads the current account details from the shop's REST account route into an edit form, posts
 * edited values back, and recovers a lapsed session in between. Ten String fields carry data
 * across threads: getAccountTask fills them in the background and copies them into the EditTexts
 * on the UI thread, while the button click copies the EditTexts back before updateTask posts them.
 * When the server replies "User is not logged in", UpdateSession logs in again with stored
 * credentials and then reruns getAccountTask, going through getSession first when the server says
 * the user is already logged in. All tasks share the "pt_mobiles" preferences and the single
 * dialog field.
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
import android.widget.ImageButton;
import android.widget.Toast;

import com.ixdavo.catalogapp.util.ServiceHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EditAccountActivity extends ActionBarActivity {
    Button buttonEditAccount;
    /**
     * One progress dialog reference is shared by every task that shows one: each onPreExecute
     * replaces it, and each onPostExecute dismisses whichever dialog is current.
     */
    ProgressDialog dialog;
    EditText tfn,tln,te,tph,tsh,top,talno,tfax,ttan,tpan;
    ImageButton imgBtn;
    /**
     * These values are written by getAccountTask.doInBackground and by the click handler, and read
     * by getAccountTask.onPostExecute and updateTask.doInBackground, so the form and the request
     * both go through them.
     */
    String fn,ln,e,ph,sh,op,alno,fax,tan,pan;
    public android.content.SharedPreferences settings;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_account);
        // The tasks read "user_session", "user_email" and "user_pass" from these preferences, and
        // several paths clear all of them to force a new login.
        settings = getSharedPreferences("pt_mobiles", Context.MODE_PRIVATE);
        tfn = (EditText) findViewById(R.id.editTextFirstName);
        tln = (EditText) findViewById(R.id.editTextLastName);
        te = (EditText) findViewById(R.id.editTextEmail);
        tph = (EditText) findViewById(R.id.editTextMobile);
        tsh = (EditText) findViewById(R.id.editTextShopName);
        top = (EditText) findViewById(R.id.editTextOfficePh);
        talno = (EditText) findViewById(R.id.editTextAlternatePh);
        tfax = (EditText) findViewById(R.id.editTextFax);
        ttan = (EditText) findViewById(R.id.editTextTan);
        tpan = (EditText) findViewById(R.id.editTextPAN);
        // The load starts before the button is wired, but the form is filled only when the task
        // reports success, so the fields stay as laid out until then.
        new getAccountTask().execute(true);
        buttonEditAccount = (Button) findViewById(R.id.buttonEditAccount);
        buttonEditAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fn = tfn.getText().toString();
                ln = tln.getText().toString();
                e = te.getText().toString();
                ph = tph.getText().toString();
                sh = tsh.getText().toString();
                op = top.getText().toString();
                alno = talno.getText().toString();
                fax = tfax.getText().toString();
                tan = ttan.getText().toString();
                pan = tpan.getText().toString();
                if (!(TextUtils.isEmpty(fn)) && !(TextUtils.isEmpty(ln)) && !(TextUtils.isEmpty(e))) {
                    new updateTask().execute(true);
                } else {
                    Toast.makeText(EditAccountActivity.this, "Please provide all fields", Toast.LENGTH_LONG).show();
                }

            }
        });

        // The on-screen back image routes through onBackPressed, so it leaves the screen the same
        // way as the hardware back key.
        addListenerOnBack();
    }
    public void addListenerOnBack() {
        imgBtn = (ImageButton) findViewById(R.id.leftButtonAccount);
        imgBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed(){

        super.onBackPressed();

    }
    class updateTask extends AsyncTask <Boolean, Void, String> {
        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(EditAccountActivity.this, "",
                    "updating your account. Please wait...", true);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(Boolean... urls) {
            // Stays null when the reply cannot be parsed, and onPostExecute then shows that null
            // in its error dialog.
            String responseStr = null;
            ServiceHandler jsonParser = new ServiceHandler();
            String json = null;
            try {
                // The 2 is only an initial capacity; the list grows to hold all ten pairs.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("email", e));
                nameValuePairs.add(new BasicNameValuePair("fax", fax));
                nameValuePairs.add(new BasicNameValuePair("firstname", fn));
                nameValuePairs.add(new BasicNameValuePair("lastname", ln));
                nameValuePairs.add(new BasicNameValuePair("telephone", ph));
                nameValuePairs.add(new BasicNameValuePair("ano", alno));
                nameValuePairs.add(new BasicNameValuePair("oph", op));
                nameValuePairs.add(new BasicNameValuePair("pan", pan));
                nameValuePairs.add(new BasicNameValuePair("tan", tan));
                nameValuePairs.add(new BasicNameValuePair("shop", sh));
                String url = "https://www.catalog-shop.example/index.php?route=rest/account/account";
                String session_id=null;
                // A session id is sent only when a non-empty one is stored; otherwise null is
                // passed to the handler.
                if(!settings.getString("user_session","").equalsIgnoreCase("")) {
                    session_id = settings.getString("user_session", "");
                }
                // Request kind 2 is used here with form pairs, while the read in getAccountTask
                // uses 1 with no pairs; ServiceHandler decides what each kind means.
                json = jsonParser.makeServiceCallWithSession(url, 2,nameValuePairs,session_id);
                Log.e("Response: ", "> " + json);
                JSONObject jObj = new JSONObject(json);
                // The success flag is read as a string and compared ignoring case, so "true" and
                // "TRUE" both count.
                if(jObj.getString("success").equalsIgnoreCase("true")){
                    responseStr="success";
                }else{
                    // On failure every value in the error object is appended on its own line after
                    // a header, in the order the key iterator returns them. For example,
                    // {"email":"Taken","telephone":"Too short"} becomes "Errors\nTaken\nToo
                    // short\n".
                    JSONObject jObject = jObj.getJSONObject("error");
                    Iterator<String> keys = jObject.keys();
                    String msg = "Errors\n";
                    while(keys.hasNext()){
                        String key = keys.next();
                        String v=jObject.getString(key);
                        msg+=v+"\n";
                    }
                    responseStr=msg;
                }
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
            return responseStr;
        }

        @Override
        protected void onPostExecute(String result) {
            // Anything other than the "success" literal set above is shown as a message whose OK
            // button only closes the dialog, leaving the edited form in place for another try.
            if(result!="success"){
                android.app.AlertDialog.Builder errorDialog = new android.app.AlertDialog.Builder(EditAccountActivity.this);
                errorDialog.setMessage(result);
                errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                errorDialog.show();
            }else{
                Toast.makeText(getApplicationContext(),"Updated Successfully. Please Login Now", Toast.LENGTH_LONG).show();
                // commit clears every stored preference, including the session and saved
                // credentials, before the login screen opens, so the user must sign in again with
                // the updated details.
                settings.edit().clear().commit();
                Intent intent = new Intent(EditAccountActivity.this, LoginActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the task and drops
                // the activities above it instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
            // The progress dialog is dismissed after the branch, so it closes in both outcomes.
            dialog.dismiss();

        }

        @Override
        protected void onCancelled() {

        }
    }
    class getAccountTask extends AsyncTask <Boolean, Void, String> {
        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(EditAccountActivity.this, "",
                    "Getting your account Info. Please wait...", true);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(Boolean... urls) {
            ServiceHandler jsonParser = new ServiceHandler();
            String json = null;
            String responseStr=null;
            try {
                String session_id=null;
                if(!settings.getString("user_session","").equalsIgnoreCase("")) {
                    session_id = settings.getString("user_session", "");
                }
                String url = "https://www.catalog-shop.example/index.php?route=rest/account/account";
                // Kind 1 with no pairs reads the account; the same session lookup as in updateTask
                // decides whether an id is sent.
                json = jsonParser.makeServiceCallWithSession(url, 1,null,session_id);
                Log.e("Response: ", "> " + json);
                JSONObject jObj = new JSONObject(json);
                if(jObj.getString("success").equalsIgnoreCase("true")){
                    // The five top-level fields use getString, so any missing key throws
                    // JSONException and ends in the catch below instead of leaving blanks.
                    JSONObject jsonResponse = jObj.getJSONObject("data");
                    fn=jsonResponse.getString("firstname");
                    ln=jsonResponse.getString("lastname");
                    e=jsonResponse.getString("email");
                    ph=jsonResponse.getString("telephone");
                    fax=jsonResponse.getString("fax");
                    // custom fields may or may not be nested under "account"
                    JSONObject dataAccount = jsonResponse.getJSONObject("account_custom_field");
                    // Both branches read the same five keys, and a missing key gives an empty
                    // string. For example, {"account":{"1":"X"}} sets sh to "X" and op, alno, tan
                    // and pan to "".
                    if(dataAccount.has("account")){
                        JSONObject dataAccountAccount = dataAccount.getJSONObject("account");
                        sh=dataAccountAccount.has("1")?dataAccountAccount.getString("1"):"";
                        op=dataAccountAccount.has("6")?dataAccountAccount.getString("6"):"";
                        alno=dataAccountAccount.has("5")?dataAccountAccount.getString("5"):"";
                        tan=dataAccountAccount.has("3")?dataAccountAccount.getString("3"):"";
                        pan=dataAccountAccount.has("4")?dataAccountAccount.getString("4"):"";
                    }else{
                        JSONObject dataAccountAccount = dataAccount;
                        sh=dataAccountAccount.has("1")?dataAccountAccount.getString("1"):"";
                        op=dataAccountAccount.has("6")?dataAccountAccount.getString("6"):"";
                        alno=dataAccountAccount.has("5")?dataAccountAccount.getString("5"):"";
                        tan=dataAccountAccount.has("3")?dataAccountAccount.getString("3"):"";
                        pan=dataAccountAccount.has("4")?dataAccountAccount.getString("4"):"";
                    }
                    responseStr="success";
                }else if(jObj.getString("success").equalsIgnoreCase("false")
                        && jObj.getString("error").equalsIgnoreCase("User is not logged in")){
                    responseStr="updatesession";
                }else{
                    responseStr = jObj.getString("error");
                }
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
                return "Session expired please relogin";
            }
            return responseStr;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissing first means the error dialog or the next task's own progress dialog
            // appears on its own, and the dialog field is free for UpdateSession to reuse.
            dialog.dismiss();
            if(result!="success" && result!="updatesession"){
                android.app.AlertDialog.Builder errorDialog = new android.app.AlertDialog.Builder(EditAccountActivity.this);
                errorDialog.setMessage(result);
                errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // Unlike an update failure, confirming a load error clears all preferences
                        // and sends the user to the login screen.
                        settings.edit().clear().apply();
                        Intent intent = new Intent(EditAccountActivity.this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
                errorDialog.show();
            }else if(result=="updatesession"){
                // After UpdateSession, the account load may run again, giving the cycle load, log
                // in again, load with the new session.
                new UpdateSession().execute(true);
            }else{
                // The EditTexts are touched only here on the UI thread, copying the values
                // doInBackground stored in the fields.
                tfn.setText(fn);
                tln.setText(ln);
                te.setText(e);
                tph.setText(ph);
                tsh.setText(sh);
                top.setText(op);
                talno.setText(alno);
                tfax.setText(fax);
                ttan.setText(tan);
                tpan.setText(pan);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
     class UpdateSession  extends AsyncTask<Boolean, Void, String> {
        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(EditAccountActivity.this, "",
                    "Loading. Please wait...", true);
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected String doInBackground(Boolean... urls) {
            String responseStr = null;
            ServiceHandler jsonParser = new ServiceHandler();
            String json = null;
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                String u=null;
                String p=null;
                //check for saved data....
                if(!settings.getString("user_email","").equalsIgnoreCase("") && !settings.getString("user_pass","").equalsIgnoreCase("")){
                    u= settings.getString("user_email","");
                    p= settings.getString("user_pass","");
                }else{return "Session Expired, Please Login again";}
                nameValuePairs.add(new BasicNameValuePair("email", u));
                nameValuePairs.add(new BasicNameValuePair("password", p));
                nameValuePairs.add(new BasicNameValuePair("source", "Android"));
                String url = "https://www.catalog-shop.example/index.php?route=rest/login/login";
                json = jsonParser.makeServiceCall(url, 2,nameValuePairs);
                JSONObject jObj = new JSONObject(json);
                if(jObj.getString("success").equalsIgnoreCase("true")){
                    JSONObject jsonResponse = jObj.getJSONObject("data");
                    String response1 = jsonResponse.getString("customer_id");
                    // The new session is saved only when customer_id is non-empty; responseStr
                    // stays null on this path, and onPostExecute treats null as the signal to
                    // reload the account.
                    if(!response1.equalsIgnoreCase("")){

                        settings.edit().putString("user_session" , jsonResponse.getString("session")).commit();
                    }
                }else if(jObj.getString("success").equalsIgnoreCase("false")){
                    // The instanceof check keeps an object-valued error from being read as a
                    // string; only the "already logged" text leads to fetching the session
                    // separately.
                    if(jObj.get("error") instanceof String&& jObj.getString("error").equalsIgnoreCase("User already is logged")){
                        responseStr = "get session";
                    }else {
                      responseStr="Session Expired, Please Login again";
                    }
                }
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
                responseStr="Session Expired, Please Login again";
            }
            return responseStr;
        }
        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            // On the expired message the login screen is started while this activity stays on the
            // back stack and the preferences are kept.
            if(result!=null && result.equalsIgnoreCase("Session Expired, Please Login again")){
                Toast.makeText(EditAccountActivity.this, result, Toast.LENGTH_SHORT).show();
                Intent loginIntent = new Intent(EditAccountActivity.this, LoginActivity.class);
                startActivity(loginIntent);
            }else if(result!=null && result.equalsIgnoreCase("get session")){
                new getSession().execute(true);
            }else{
                // Both null (a fresh session was saved, or the flag was neither true nor false)
                // and any other text rerun the account load with whatever session is now stored.
                new getAccountTask().execute(true);
            }
        }
        @Override
        protected void onCancelled() {
        }
    }
/**
 * Fetches the server's current session id for the stored session and, if it gets one, saves it and
 * reloads the account. It runs without a progress dialog.
 */
class getSession  extends AsyncTask<Boolean, Void, String> {
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }
    @Override
    protected String doInBackground(Boolean... urls) {
        String responseStr=null;
        ServiceHandler jsonParser = new ServiceHandler();
        String json = null;
        try {
            String sessionid=null;
            if(!settings.getString("user_session","").equalsIgnoreCase("")) {
                sessionid = settings.getString("user_session", "");
            }
            String url = "https://www.catalog-shop.example/index.php?route=feed/rest_api/session";
            // Kind 1 with no pairs reads the session route, sending the stored session id when
            // there is one.
            json = jsonParser.makeServiceCallWithSession(url, 1,null,sessionid);
            JSONObject jObj = new JSONObject(json);
            if(jObj.getString("success").equalsIgnoreCase("true")){
            // getJSONObject throws when "data" is missing, so that case ends in the catch and
            // returns "error".
            JSONObject jsonResponse = jObj.getJSONObject("data");
            if(jsonResponse!=null) {
                String response1 = jsonResponse.getString("session");
                responseStr= response1;
            }else
            {
                responseStr= "error";
            }
            }else
            {
                responseStr= "error";
            }
        } catch (JSONException e) {
            responseStr="error";
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }
        return responseStr;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // Any response other than "error" is taken to be the session id, saved with commit before
        // the account load starts so that the load reads the new value.
        if(response!=null && !response.equalsIgnoreCase("error")) {
            try{
            settings.edit().putString("user_session", response).commit();
            new getAccountTask().execute(true);
            }catch(Exception e){
                e.printStackTrace();
                settings.edit().clear().apply();
                Toast.makeText(getApplicationContext(),response, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(EditAccountActivity.this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        }else{
            // On "error" every preference is cleared and the user is sent to HomeActivity rather
            // than the login screen; the toast shows the raw response text.
            settings.edit().clear().apply();
            Toast.makeText(getApplicationContext(),response, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(EditAccountActivity.this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }


    }

    @Override
    protected void onCancelled() {

    }
}
}
