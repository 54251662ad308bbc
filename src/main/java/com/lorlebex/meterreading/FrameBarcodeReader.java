/*
 * Reads one barcode per camera frame with the ZXing MultiFormatReader and reports its text, format
 * and position. setFormats must run first: it converts the module's formats to ZXing formats,
 * hands them to the decoder as hints and stores the list that analyze checks before decoding.
 * analyze rotates the luminance of portrait frames into a reused buffer, crops to the search area
 * and decodes. It then turns the result points into a ContentRegion in frame coordinates and keeps
 * the frame for getDebugBitmap. If the ZXing classes are absent at runtime the decoder stays null,
 * analyze returns an empty map and setFormats returns false.
 */
package com.lorlebex.meterreading;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Barcode reading on camera frames.
 */
class FrameBarcodeReader implements ReadingAnalyzer {
    private static final String TAG = "com.lorlebex.meterreading.d";
    /**
     * Filled once by the static block; getSupportedFormats hands out this list itself, while
     * copySupportedFormats returns a copy.
     */
    private static final List<BarcodeFormat> SUPPORTED_FORMATS = new ArrayList<>();

    /**
     * Null when the ZXing classes were missing at construction; analyze, setFormats, close and
     * isAvailable all check for that.
     */
    private com.google.zxing.MultiFormatReader decoder;
    /**
     * Reused across frames and written only from the synchronized analyze, so one frame's rotation
     * cannot overwrite another's during decoding.
     */
    private byte[] rotatedBuffer;
    /**
     * Frame of the last successful decode, or null after a failed one; read by getDebugBitmap.
     */
    private YuvFrame lastFrame;
    /**
     * Null until setFormats runs; analyze decodes nothing while it is null or empty.
     */
    private List<BarcodeFormat> formats;

    static {
        SUPPORTED_FORMATS.add(BarcodeFormat.AZTEC);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODE_128);
        SUPPORTED_FORMATS.add(BarcodeFormat.DATA_MATRIX);
        SUPPORTED_FORMATS.add(BarcodeFormat.PDF417);
        SUPPORTED_FORMATS.add(BarcodeFormat.QR_CODE);
    }

    /**
     * Creating the reader is the first use of the ZXing classes, so a missing library shows up
     * here as NoClassDefFoundError.
     */
    FrameBarcodeReader() {
        try {
            decoder = new com.google.zxing.MultiFormatReader();
        } catch (NoClassDefFoundError ex) {
            decoder = null;
            Log.e(TAG, "Fallback barcode reader cannot be found, no barcode reading available!");
        }
    }

    /**
     * A fresh set, so callers can change it without touching the shared list.
     */
    static Set<BarcodeFormat> copySupportedFormats() {
        return new HashSet<>(SUPPORTED_FORMATS);
    }

    /**
     * Returns at most one entry, since the decoder reports a single barcode per call; the map is
     * empty when the decoder is missing, no formats are set, the crop fails or nothing is found.
     */
    @Override
    public synchronized Map<BarcodeReadingResult, ContentRegion> analyze(
            final YuvFrame frame, final Rect searchArea) {
        Map<BarcodeReadingResult, ContentRegion> readResults = new HashMap<>();

        Rect usedSearchArea;
        if (decoder == null) {
            return readResults;
        } else if (formats == null || formats.isEmpty()) {
            return readResults;
        }
        // A given searchArea is used as is against the possibly rotated image, so it is in that
        // orientation: a 640x480 frame with rotation 90 is searched in 480x640 coordinates.
        if (searchArea == null) {
            // the whole frame, in the orientation that is decoded below
            if (frame.getRotation() == 90 || frame.getRotation() == 270) {
                usedSearchArea = new Rect(0, 0, frame.getHeight(), frame.getWidth());
            } else {
                usedSearchArea = new Rect(0, 0, frame.getWidth(), frame.getHeight());
            }
        } else {
            usedSearchArea = searchArea;
        }
        // portrait frames are rotated to landscape before decoding
        int width = frame.getWidth();
        int height = frame.getHeight();
        byte[] data = frame.getData();
        // After the rotation width and height swap to describe the rotated image, so a 640x480
        // frame is decoded as 480 wide and 640 high.
        if (frame.getRotation() == 90 || frame.getRotation() == 270) {
            rotateYuv(data, width, height);
            data = rotatedBuffer;
            width = frame.getHeight();
            height = frame.getWidth();
        }
        // Null when the rectangle does not fit the image; decoding is then skipped and the map
        // stays empty.
        com.google.zxing.PlanarYUVLuminanceSource source = createLuminanceSource(data, usedSearchArea, width, height);
        com.google.zxing.Result rawResult = null;
        if (source != null) {
            try {
                com.google.zxing.BinaryBitmap bitmap = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
                // decodeWithState reuses the hints from setFormats; a frame without a barcode ends
                // in a ReaderException, logged through DebugLog.
                rawResult = decoder.decodeWithState(bitmap);
            } catch (com.google.zxing.ReaderException ignored) {
                DebugLog.logException(TAG, "Caught an exception during barcode reading", ignored);
            } catch (NullPointerException npe) {
                Log.e(TAG, "NullPointerException during barcode reading!", npe);
            } catch (ArrayIndexOutOfBoundsException aioob) {
                Log.e(TAG, "ArrayIndexOutOfBoundsException during barcode reading!", aioob);
            } catch (IllegalArgumentException iae) {
                Log.e(TAG, "Passed argument was invalid", iae);
            } finally {
                // Runs after every attempt, found or not, so decoder state from one frame does not
                // carry into the next.
                decoder.reset();
            }
        }
        if (rawResult != null) {
            // UPC_A results are reported as EAN_13 by toBarcodeFormat; a format with no case there
            // throws EnumConstantNotPresentException out of analyze.
            BarcodeReadingResult result = new BarcodeReadingResult(toBarcodeFormat(rawResult.getBarcodeFormat()), rawResult.getText());
            ContentRegion region = new ContentRegion();
            region.value = rawResult.getText();
            com.google.zxing.ResultPoint[] barcodePoints = rawResult.getResultPoints();
            // Point counts other than two or four, such as three, leave the position fields
            // unassigned here.
            if (barcodePoints != null) {
                if (barcodePoints.length == 2) {
                    // a start point and an end point
                    com.google.zxing.ResultPoint firstPoint = barcodePoints[0];
                    com.google.zxing.ResultPoint secondPoint = barcodePoints[1];
                    // Example: points (20, 50) and (120, 52) give x 70, y 50 and width 100; x is
                    // the midpoint, y is the first point's own y.
                    region.x = (firstPoint.getX() + secondPoint.getX()) / 2;
                    region.y = firstPoint.getY();
                    region.width = secondPoint.getX() - firstPoint.getX();
                    // the points give no height, so a fixed one is used
                    region.height = 10.0f;
                } else if (barcodePoints.length == 4
                        && (rawResult.getBarcodeFormat() == com.google.zxing.BarcodeFormat.UPC_A
                            || rawResult.getBarcodeFormat() == com.google.zxing.BarcodeFormat.EAN_13)) {
                    // only the first two of the four points are used
                    com.google.zxing.ResultPoint firstPoint = barcodePoints[0];
                    com.google.zxing.ResultPoint secondPoint = barcodePoints[1];
                    float x1 = firstPoint.getX();
                    float y1 = firstPoint.getY();
                    float x2 = secondPoint.getX();
                    region.x = (x1 + x2) / 2;
                    region.y = y1;
                    region.width = x2 - x1;
                    // the points give no height, so a fixed one is used
                    region.height = 10.0f;
                } else if (barcodePoints.length == 4) {
                    // bounding box of the four points
		    float min_x = Math.min(barcodePoints[0].getX(), Math.min(barcodePoints[1].getX(), Math.min(barcodePoints[2].getX(), barcodePoints[3].getX())));
		    float min_y = Math.min(barcodePoints[0].getY(), Math.min(barcodePoints[1].getY(), Math.min(barcodePoints[2].getY(), barcodePoints[3].getY())));
		    float max_x = Math.max(barcodePoints[0].getX(), Math.max(barcodePoints[1].getX(), Math.max(barcodePoints[2].getX(), barcodePoints[3].getX())));
		    float max_y = Math.max(barcodePoints[0].getY(), Math.max(barcodePoints[1].getY(), Math.max(barcodePoints[2].getY(), barcodePoints[3].getY())));
		    // Example: corners (10, 10), (50, 12), (48, 60), (8, 58) give a box from 8,10 to
		    // 50,60, so x 29, y 35, width 42 and height 50; here x and y are the box centre.
		    region.x = (min_x + max_x) / 2;
		    region.y = (min_y + max_y) / 2;
		    region.width = max_x - min_x;
		    region.height = max_y - min_y;
		}
            }
            // re-adjusting offset margin from the search area
            region.x += usedSearchArea.left;
            region.y += usedSearchArea.top;
            // The points are relative to the crop, hence the search area's corner added above. For
            // 180 the point is mirrored in both axes, e.g. x 100 in a 640-wide frame becomes 540;
            // for 270 the mirror uses the swapped sizes because decoding ran on the rotated image.
            // Rotations 0 and 90 keep the decoded coordinates.
            if (frame.getRotation() == 180) {
                region.x = frame.getWidth() - region.x;
                region.y = frame.getHeight() - region.y;
            } else if (frame.getRotation() == 270) {
                region.x = frame.getHeight() - region.x;
                region.y = frame.getWidth() - region.y;
            }
            // Angle, confidence and location are fixed values because the decoder reports none of
            // them.
            region.angle = 0.0f;
            region.confidence = 1f;
            region.location = ContentRegion.Location.UNKNOWN;
            readResults.put(result, region);
            lastFrame = frame;
        } else {
            lastFrame = null;
        }
        return readResults;
    }

    @Override
    public List<BarcodeFormat> getSupportedFormats() {
        // The shared static list itself, so changes by a caller reach every instance.
        return SUPPORTED_FORMATS;
    }

    @Override
    public boolean isAvailable() {
        // False only when the ZXing classes were missing at construction.
        return decoder != null;
    }

    @Override
    public Bitmap getDebugBitmap() {
        // Null after a frame without a result; otherwise the JPEG round trip in YuvFrame.toBitmap
        // runs again on each call.
        if (lastFrame == null) {
            return null;
        }
        return lastFrame.toBitmap();
    }

    @Override
    public synchronized void close() {
        // Only clears decoder state; the decoder stays set, so isAvailable still reports true
        // after close.
        if (decoder != null) {
            decoder.reset();
        }
    }

    /**
     * Writes the luminance plane of a width x height image, turned a quarter turn clockwise, into
     * rotatedBuffer: output row i is input column i read bottom to top. Example: width 4, height 2
     * gives rows of two bytes, the first being data[4], data[0].
     */
    private void rotateYuv(byte[] data, int width, int height) {
        int ind = 0;
        // The buffer keeps NV21 size, 1.5 bytes per pixel, and is replaced only when that size
        // changes, e.g. 640x480 needs 460800 bytes; only the first width*height bytes are written.
        if (rotatedBuffer == null || rotatedBuffer.length != width * height * 3 / 2) {
            rotatedBuffer = new byte[width*height*3/2];
        }
        for (int i = 0; i < width; ++i) {
            for (int j = height - 1; j >= 0; --j) {
                rotatedBuffer[ind++] = data[i + j * width];
            }
        }
    }

    /**
     * Sets the types of the barcodes that can be translated by this instance.
     *
     * @param formats list of {@link BarcodeFormat}s to use
     * @return true, if all formats were successfully set
     */
    @Override
    public synchronized boolean setFormats(final List<BarcodeFormat> formats) {
        // Without a decoder nothing is stored and false is returned.
        if (decoder == null) {
            return false;
        }

        final Map<com.google.zxing.DecodeHintType,List<com.google.zxing.BarcodeFormat>> hints =
                new EnumMap<>(com.google.zxing.DecodeHintType.class);

        final List<com.google.zxing.BarcodeFormat> libraryFormats =
                new ArrayList<>(formats.size());
        boolean result = true;

        // An unmappable format is logged and skipped, making the result false, while the remaining
        // formats are still applied.
        for (final BarcodeFormat format : formats) {
            try {
                libraryFormats.add(toLibraryFormat(format));
            } catch (final EnumConstantNotPresentException e) {
                Log.e(TAG, "Invalid barcode format: " + format.getStringValue());
                result = false;
            }
        }

        // The new hints replace any set before, so only formats from this call are decoded.
        hints.put(com.google.zxing.DecodeHintType.POSSIBLE_FORMATS, libraryFormats);
        decoder.setHints(hints);

        // The caller's list is stored as given, including formats that failed to convert, so
        // getFormats may list formats absent from the hints.
        this.formats = formats;
        return result;
    }

    @Override
    public List<BarcodeFormat> getFormats() {
        return formats;
    }

    /**
     * Crops the image to rect; reverseImage false keeps rows left to right. The ZXing constructor
     * rejects a rectangle reaching past width or height, and that exception becomes a null return
     * here.
     */
    private com.google.zxing.PlanarYUVLuminanceSource createLuminanceSource(byte[] data, Rect rect, int width, int height) {
        com.google.zxing.PlanarYUVLuminanceSource source = null;
        boolean reverseImage = false;
        try {
            source = new com.google.zxing.PlanarYUVLuminanceSource(
                    data,
                    width,
                    height,
                    rect.left,
                    rect.top,
                    rect.width(),
                    rect.height(),
                    reverseImage);
        } catch (Exception e) {
            Log.e(TAG, "Could not evaluate image data!", e);
        }
        return source;
    }

    private static BarcodeFormat toBarcodeFormat(final com.google.zxing.BarcodeFormat libraryFormat)
            throws EnumConstantNotPresentException {
        // UPC_A and EAN_13 both map to EAN_13; any library format with no case, such as CODABAR,
        // throws.
        switch (libraryFormat) {
            case AZTEC: {
                return BarcodeFormat.AZTEC;
            }
            case CODE_39: {
                return BarcodeFormat.CODE_39;
            }
            case CODE_93: {
                return BarcodeFormat.CODE_93;
            }
            case CODE_128: {
                return BarcodeFormat.CODE_128;
            }
            case UPC_A:
            case EAN_13: {
                return BarcodeFormat.EAN_13;
            }
            case EAN_8: {
                return BarcodeFormat.EAN_8;
            }
            case ITF: {
                return BarcodeFormat.ITF;
            }
            case UPC_E: {
                return BarcodeFormat.UPC_E;
            }
            case PDF_417: {
                return BarcodeFormat.PDF417;
            }
            case QR_CODE: {
                return BarcodeFormat.QR_CODE;
            }
            case DATA_MATRIX: {
                return BarcodeFormat.DATA_MATRIX;
            }
            default:
                throw new EnumConstantNotPresentException(
                        BarcodeFormat.class,
                        String.valueOf(libraryFormat));
        }
    }

    private static com.google.zxing.BarcodeFormat toLibraryFormat(final BarcodeFormat format)
            throws EnumConstantNotPresentException {
        // Formats with no case throw EnumConstantNotPresentException, which setFormats catches one
        // format at a time.
        switch (format) {
            case AZTEC: {
                return com.google.zxing.BarcodeFormat.AZTEC;
            }
            case CODE_39: {
                return com.google.zxing.BarcodeFormat.CODE_39;
            }
            case CODE_93: {
                return com.google.zxing.BarcodeFormat.CODE_93;
            }
            case CODE_128: {
                return com.google.zxing.BarcodeFormat.CODE_128;
            }
            case EAN_13: {
                return com.google.zxing.BarcodeFormat.EAN_13;
            }
            case EAN_8: {
                return com.google.zxing.BarcodeFormat.EAN_8;
            }
            case ITF: {
                return com.google.zxing.BarcodeFormat.ITF;
            }
            case PDF417: {
                return com.google.zxing.BarcodeFormat.PDF_417;
            }
            case QR_CODE: {
                return com.google.zxing.BarcodeFormat.QR_CODE;
            }
            case DATA_MATRIX: {
                return com.google.zxing.BarcodeFormat.DATA_MATRIX;
            }
            case UPC_E: {
                return com.google.zxing.BarcodeFormat.UPC_E;
            }
            default:
                throw new EnumConstantNotPresentException(
                        BarcodeFormat.class,
                        String.valueOf(format));
        }
    }
}
