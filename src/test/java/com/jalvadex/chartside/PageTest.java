/*
 * Calls MainActivity's WebView clients directly with built arguments to check link routing,
 * popups, load and SSL errors, fullscreen video and downloads. Outcomes are read from the WebView
 * shadow, the started-activity queue, dialogs, toasts and the status line.
 */
package com.jalvadex.chartside;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PageTest extends ChartsideTest {
    @Before public void start(){launch();}

    /**
     * true means the activity dealt with the URL itself by loading it rewritten, sending it
     * outside or dropping it; false lets the WebView load it in place.
     */
    private boolean route(String url,boolean mainFrame){return sw.getWebViewClient().shouldOverrideUrlLoading(web,request(url,mainFrame));}
    /**
     * Returns the next plainly started activity, or null if nothing was started since the last
     * call.
     */
    private Intent started(){return shadowOf(a).getNextStartedActivity();}

    @Test public void linksRouteToCanonicalScannerOwnOrOutside(){
        assertTrue(route("https://www.legacy-desk.example/ideas?x=1",true));
        assertEquals(BASE+"/ideas?x=1",sw.getLastLoadedUrl());
        // Local-development URLs are rewritten too: /MarketAnalysis becomes /scanner, and the
        // query and fragment carry over.
        assertTrue(route("http://localhost:3000/MarketAnalysis?s=AAPL#chart",true));
        assertEquals(BASE+"/scanner?s=AAPL#chart",sw.getLastLoadedUrl());
        assertFalse(route(BASE+"/social?tab=chat",true));
        assertTrue(route("https://news.example/a",true));
        assertEquals("https://news.example/a",started().getDataString());
        // javascript: URLs and subframe navigations are consumed without starting anything, as the
        // null from started() shows.
        assertTrue(route("javascript:alert(1)",true));
        assertTrue(route("https://news.example/frame",false));
        assertNull(started());
    }

    @Test public void outsideLinkWithoutAppSaysSo(){
        // Makes Robolectric find no handler for the mail intent, which drives the no-app branch.
        shadowOf(a.getApplication()).checkActivities(true);
        route("mailto:desk@marketdesk.example",true);
        assertEquals("No app available for this link",ShadowToast.getTextOfLatestToast());
    }

    @Test public void popupNeedsGestureAndRoutesItsFirstNavigation(){
        WebChromeClient chrome=sw.getWebChromeClient();
        // Without a user gesture, the third argument, no window is created.
        assertFalse(chrome.onCreateWindow(web,false,false,null));
        WebView.WebViewTransport transport=web.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(web,false,true,Message.obtain(new Handler(Looper.getMainLooper()),0,transport)));
        WebView popup=transport.getWebView();
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup,request("https://www.marketdesk.example/recordings",true)));
        assertEquals(BASE+"/recordings",sw.getLastLoadedUrl());
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test public void missingSocialPageOpensHomeAndErrorsSetStatus(){
        WebViewClient client=sw.getWebViewClient();
        client.onReceivedHttpError(web,request(BASE+"/social",true),new WebResourceResponse("text/html","utf-8",404,"Not Found",null,null));
        assertEquals("Website update needed",shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(BASE+"/home",sw.getLastLoadedUrl());
        client.onReceivedError(web,request(BASE+"/home",true),new WebResourceError(){
            public int getErrorCode(){return WebViewClient.ERROR_HOST_LOOKUP;}
            public CharSequence getDescription(){return "offline";}
        });
        // A host lookup failure is reported in the status line, pointing to Reload.
        assertEquals("Connection unavailable · More → Reload to retry",status());
        boolean[] cancelled={false};
        // The handler is cancelled, never proceeded, even though no SslError details are given.
        client.onReceivedSslError(web,new SslErrorHandler(){@Override public void cancel(){cancelled[0]=true;}},null);
        assertTrue(cancelled[0]);
        assertEquals("Secure connection failed. Please try again later.",status());
    }

    @Test public void fullscreenVideoShowsOnceAndThePageHidesIt(){
        FrameLayout stage=(FrameLayout)shell.getChildAt(2);
        boolean[] hidden={false,false};
        sw.getWebChromeClient().onShowCustomView(new View(a),()->hidden[0]=true);
        // A second custom view while one is showing is refused through its own callback, so the
        // stage holds only the page and the first view.
        sw.getWebChromeClient().onShowCustomView(new View(a),()->hidden[1]=true);
        assertEquals(2,stage.getChildCount());
        assertTrue(hidden[1]);
        sw.getWebChromeClient().onHideCustomView();
        assertEquals(1,stage.getChildCount());
        assertTrue(hidden[0]);
    }

    @Test public void ownDownloadAsksThenEnqueuesWithCookieOtherHostOpensOutside(){
        CookieManager.getInstance().setCookie(BASE,"session=abc");
        sw.getDownloadListener().onDownloadStart(BASE+"/files/report.pdf","UA/1","attachment; filename=report.pdf","application/pdf",10);
        AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download file?",shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's action runs through the main looper, so the request exists only after
        // idling. No toast means no error message was shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        DownloadManager dm=(DownloadManager)a.getSystemService(a.DOWNLOAD_SERVICE);
        assertEquals(1,shadowOf(dm).getRequestCount());
        // The site's cookie is copied onto the DownloadManager request so the download uses the
        // same session.
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getRequestHeaders().contains(new Pair<>("Cookie","session=abc")));
        // A download from another host is handed to an outside app with the URL as its data.
        sw.getDownloadListener().onDownloadStart("https://files.example/x.zip","UA/1",null,"application/zip",10);
        assertEquals("https://files.example/x.zip",started().getDataString());
    }
}
