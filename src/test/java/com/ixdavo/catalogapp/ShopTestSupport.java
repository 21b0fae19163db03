package com.ixdavo.catalogapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ixdavo.catalogapp.util.ServiceHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app's AsyncTasks on a pool the tests can watch, and talks to the shop server stand-in
 * (started by stubs/with-shop.sh) for the customers the tests need.
 */
public final class ShopTestSupport {

    private static final ThreadPoolExecutor TASKS =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private ShopTestSupport() {
    }

    /** Call in @Before: the app's AsyncTasks run on the watched pool. */
    public static void useWatchedTasks() {
        ShadowPausedAsyncTask.overrideExecutor(TASKS);
    }

    /** Runs the main looper and the background tasks until neither has work left. */
    public static void settle() {
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 3) {
            assertTrue("the app's tasks did not settle", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (TASKS.getTaskCount() == TASKS.getCompletedTaskCount()) {
                quiet++;
            } else {
                quiet = 0;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pt_mobiles", Context.MODE_PRIVATE);
    }

    public static String newEmail(String name) {
        return name + System.nanoTime() + "@example.com";
    }

    /** Creates a customer on the server, as the register form does. */
    public static void register(String email, String password, String firstName) throws Exception {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        String[][] fields = {{"firstname", firstName}, {"lastname", "Tester"}, {"email", email},
                {"telephone", "5550101010"}, {"password", password}, {"confirm", password}, {"agree", "1"},
                {"address_1", "1 First Street"}, {"address_2", "Block A"}, {"city", "Pune"}, {"postcode", "411001"},
                {"country_id", "99"}, {"zone_id", "1489"}, {"shop", "Shop " + firstName}, {"tan", "TAN1"},
                {"pan", "PAN1"}, {"ano", "5550102020"}, {"oph", "5550103030"}};
        for (String[] field : fields) {
            form.add(new BasicNameValuePair(field[0], field[1]));
        }
        String json = new ServiceHandler().makeServiceCall(
                "http://www.shop.example/index.php?route=rest/register/register", 2, form);
        assertTrue(json, new JSONObject(json).getBoolean("success"));
    }

    /** Logs in on the server and stores the session as the login screen does. */
    public static String logIn(String email, String password) throws Exception {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("email", email));
        form.add(new BasicNameValuePair("password", password));
        form.add(new BasicNameValuePair("source", "Android"));
        JSONObject data = new JSONObject(new ServiceHandler().makeServiceCall(
                "http://www.shop.example/index.php?route=rest/login/login", 2, form)).getJSONObject("data");
        prefs().edit().putString("user_session", data.getString("session"))
                .putString("user_id", data.getString("customer_id"))
                .putString("user_name", data.getString("firstname") + " " + data.getString("lastname"))
                .putString("user_email", email).putString("user_pass", password).commit();
        return data.getString("session");
    }

    /** A registered customer, logged in. */
    public static String newCustomer(String firstName) throws Exception {
        String email = newEmail(firstName.toLowerCase());
        register(email, "secret1", firstName);
        logIn(email, "secret1");
        return email;
    }

    /** Takes the server down for one host name, or brings it back. */
    public static void setOffline(String host, boolean offline) {
        new ServiceHandler().makeServiceCall("http://" + host + "/stub/offline?host=" + host + "&on=" + (offline ? 1 : 0), 1, null);
    }

    /** The message of the newest dialog that is not a progress dialog. */
    public static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || dialog instanceof android.app.ProgressDialog) {
            return null;
        }
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
