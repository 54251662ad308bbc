package com.lorlebex.meterreading;

public final class R {
    public static final class styleable {
        public static final int MeterReadingView_barcodeBorderColor = 0x00000000;
        public static final int MeterReadingView_barcodeBorderThickness = 0x00000001;
        public static final int MeterReadingView_barcodeCaptureAnimation = 0x00000002;
        public static final int MeterReadingView_barcodeFormats = 0x00000003;
        public static final int MeterReadingView_counterBorderColor = 0x00000004;
        public static final int MeterReadingView_counterBorderThickness = 0x00000005;
        public static final int MeterReadingView_debugOverlayVisible = 0x00000006;
        public static final int MeterReadingView_fractionDigits = 0x00000007;
        public static final int MeterReadingView_integerDigits = 0x00000008;
        public static final int MeterReadingView_meterAppearance = 0x00000009;
        public static final int MeterReadingView_meterReadingCaptureAnimation = 0x0000000a;
        public static final int MeterReadingView_numberOfCounters = 0x0000000b;
        public static final int MeterReadingView_regionOfDisinterestFillColor = 0x0000000c;
        public static final int MeterReadingView_regionOfInterestBorderColor = 0x0000000d;
        public static final int MeterReadingView_regionOfInterestBorderThickness = 0x0000000e;
        public static final int MeterReadingView_resultsOverlayVisible = 0x0000000f;
        public static final int MeterReadingView_timeout = 0x00000010;
        public static final int MeterReadingView_timeoutAfterLastDetection = 0x00000011;
        public static final int MeterReadingView_timeoutUnreadableCounter = 0x00000012;
        public static final int MeterReadingView_torchAutoMode = 0x00000013;
        public static final int MeterReadingView_videoAssetName = 0x00000014;
        public static final int MeterReadingView_zoom = 0x00000015;
        public static final int[] MeterReadingView = {
                0x7f030037, 0x7f030038, 0x7f030039, 0x7f03003a,
                0x7f0300ae, 0x7f0300af, 0x7f0300b5, 0x7f0300f7,
                0x7f030117, 0x7f030181, 0x7f030182, 0x7f030188,
                0x7f0301a5, 0x7f0301a6, 0x7f0301a7, 0x7f0301a8,
                0x7f030219, 0x7f03021a, 0x7f03021b, 0x7f03022f,
                0x7f030235, 0x7f030242
        };
    }

    public static final class id {
        public static final int auto_de_gas_home = 0x7f08005f;
        public static final int auto_de_water_home = 0x7f080060;
        public static final int automatic = 0x7f080061;
        public static final int eight = 0x7f0800a6;
        public static final int eleven = 0x7f0800a8;
        public static final int five = 0x7f0800bb;
        public static final int flash = 0x7f0800bd;
        public static final int four = 0x7f0800bf;
        public static final int invalid = 0x7f0800f3;
        public static final int lcd = 0x7f080133;
        public static final int lcd_edl21 = 0x7f080134;
        public static final int mechanical_black = 0x7f080141;
        public static final int mechanical_black_or_lcd_edl21 = 0x7f080142;
        public static final int mechanical_white = 0x7f080143;
        public static final int nine = 0x7f080157;
        public static final int none = 0x7f08015a;
        public static final int one = 0x7f080161;
        public static final int seven = 0x7f080196;
        public static final int six = 0x7f0801a3;
        public static final int ten = 0x7f0801cf;
        public static final int three = 0x7f0801db;
        public static final int twelve = 0x7f080212;
        public static final int two = 0x7f080213;
    }

    public static final class attr {
        public static final int barcodeBorderColor = 0x7f030037;
        public static final int barcodeBorderThickness = 0x7f030038;
        public static final int barcodeCaptureAnimation = 0x7f030039;
        public static final int barcodeFormats = 0x7f03003a;
        public static final int counterBorderColor = 0x7f0300ae;
        public static final int counterBorderThickness = 0x7f0300af;
        public static final int debugOverlayVisible = 0x7f0300b5;
        public static final int fractionDigits = 0x7f0300f7;
        public static final int integerDigits = 0x7f030117;
        public static final int meterAppearance = 0x7f030181;
        public static final int meterReadingCaptureAnimation = 0x7f030182;
        public static final int numberOfCounters = 0x7f030188;
        public static final int regionOfDisinterestFillColor = 0x7f0301a5;
        public static final int regionOfInterestBorderColor = 0x7f0301a6;
        public static final int regionOfInterestBorderThickness = 0x7f0301a7;
        public static final int resultsOverlayVisible = 0x7f0301a8;
        public static final int timeout = 0x7f030219;
        public static final int timeoutAfterLastDetection = 0x7f03021a;
        public static final int timeoutUnreadableCounter = 0x7f03021b;
        public static final int torchAutoMode = 0x7f03022f;
        public static final int videoAssetName = 0x7f030235;
        public static final int zoom = 0x7f030242;
    }
}
