/*
 * Logs every listener call of a meter reading view as a string in events, in call order. It keeps
 * the payloads of reading and barcode reports in separate lists for tests to inspect, and
 * lastCapture reads back the capture type of the newest reading report.
 */
package com.lorlebex.meterreading;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/** Records what a meter reading view reports to its listeners. */
class Recorder implements MeterReadingViewListener, BarcodeReadingViewListener {
    final List<String> events = new ArrayList<>();
    /**
     * readings, images and metadata grow together in onScanReadings, so index i in each belongs to
     * the same report.
     */
    final List<List<MeterReadingResult>> readings = new ArrayList<>();
    final List<Metadata> metadata = new ArrayList<>();
    final List<Bitmap> images = new ArrayList<>();
    final List<List<BarcodeReadingResult>> barcodes = new ArrayList<>();
    /**
     * When set, the error callback calls getCameraState on the view while still inside the
     * callback and drops the result.
     */
    boolean readCameraState;

    @Override
    public void onScanReadings(MeterReadingView view, List<MeterReadingResult> results, Bitmap debugImage, Metadata metadata) {
        events.add("readings");
        readings.add(results);
        images.add(debugImage);
        this.metadata.add(metadata);
    }

    @Override
    public void onFirstDetection(MeterReadingView view) {
        events.add("firstDetection");
    }

    @Override
    public void onScanBarcodes(MeterReadingView view, List<BarcodeReadingResult> results, Bitmap captured, Metadata metadata) {
        events.add("barcodes");
        // Barcode reports leave metadata untouched, so lastCapture only reflects reading reports.
        barcodes.add(results);
    }

    @Override
    public void onCameraViewLayoutChanged(MeterReadingView view, boolean isPortrait, int left, int top, int right, int bottom) {
        events.add("layout");
    }

    @Override
    public void onCameraViewCameraReady(MeterReadingView view) {
        events.add("ready");
    }

    @Override
    public void onCameraViewCameraError(MeterReadingView view) {
        events.add("error");
        if (readCameraState) {
            view.getCameraState();
        }
    }

    Metadata.CaptureType lastCapture() {
        // Null until the first reading report arrives.
        return metadata.isEmpty() ? null : metadata.get(metadata.size() - 1).captureType;
    }
}
