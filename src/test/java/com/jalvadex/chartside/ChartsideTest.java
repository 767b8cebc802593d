/*
 * Shared base for the Robolectric tests. launch runs MainActivity through setup, which creates,
 * starts and resumes it, then takes the shell, the WebView and its shadow from fixed child
 * positions. request and chooser build the WebView callback arguments that tests pass straight
 * into the activity's clients.
 */
package com.jalvadex.chartside;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity launched as the app starts it, with its views found where onCreate puts them. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChartsideTest {
    /**
     * The site that the tests expect the activity to load and to rewrite links onto.
     */
    static final String BASE="https://marketdesk.example";
    ActivityController<MainActivity> controller; MainActivity a; LinearLayout shell; WebView web; ShadowWebView sw;

    MainActivity launch(Intent intent){
        controller=Robolectric.buildActivity(MainActivity.class,intent).setup(); a=controller.get();
        shell=(LinearLayout)shadowOf(a).getContentView();
        // The stage is the shell's third child and the WebView is the stage's first child. If the
        // activity's view order changes, these casts or index lookups fail in every test.
        web=(WebView)((ViewGroup)shell.getChildAt(2)).getChildAt(0); sw=shadowOf(web);
        shadowOf(a).clearNextStartedActivities(); // the notification permission request
        return a;
    }
    MainActivity launch(){return launch(new Intent());}
    // Children of the shell: top bar, status line, stage, bottom bar.
    LinearLayout top(){return (LinearLayout)shell.getChildAt(0);}
    LinearLayout bottom(){return (LinearLayout)shell.getChildAt(3);}
    String status(){return ((TextView)shell.getChildAt(1)).getText().toString();}

    /**
     * A GET with a user gesture and no redirect. Only the URL and the main-frame flag vary.
     */
    static WebResourceRequest request(String url,boolean mainFrame){
        return new WebResourceRequest(){
            public Uri getUrl(){return Uri.parse(url);}
            public boolean isForMainFrame(){return mainFrame;}
            public boolean isRedirect(){return false;}
            public boolean hasGesture(){return true;}
            public String getMethod(){return "GET";}
            public Map<String,String> getRequestHeaders(){return Map.of();}
        };
    }
    /**
     * capture maps to isCaptureEnabled, and multiple selects MODE_OPEN_MULTIPLE. createIntent
     * returns null, so any picker intent a test sees started was built by the activity itself.
     */
    static WebChromeClient.FileChooserParams chooser(boolean capture,boolean multiple,String... types){
        return new WebChromeClient.FileChooserParams(){
            public int getMode(){return multiple?MODE_OPEN_MULTIPLE:MODE_OPEN;}
            public String[] getAcceptTypes(){return types;}
            public boolean isCaptureEnabled(){return capture;}
            public CharSequence getTitle(){return null;}
            public String getFilenameHint(){return null;}
            public Intent createIntent(){return null;}
        };
    }
}
