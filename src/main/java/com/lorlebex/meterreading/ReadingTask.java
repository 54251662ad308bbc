package com.lorlebex.meterreading;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Map;

class ReadingTask extends AsyncTask<YuvFrame, Void, Map<BarcodeReadingResult, ContentRegion>> {
    private static final String TAG = "com.lorlebex.meterreading.a";
    private Bitmap resultBitmap = null;
    private final ReadingAnalyzer target;
    private final ReadingListener listener;
    private Rect region;

    ReadingTask(ReadingAnalyzer target, Rect area, ReadingListener listener ) {
        super();
        this.target = target;
        this.listener = listener;
        region = area;
    }

    @Override
    protected Map<BarcodeReadingResult, ContentRegion> doInBackground(YuvFrame... params) {
        // No frame means nothing to analyze, and the listener receives null.
        if ( params == null || params.length <= 0 ) return null;

        YuvFrame frame = params[0];

        // No point to continue if cancelled!
        if ( isCancelled() ) return null;

        Map<BarcodeReadingResult, ContentRegion> result;
            result = target.analyze(frame, region);

        // The non-short-circuit & still evaluates every operand, which is harmless here. The debug
        // bitmap is fetched only for non-empty results, so empty scans skip the allocation.
        if ( ! isCancelled() & result != null && ! result.isEmpty() ) {
            try {
                resultBitmap  = target.getDebugBitmap();
            } catch ( OutOfMemoryError e ) {
                // A missing debug bitmap is tolerated; the results are still delivered, together
                // with a null bitmap.
                Log.e(TAG, "Not enough free memory to get result bitmap!", e);
                System.gc();
            }
        }

        // Cancellation is checked again because analysis can take long; a cancelled task never
        // reports results.
        if ( isCancelled() ) return null;

        return result;
    }

    @Override
    protected void onPostExecute(Map<BarcodeReadingResult, ContentRegion> result) {
        super.onPostExecute(result);

        // Runs on the UI thread. AsyncTask does not call onPostExecute for cancelled tasks.
        listener.onReadingsReady(this, result,
                resultBitmap);
    }

    interface ReadingListener {

        /**
         * Called, when the reading task finished.
         *
         * @param sender  The task sending the call
         * @param readings The detected barcode readings with their content regions, or null, if
         *                the task was cancelled or no frame was given.
         * @param resultBitmap  A bitmap of the analyzed frame, or null, if none is available.
         */
        void onReadingsReady(ReadingTask sender, Map<BarcodeReadingResult,
                ContentRegion> readings, Bitmap resultBitmap);
    }
}
