/*
 * Lets other apps and components open files in the app's cache directory through a content URI.
 * openFile does the work, and every other provider operation returns null or zero.
 */
package com.jalvadex.chartside;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the camera files that MainActivity.capture() makes in the cache dir. The camera writes
 * through it; the page and MediaMetadataRetriever read.
 */
public class CaptureProvider extends ContentProvider {
    @Override public boolean onCreate(){return true;}
    /**
     * Only the URI's last path segment names the file, and it is looked up directly under the
     * cache directory. parseMode turns mode strings such as "r" or "w" into open flags.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri,String mode) throws FileNotFoundException{return ParcelFileDescriptor.open(new File(getContext().getCacheDir(),uri.getLastPathSegment()),ParcelFileDescriptor.parseMode(mode));}
    @Override public String getType(Uri uri){return null;}
    @Override public Cursor query(Uri uri,String[] projection,String selection,String[] args,String order){return null;}
    @Override public Uri insert(Uri uri,ContentValues values){return null;}
    @Override public int delete(Uri uri,String selection,String[] args){return 0;}
    @Override public int update(Uri uri,ContentValues values,String selection,String[] args){return 0;}
}
