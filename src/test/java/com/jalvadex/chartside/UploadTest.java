/*
 * Checks the chooser dialog built from the page's accepted types, and how each picker's result, a
 * cancel, or a replacing request reaches the page's callback.
 */
package com.jalvadex.chartside;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UploadTest extends ChartsideTest {
    final List<Uri[]> answers=new ArrayList<>();
    WebChromeClient chrome;
    @Before public void start(){launch();chrome=sw.getWebChromeClient();}
    /**
     * Returns the next activity started for a result, which is how every picker here is launched.
     */
    private Intent started(){return shadowOf(a).getNextStartedActivityForResult().intent;}

    @Test public void mediaChoicesFollowTypesAndGalleryGivesEveryPickedItem(){
        chrome.onShowFileChooser(web,answers::add,chooser(false,true,"image/*","video/mp4","application/pdf"));
        AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"Gallery","Take photo 📷","Record video · maximum 20 seconds","Documents / PDF"},shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(0);
        Intent picker=started();
        assertEquals(MediaStore.ACTION_PICK_IMAGES,picker.getAction());
        // Because multiple selection is allowed, the picker asks for the platform maximum; the
        // default of 1 would show only if the extra were missing.
        assertEquals(MediaStore.getPickImagesMaxLimit(),picker.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,1));
        Uri one=Uri.parse("content://media/1"),two=Uri.parse("content://media/2");
        // Several picked items come back as ClipData, and the page gets every one of them in
        // order.
        ClipData picked=ClipData.newRawUri("",one); picked.addItem(new ClipData.Item(two));
        Intent result=new Intent(); result.setClipData(picked);
        shadowOf(a).receiveResult(picker,Activity.RESULT_OK,result);
        assertArrayEquals(new Uri[]{one,two},answers.get(0));
    }

    @Test public void cancelAndReplacedChooserAnswerNullDocumentsGiveOne(){
        chrome.onShowFileChooser(web,answers::add,chooser(false,false,"image/*"));
        // Cancelling the dialog answers the first chooser with null.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        chrome.onShowFileChooser(web,answers::add,chooser(false,false,"application/pdf"));
        // Opening a chooser while another is waiting answers the earlier one with null, so two
        // null answers exist before any result arrives.
        chrome.onShowFileChooser(web,answers::add,chooser(false,false,"application/pdf"));
        assertEquals(2,answers.size());
        assertNull(answers.get(0)); assertNull(answers.get(1));
        Intent documents=started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT,documents.getAction());
        // A documents-only request skips the dialog and opens ACTION_OPEN_DOCUMENT, with the
        // accepted types as its MIME filter.
        assertArrayEquals(new String[]{"application/pdf"},documents.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri file=Uri.parse("content://docs/report.pdf");
        // A single picked document arrives as the result's data URI.
        shadowOf(a).receiveResult(documents,Activity.RESULT_OK,new Intent().setData(file));
        assertArrayEquals(new Uri[]{file},answers.get(2));
    }
}
