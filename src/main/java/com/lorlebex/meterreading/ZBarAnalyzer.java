/*
 * Scans camera frames for barcodes with the ZBar library and reports a code only after it has
 * repeated across recent scans. The static block loads the native libraries and fills the
 * supported-format list, and the constructor builds a scanner only if that loading worked. analyze
 * returns an empty map until setFormats has stored a non-empty list. analyze turns 90 and 270
 * degree frames upright in its own buffer, scans the luminance plane, votes over the last ten
 * codes and keeps the frame so getDebugBitmap can render it. analyze, setFormats and close are
 * synchronized on the instance.
 */
package com.lorlebex.meterreading;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

class ZBarAnalyzer implements ReadingAnalyzer {
    private static final String TAG = "com.lorlebex.meterreading.c";

    /**
     * Sliding window of at most ten non-empty decoded strings, kept across analyze calls and used
     * to vote on which codes to report.
     */
    private final LinkedList<String> recentResults = new LinkedList<>();

    private static final List<BarcodeFormat> SUPPORTED_FORMATS = new ArrayList<>();
    /**
     * Set only when all three libraries load; while false the constructor builds no scanner, so
     * isAvailable stays false.
     */
    private static boolean nativeLoaded = false;

    static {
        try {
            // Loaded in dependency order; if any load fails, the rest and the format list are
            // skipped, leaving SUPPORTED_FORMATS empty.
            System.loadLibrary("c++_shared");
            System.loadLibrary("iconv");
            System.loadLibrary("zbarjni");
            nativeLoaded = true;
            // CODE_128, QR_CODE and PDF417 have mappings in codeFromFormat but are not advertised
            // here.
            SUPPORTED_FORMATS.add(BarcodeFormat.CODE_39);
            SUPPORTED_FORMATS.add(BarcodeFormat.CODE_93);
            SUPPORTED_FORMATS.add(BarcodeFormat.EAN_8);
            SUPPORTED_FORMATS.add(BarcodeFormat.EAN_13);
            SUPPORTED_FORMATS.add(BarcodeFormat.ITF);
            SUPPORTED_FORMATS.add(BarcodeFormat.UPC_E);
        } catch ( UnsatisfiedLinkError e ) {
            Log.e(TAG, "Barcode reading is not supported on this architecture", e);
        }
    }
    private ImageScanner scanner;
    /**
     * Reused across calls and reallocated only when the frame size changes.
     */
    private byte[] rotatedBuffer;
    private YuvFrame lastFrame;
    /**
     * Null until setFormats is called; analyze reports nothing while this is null or empty.
     */
    private List<BarcodeFormat> formats;

    ZBarAnalyzer() {
        if ( !nativeLoaded ) return;
        try {
            configureScanner();
        } catch ( NoClassDefFoundError | UnsatisfiedLinkError e ) {
            this.scanner = null;
            Log.e(TAG, "Barcode reader cannot be found, barcode reading not available!");
        }
    }

    private synchronized void configureScanner() {
        scanner = new ImageScanner();
        // Symbol.NONE applies the setting to every symbology; a density of 3 scans every third
        // pixel line in each direction.
        this.scanner.setConfig(Symbol.NONE, Config.X_DENSITY, 3);
        this.scanner.setConfig(Symbol.NONE, Config.Y_DENSITY, 3);
        this.scanner.setConfig(Symbol.NONE, Config.ENABLE, 1);
    }

    @Override
    public synchronized Map<BarcodeReadingResult, ContentRegion> analyze(YuvFrame frame, Rect region) {
        Map<BarcodeReadingResult, ContentRegion> result = new HashMap<>();
        int resultCode;
        int width, height;
        if ( scanner == null ) return result;
        if ( this.formats == null || this.formats.isEmpty() ) return result;
        // A null region means the whole frame, in the orientation that is scanned below: for 90
        // and 270 degrees its sides are swapped like the frame's.
        if ( region == null ) region = frame.getRotation() == 90 || frame.getRotation() == 270
                ? new Rect(0, 0, frame.getHeight(), frame.getWidth()) : new Rect(0, 0, frame.getWidth(), frame.getHeight());
            // Start from the unrotated frame size; the 90 and 270 degree branch swaps it to match
            // the rotated buffer.
            width = frame.getWidth();
            height = frame.getHeight();

            byte[] frameData = frame.getData();
            if (frame.getRotation() == 90 || frame.getRotation() == 270) {
                rotateFrame(frameData, width, height);
                frameData = rotatedBuffer;
                int tmp = width;
                width = height;
                height = tmp;
            }

            // Y800 is 8-bit grayscale, so ZBar reads the luminance plane, which fills the first
            // width*height bytes of both the frame data and the rotated buffer.
            final Image barcode = new Image(width, height, "Y800");
            barcode.setData(frameData);
            // The crop is in the scanned, possibly rotated, orientation, so a caller's region must
            // use the swapped sides for 90 and 270 degrees.
            barcode.setCrop(region.left, region.top, region.width(), region.height());

            try {
                // A non-zero code is treated as a hit and leads to reading scanner.getResults
                // below.
                resultCode = scanner.scanImage(barcode);
            } catch ( UnsupportedOperationException e2 ) {
                // Treat the exception as if no reading was found.
                DebugLog.logException(TAG, "zBar threw an UnsupportedOperationException", e2);
                // Counting a failed scan as no result also clears lastFrame below.
                resultCode = 0;
            } catch ( RuntimeException | Error e3 ) {
                Log.e(TAG, "Error during barcode detection", e3);
                resultCode = 0;
            }

            if ( resultCode != 0 ) {
                for ( final Symbol sym : scanner.getResults() ) {
                    final String code;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // On KitKat and later the raw bytes are decoded explicitly as UTF-8; older
                        // versions fall back to getData.
                        code = new String(sym.getDataBytes(), StandardCharsets.UTF_8);
                    } else {
                        code = sym.getData();
                    }
                    if (!TextUtils.isEmpty(code)) {
                        // Only report a code once it was seen at least three times among
                        // the last ten non-empty readings.
                        if ( recentResults.size() > 9 ) recentResults.removeFirst();
                        // Example: after scans reading A, B, A, A the third A gives a count of 3
                        // and A is reported; it stays reported while at least three of the last
                        // ten entries are A.
                        recentResults.add(code);
                        Map<String,Integer> occurrences = new HashMap<>();
                        for ( String entry : recentResults ) {
                            Integer oldcount = occurrences.get(entry);
                            final int newCount = oldcount != null ? oldcount + 1 : 1;
                            occurrences.put(entry, newCount);
                        }
                        Integer occurrencesOfThisValue = occurrences.get(code);
                        if ( occurrencesOfThisValue != null && occurrencesOfThisValue >= 3 ) {
                            final BarcodeReadingResult datum;
                            datum = new BarcodeReadingResult(formatFromCode(sym.getType()), code);
                            final ContentRegion block = new ContentRegion();
                            block.value = code;
                            // ZBar's quality score is divided by 100 to give the confidence.
                            block.confidence = sym.getQuality() / 100.0f;
                            // Bounds are x, y, width, height; sides are made positive and at least
                            // 2, and the centre is stored, e.g. bounds 10, 20, -4, 1 give a 4 by 2
                            // box centred at 12, 21.
                            final int[] regionData = sym.getBounds();
                            int boxWidth = Math.max(2, Math.abs(regionData[2]));
                            int boxHeight = Math.max(2, Math.abs(regionData[3]));
                            block.x = regionData[0] + boxWidth / 2.0f;
                            block.y = regionData[1] + boxHeight / 2.0f;
                            // A 180 degree frame is scanned unrotated, so its centre is mirrored
                            // on both axes; a 270 degree frame was turned upright, so it is
                            // mirrored against the swapped sides, e.g. for 640x480 the centre 100,
                            // 50 becomes 380, 590.
                            if (frame.getRotation() == 180) {
                                block.x = frame.getWidth() - block.x;
                                block.y = frame.getHeight() - block.y;
                            } else if (frame.getRotation() == 270) {
                                block.x = frame.getHeight() - block.x;
                                block.y = frame.getWidth() - block.y;
                            }
                            block.width = boxWidth;
                            block.height = boxHeight;
                            block.angle = 0.0f;
                            block.location = ContentRegion.Location.UNKNOWN;
                            result.put(datum, block);
                        }
                    }
                }
                // Kept whenever the scanner found any symbol, even if none passed the vote.
                lastFrame = frame;
            } else {
                lastFrame = null;
            }

        return result;
    }

    @Override
    public List<BarcodeFormat> getSupportedFormats() {
        return SUPPORTED_FORMATS;
    }

    @Override
    public boolean isAvailable() {
        return nativeLoaded && scanner != null;
    }

    @Override
    public Bitmap getDebugBitmap() {
        // Null when the last scan found nothing; otherwise the frame is converted on each call.
        if ( lastFrame == null ) return null;
        return lastFrame.toBitmap();
    }

    /**
     * Closes this analyzer. Use this method to get rid of the native code's memory usage!
     */
    @Override
    public synchronized void close() {
        // After close, analyze returns an empty map and setFormats returns false.
        if ( this.scanner != null ) {
            this.scanner.destroy();
            this.scanner = null;
        }
    }

    /**
     * Turns the luminance plane 90 degrees clockwise: output row i is source column i read from
     * bottom to top, e.g. rows "a b" and "c d" become "c a" and "d b". Only the first width*height
     * bytes of the buffer are written.
     */
    private void rotateFrame(byte[] data, int width, int height) {
        if (rotatedBuffer == null || rotatedBuffer.length != (width * height * 3 / 2)) {
            rotatedBuffer = new byte[(width * height * 3 / 2)];
        }
        int offset = 0;
        for (int i = 0; i < width; i++)
            for (int j = height - 1; j >= 0; j--) {
                rotatedBuffer[offset++] = data[i + (j * width)];
            }
    }

    @Override
    public synchronized boolean setFormats(List<BarcodeFormat> formats) {
        if ( scanner == null ) return false;
        this.formats = formats;
        // Re-create the scanner to reset all previously enabled formats.
        configureScanner();
        if (!formats.isEmpty()) {
            scanner.setConfig(Symbol.NONE, Config.ENABLE, 0);
            for (BarcodeFormat format : this.formats) {
                try {
                    scanner.setConfig(codeFromFormat(format), Config.ENABLE, 1);
                } catch ( EnumConstantNotPresentException e ) {
                    Log.e(TAG, "Skipping unsupported barcode format: " + format.getStringValue());
                }
            }
        }
        return true;
    }

    @Override
    public List<BarcodeFormat> getFormats() {
        return formats;
    }

    /**
     * UPCA is folded into EAN_13, so both symbologies report the same format.
     */
    private static BarcodeFormat formatFromCode(int code) throws EnumConstantNotPresentException {
        switch (code) {
            case Symbol.CODE39:
                return BarcodeFormat.CODE_39;
            case Symbol.CODE93:
                return BarcodeFormat.CODE_93;
            case Symbol.CODE128:
                return BarcodeFormat.CODE_128;
            case Symbol.QRCODE:
                return BarcodeFormat.QR_CODE;
            case Symbol.EAN8:
                return BarcodeFormat.EAN_8;
            case Symbol.EAN13:
            case Symbol.UPCA:
                return BarcodeFormat.EAN_13;
            case Symbol.UPCE:
                return BarcodeFormat.UPC_E;
            case Symbol.I25:
                return BarcodeFormat.ITF;
            case Symbol.PDF417:
                return BarcodeFormat.PDF417;
        }
        throw new EnumConstantNotPresentException(BarcodeFormat.class, String.valueOf(code));
    }

    /**
     * EAN_13 enables only ZBar's EAN13 symbology here, even though formatFromCode also maps UPCA
     * results to EAN_13.
     */
    private static int codeFromFormat(BarcodeFormat format) throws EnumConstantNotPresentException {
        switch (format) {
            case CODE_39:
                return Symbol.CODE39;
            case CODE_93:
                return Symbol.CODE93;
            case CODE_128:
                return Symbol.CODE128;
            case QR_CODE:
                return Symbol.QRCODE;
            case EAN_8:
                return Symbol.EAN8;
            case EAN_13:
                return Symbol.EAN13;
            case UPC_E:
                return Symbol.UPCE;
            case ITF:
                return Symbol.I25;
            case PDF417:
                return Symbol.PDF417;
            default:
                throw new EnumConstantNotPresentException(BarcodeFormat.class, String.valueOf(format));
        }
    }

}
