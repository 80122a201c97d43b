package com.IXSANOR.WatermarkNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest extends AppTest {
    @Test
    public void newsLoadsItsPage() {
        NewsList news = start(NewsList.class, null);
        WebView page = (WebView) news.findViewById(R.id.myWebView);
        assertEquals("http://www.company.example/apple_expo.html", shadowOf(page).getLastLoadedUrl());
        click(news, R.id.buttonCancel);
        assertTrue(news.isFinishing());
    }

    @Test
    public void webFormAddsTheMissingScheme() {
        params()._ProductURL = "www.company.example/product.html";
        AdverWebForm web = start(AdverWebForm.class, null);
        WebView page = (WebView) web.findViewById(R.id.myWebView);
        assertEquals("http://www.company.example/product.html", shadowOf(page).getLastLoadedUrl());
        click(web, R.id.buttonCancel);
        assertTrue(web.isFinishing());
    }
}
