/*
 * Contract for barcode analyzers: ReadingTask calls analyze with a frame and region, then
 * getDebugBitmap; setFormats chooses symbologies and close frees native resources.
 */
package com.lorlebex.meterreading;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.List;
import java.util.Map;

interface ReadingAnalyzer {

    public Bitmap getDebugBitmap();
    public Map<BarcodeReadingResult, ContentRegion> analyze(YuvFrame frame, Rect region);
    public List<BarcodeFormat> getSupportedFormats();
    public List<BarcodeFormat> getFormats();
    public boolean setFormats(List<BarcodeFormat> formats);
    public boolean isAvailable();
    public void close();
}
