/*
 * Exercises the visible controls and lifecycle: back handling, the top bar's More menu and night
 * toggle, a bottom tab, and how pause and destroy reach the WebView and a chooser still waiting
 * for an answer.
 */
package com.jalvadex.chartside;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ControlsTest extends ChartsideTest {
    @Before public void start(){launch();}
    /**
     * Item indexes are positions in the menu the activity builds; here 6 opens /support and 10
     * reloads, so reordering the entries breaks these picks.
     */
    private void pick(View button,int item){button.performClick();shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);}

    /**
     * Back works in priority order. An open fullscreen view is hidden first without touching
     * history, then history is walked back, and the close dialog appears only when no history is
     * left.
     */
    @Test public void backLeavesVideoThenHistoryThenAsksToClose(){
        boolean[] hidden={false};
        sw.getWebChromeClient().onShowCustomView(new View(a),()->hidden[0]=true);
        sw.setCanGoBack(true);
        a.onBackPressed();
        assertTrue(hidden[0]); assertEquals(0,sw.getGoBackInvocations());
        a.onBackPressed();
        assertEquals(1,sw.getGoBackInvocations());
        sw.setCanGoBack(false);
        a.onBackPressed();
        AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Close Chartside?",shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog button's action is delivered through the main looper, so the looper must run
        // before the activity reports finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test public void moreMenuOpensEntriesAndReloads(){
        pick(top().getChildAt(0),6);
        assertEquals(BASE+"/support",sw.getLastLoadedUrl());
        pick(top().getChildAt(0),10);
        assertEquals(1,sw.getReloadInvocations());
    }

    @Test public void nightModeFlipsSavesRepaintsAndReloads(){
        top().getChildAt(3).performClick();
        // With a default of true, this passes only once false has been stored, proving the toggle
        // switched dark mode off and saved it.
        assertFalse(a.getPreferences(0).getBoolean("dark",true));
        assertEquals(Color.rgb(250,251,253),((ColorDrawable)shell.getBackground()).getColor());
        assertEquals(1,sw.getReloadInvocations());
    }

    @Test public void bottomTabOpensItsSocialTab(){
        bottom().getChildAt(3).performClick();
        assertEquals(BASE+"/social?tab=chat",sw.getLastLoadedUrl());
    }

    @Test public void pausePausesPageAndDestroyAnswersPendingChooser(){
        List<Uri[]> answers=new ArrayList<>();
        sw.getWebChromeClient().onShowFileChooser(web,answers::add,chooser(false,false,"application/pdf"));
        controller.pause();
        assertTrue(sw.wasOnPauseCalled());
        controller.stop().destroy();
        // Destroy answers the waiting chooser exactly once, with null, so the page is not left
        // holding an open callback.
        assertEquals(1,answers.size()); assertNull(answers.get(0));
    }
}
