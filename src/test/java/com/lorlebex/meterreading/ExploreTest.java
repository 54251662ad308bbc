package com.lorlebex.meterreading;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        System.err.println("arch " + MeterReadingView.isArchitectureSupported());
        Host.installBackCamera(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeterReadingActivity.class);
        intent.putExtra(MeterReadingActivity.EXTRA_NUMBER_OF_COUNTERS, 1);
        intent.putExtra(MeterReadingActivity.EXTRA_INTEGER_DIGITS, 5);
        intent.putExtra(MeterReadingActivity.EXTRA_FRACTION_DIGITS, 0);
        intent.putExtra(MeterReadingActivity.EXTRA_METER_APPEARANCE, MeterAppearance.MECHANICAL_BLACK);
        ActivityController<MeterReadingActivity> c = Robolectric.buildActivity(MeterReadingActivity.class, intent).setup();
        MeterReadingActivity a = c.get();
        MeterReadingView v = a.getMeterReadingFragment().getMeterReadingView();
        System.err.println("view " + v + " " + v.getWidth() + "x" + v.getHeight());
        LiveCameraView p = Host.preview(v);
        Host.surfaceAvailable(p);
        System.err.println("camera " + Host.camera(p) + " size " + Host.camera(p).getParameters().getPreviewSize().width);
        for (int i = 0; i < 5 && !a.isFinishing(); i++) {
            Host.deliverFrame(p, Host.picture("number.png"));
            System.err.println("frame " + i + " finishing " + a.isFinishing());
        }
        System.err.println("result " + shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        if (r != null) {
            ArrayList<MeterReadingResult> list = r.getParcelableArrayListExtra(MeterReadingActivity.RESULT_EXTRA_READINGS);
            System.err.println("readings " + list);
        }
        YuvFrame f = new YuvFrame(Host.nv21(Host.picture("qr.png"), 640, 480), 640, 480, 0);
        System.err.println("bitmap " + f.toBitmap());
    }
}
