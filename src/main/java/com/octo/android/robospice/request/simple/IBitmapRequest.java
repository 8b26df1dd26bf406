/*
 * Declares what a bitmap request supplies: a Bitmap loaded from the network, and a cache File.
 */
package com.octo.android.robospice.request.simple;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Bitmap request interface.
 * 
 */
public interface IBitmapRequest {

    /**
     * Declared to throw any Exception, so callers must handle every failure.
     */
    Bitmap loadDataFromNetwork() throws Exception;

    File getCacheFile();

}
