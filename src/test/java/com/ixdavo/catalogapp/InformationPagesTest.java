/*
 * Tests the four information screens, each of which shows an HTML page from the server in a
 * WebView and caches it in prefs. SCREENS, PAGE_IDS, PREF_KEYS, HOSTS and FALLBACKS are parallel
 * arrays indexed by page, so adding a page means extending all five. The first test fetches each
 * page itself and compares it with what the screen shows and stores. The second seeds a cached
 * copy and takes that page's host offline, expecting the cache first and then the fallback title.
 */
package com.ixdavo.catalogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Html;
import android.webkit.WebView;

import com.ixdavo.catalogapp.util.ServiceHandler;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InformationPagesTest {

    private static final Class<?>[] SCREENS = {AboutActivity.class, PrivacyActivity.class, TermsActivity.class,
            BankDetailsActivity.class};
    private static final String[] PAGE_IDS = {"4", "3", "5", "7"};
    private static final String[] PREF_KEYS = {"page_aboutus", "page_privacy", "page_terms", "page_bank"};
    /**
     * The host each screen requests from, which is the one taken offline. The screens do not all
     * use the same host.
     */
    private static final String[] HOSTS = {"www.catalogstore.example", "www.shop.example", "www.shop.example",
            "www.catalogstore.example"};
    private static final String[] FALLBACKS = {"About Us", "Privacy Policy", "Terms & conditions", "Bank Details"};

    @Before
    public void setUp() {
        ShopTestSupport.useWatchedTasks();
    }

    @SuppressWarnings("unchecked")
    private static Activity open(int page) {
        // The cast is unchecked, but every entry of SCREENS is an Activity subclass.
        return Robolectric.buildActivity((Class<Activity>) SCREENS[page]).setup().get();
    }

    private static String shown(Activity screen) {
        // Returns the data of the WebView's last load, so a later load replaces what an earlier
        // one showed.
        return shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadData().data;
    }

    @Test
    public void eachPageShowsAndCachesItsHtmlFromTheServerAndBackClosesIt() throws Exception {
        for (int page = 0; page < SCREENS.length; page++) {
            String html = new JSONObject(new ServiceHandler().makeServiceCall(
                    "https://www.shop.example/index.php?route=feed/rest_api/information&id=" + PAGE_IDS[page], 1, null))
                    .getJSONObject("data").getString("description");
            Activity screen = open(page);
            ShopTestSupport.settle();

            // The screen shows the page with its markup stripped, so the expected value is the
            // string form of Html.fromHtml. The cache keeps the raw HTML.
            assertEquals(SCREENS[page].getSimpleName(), Html.fromHtml(html).toString(), shown(screen));
            assertEquals(SCREENS[page].getSimpleName(), html, ShopTestSupport.prefs().getString(PREF_KEYS[page], ""));
            screen.findViewById(R.id.leftButton).performClick();
            assertTrue(SCREENS[page].getSimpleName(), screen.isFinishing());
        }
        assertTrue(ShopTestSupport.prefs().getString("page_aboutus", "").contains("sold clothing and accessories"));
        assertTrue(ShopTestSupport.prefs().getString("page_bank", "").contains("001234567890"));
    }

    @Test
    public void withTheServerDownTheCachedPageShowsThenTheFallbackTitle() {
        for (int page = 0; page < SCREENS.length; page++) {
            String cached = "<p>Cached copy of " + PREF_KEYS[page] + "</p>";
            ShopTestSupport.prefs().edit().putString(PREF_KEYS[page], cached).commit();
            CountDownLatch gate = ShopTestSupport.holdTasks(); // the cached page is read before the request
            ShopTestSupport.setOffline(HOSTS[page], true);
            try {
                Activity screen = open(page);
                // Before the held request runs, the screen shows the cached copy without its
                // paragraph tags; trim drops the surrounding whitespace.
                assertEquals(SCREENS[page].getSimpleName(), "Cached copy of " + PREF_KEYS[page], shown(screen).trim());
                gate.countDown();
                ShopTestSupport.settle();
                // Once the offline request fails, the fallback title replaces the cached copy.
                assertEquals(SCREENS[page].getSimpleName(), FALLBACKS[page], shown(screen));
            } finally {
                // Counted down again in case an assertion failed before the first countDown, so
                // held tasks are released. A countDown on a latch already at zero does nothing.
                gate.countDown();
                ShopTestSupport.setOffline(HOSTS[page], false);
            }
        }
    }
}
