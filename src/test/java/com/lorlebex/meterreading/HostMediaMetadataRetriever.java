package com.lorlebex.meterreading;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;

/**
 * The host's video decoder: every video plays the picture a test chose, and each frame taken is a
 * new bitmap of it, as on a device.
 */
@Implements(MediaMetadataRetriever.class)
public class HostMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
    /**
     * Shared by every retriever; play must be called before any metadata or frame is requested.
     */
    private static BufferedImage picture;

    /** Plays the picture as every video, and lets the media player prepare and start it. */
    static void play(BufferedImage picture) {
        HostMediaMetadataRetriever.picture = picture;
        // Every data source reports a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) {
            return String.valueOf(picture.getWidth());
        }
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) {
            return String.valueOf(picture.getHeight());
        }
        // Other keys keep the shadow's own answer.
        return super.extractMetadata(keyCode);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        // The time and option are ignored: every call returns a new bitmap of the same picture.
        int width = picture.getWidth(), height = picture.getHeight();
        return Bitmap.createBitmap(picture.getRGB(0, 0, width, height, null, 0, width), width, height, Bitmap.Config.ARGB_8888);
    }
}
