/*
 * Checks two web screens: the news list and the product page each load a starting page, follow a
 * link and close on their cancel button, and the news list also reloads on its refresh button.
 * followLink proves a link is not loaded straight from the client callback but only once the main
 * looper runs its queued work.
 */
package com.IXSANOR.WatermarkNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest extends AppTest {
    /** A link on the page is loaded by the UI thread (WebView allows no other), not at once. */
    private static void followLink(WebView page, String link) throws Exception {
        // Recording the current address first lets the test show it has not changed yet.
        String shown = shadowOf(page).getLastLoadedUrl();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        // The pause gives any other thread time to load the link, so an unchanged address
        // afterwards shows the load waits for the main looper.
        Thread.sleep(300);
        assertEquals(shown, shadowOf(page).getLastLoadedUrl());
        // Running the main looper's pending tasks performs the load.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void newsLoadsItsPageLinksAndRefreshes() throws Exception {
        NewsList news = start(NewsList.class, null);
        WebView page = (WebView) news.findViewById(R.id.myWebView);
        assertEquals("http://www.company.example/apple_expo.html", shadowOf(page).getLastLoadedUrl());
        followLink(page, "http://www.company.example/news2.html");
        click(news, R.id.buttonFresh);
        assertEquals(1, shadowOf(page).getReloadInvocations());
        click(news, R.id.buttonCancel);
        assertTrue(news.isFinishing());
    }

    @Test
    public void webFormAddsTheMissingSchemeAndLoadsLinks() throws Exception {
        // The address is given without a scheme; the form must prefix http before loading.
        params()._ProductURL = "www.company.example/product.html";
        AdverWebForm web = start(AdverWebForm.class, null);
        WebView page = (WebView) web.findViewById(R.id.myWebView);
        assertEquals("http://www.company.example/product.html", shadowOf(page).getLastLoadedUrl());
        followLink(page, "http://www.company.example/product2.html");
        click(web, R.id.buttonCancel);
        assertTrue(web.isFinishing());
    }
}
