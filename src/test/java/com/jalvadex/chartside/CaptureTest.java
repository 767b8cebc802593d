/*
 * Checks the camera branch of the page's file chooser. A capture request for an image or video
 * type starts a camera intent whose output URI uses the capture authority, and the result sent
 * back to the activity decides what the page's callback gets.
 */
package com.jalvadex.chartside;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class CaptureTest extends ChartsideTest {
    /**
     * Every answer the chooser callback gives is appended here; a null element means the request
     * was refused or cancelled.
     */
    final List<Uri[]> answers=new ArrayList<>();
    @Before public void start(){launch();}
    private Intent capture(String type){
        // Requests capture with one accepted type, which these tests expect to start the camera at
        // once rather than show a choice dialog.
        sw.getWebChromeClient().onShowFileChooser(web,answers::add,chooser(true,false,type));
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    @Test public void cameraWritesThroughCaptureAuthorityAndPhotoReachesPage() throws Exception{
        Intent camera=capture("image/*");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,camera.getAction());
        Uri out=camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.jalvadex.chartside.capture",out.getAuthority());
        try(OutputStream o=a.getContentResolver().openOutputStream(out)){o.write(new byte[]{1,2,3});}
        try(InputStream in=a.getContentResolver().openInputStream(out)){assertArrayEquals(new byte[]{1,2,3},in.readAllBytes());}
        // The result has no data intent, so the page's URI must come from the output URI that the
        // camera was handed.
        shadowOf(a).receiveResult(camera,Activity.RESULT_OK,null);
        assertArrayEquals(new Uri[]{out},answers.get(0));
    }

    @Test public void videoOverTwentySecondsIsRefused(){
        Intent camera=capture("video/*");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE,camera.getAction());
        Uri out=camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The duration is in milliseconds, so 20001 is one millisecond over the limit. It is keyed
        // to the output URI, which is where the activity reads it from.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(a,out),MediaMetadataRetriever.METADATA_KEY_DURATION,"20001");
        shadowOf(a).receiveResult(camera,Activity.RESULT_OK,null);
        assertEquals(1,answers.size()); assertNull(answers.get(0));
        assertEquals("Camera videos must be 20 seconds or less",ShadowToast.getTextOfLatestToast());
    }
}
