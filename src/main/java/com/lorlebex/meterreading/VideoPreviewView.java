package com.lorlebex.meterreading;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Preview that plays a looping video asset instead of a camera and feeds its frames to the preview
 * listener as NV21 YUV data, so the detection pipeline can run without a camera.
 */
class VideoPreviewView extends CameraPreviewView {
	/** Name used in log output */
	private static final String LOG_TAG = "com.lorlebex.meterreading.l";

	/** Name of the video asset to use */
	private String videoAssetName;
	
	/** App context */
	private Context context;
	
	/** MediaPlayer instance */
	private MediaPlayer mediaPlayer;
	private MediaMetadataRetriever metadataRetriever;

	/** Timer used to process frames */
	private Timer frameTimer;
    
	/**
     * Creates a new preview view in the given parent
     *
     * @param context The context to use
     * @param attrs The set of attributes to use
     */
    public VideoPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs, false);
        this.context = context;
		    	    
	    TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(
	            attrs,
	            R.styleable.MeterReadingView,
	            0, 0);

	    try
	    {
			// May be null when the attribute is absent; openCamera then fails to open the asset.
			videoAssetName = typedArray.getString(R.styleable.MeterReadingView_videoAssetName);
		}
	    finally
	    {
            typedArray.recycle();
	    }
	}

    /**
     * Creates a new preview view in the given parent
     *
     * @param context The context to use
     * @param videoAssetName The name of the video asset to play
     */
    public VideoPreviewView(Context context, String videoAssetName) {
        super(context, false);
        this.context = context;

		this.videoAssetName = videoAssetName;
	}

	@Override
	protected boolean startPreview()
	{
		try
		{
			// The player draws to the SurfaceView holder, so this class needs the base view built
			// with useTextureView false, as both constructors do.
			mediaPlayer.setDisplay(surfaceView.getHolder());
			mediaPlayer.prepare();
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
			
			frameTimer = new Timer(true);
			
			// After an initial 120 ms delay, a frame is pulled every 40 ms, about 25 per second,
			// on a daemon timer thread, not the UI thread.
			frameTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// previewWidth and previewHeight come from the video metadata in openCamera;
					// non-positive sizes skip the frame.
					if(null != previewListener && previewWidth > 0 && previewHeight > 0) {
						Bitmap frame = null;
						// The lock keeps releasePreview from releasing the player and the
						// retriever during the grab; after it, the player is null.
						synchronized (VideoPreviewView.this) {
							if(null != mediaPlayer) {
								int position = mediaPlayer.getCurrentPosition();

								// getCurrentPosition is in milliseconds and getFrameAtTime expects
								// microseconds, so 2500 ms becomes 2500000 µs.
								frame = metadataRetriever.getFrameAtTime(1000L * position, MediaMetadataRetriever.OPTION_CLOSEST);
							}
						}
						
						if(null != frame) {
							// Assumes the bitmap is at least previewWidth by previewHeight;
							// getPixels throws on a smaller frame.
							byte[] yuvData = bitmapToYuv(previewWidth, previewHeight, frame);
							
							// Create the YUV frame that must be provided to the listener
							YuvFrame yuvFrame = new YuvFrame(yuvData, previewWidth, previewHeight, 0);
							
							previewListener.onFrame(VideoPreviewView.this, yuvFrame);
						}
					}
				}
				
				private byte[] bitmapToYuv(int width, int height, Bitmap frame) {
					int[] argb = new int[width * height];
					
					frame.getPixels(argb, 0, width, 0, 0, width, height);

					// NV21 size is a full Y plane plus a quarter-size plane for V and U together:
					// 1280x800 gives 1024000 + 512000 = 1536000 bytes.
					byte[] yuv = new byte[(width * height) * 3 / 2];
					argbToYuv(yuv, argb, width, height);

					// The bitmap is recycled here, so it must not be used after conversion.
					frame.recycle();
					
					return yuv;
				}

	            void argbToYuv(byte[] yuv, int[] argb, int width, int height) {
	                int frameSize = width * height;

	                int yIndex = 0;
	                // Interleaved V/U samples start right after the Y plane.
	                int uvIndex = frameSize;

	                int R, G, B, Y, U, V;
	                int index = 0;
	                for (int j = 0; j < height; j++) {
	                    uvIndex = frameSize + (j / 2) * width;
	                    for (int i = 0; i < width; i++) {

	                        R = (argb[index] & 0xff0000) >> 16;
	                        G = (argb[index] & 0xff00) >> 8;
	                        B = (argb[index] & 0xff) >> 0;

	                        // well known RGB to YUV algorithm
	                        Y = ( (  66 * R + 129 * G +  25 * B + 128) >> 8) +  16;
	                        // Fixed-point BT.601 coefficients scaled by 256; the +128 rounds
	                        // before the shift.
	                        U = ( ( -38 * R -  74 * G + 112 * B + 128) >> 8) + 128;
	                        V = ( ( 112 * R -  94 * G -  18 * B + 128) >> 8) + 128;

	                        // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
	                        //    meaning for every 4 Y pixels there are 1 V and 1 U.  Note the sampling is every other
	                        //    pixel AND every other scanline.
	                        yuv[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
	                        // Chroma is taken from the top-left pixel of each full 2x2 block; an
	                        // odd last column or row has no chroma pair.
	                        if (j % 2 == 0 && i % 2 == 0 && i + 1 < width && j + 1 < height) { 
	                            // NV21 stores V before U in each pair.
	                            yuv[uvIndex++] = (byte)((V<0) ? 0 : ((V > 255) ? 255 : V));
	                            yuv[uvIndex++] = (byte)((U<0) ? 0 : ((U > 255) ? 255 : U));
	                        }

	                        index ++;
	                    }
	                }
	            }
			}, 120, 40);
			
			return true;
		}
		catch(IOException ex) {
			Log.e(LOG_TAG, "Could not start preview", ex);
			return false;
		}
	}

	@Override
	protected void stopPreview() {
		if(null != mediaPlayer) {
			// stop is used here, and releasePreview then releases the player, so the next start
			// goes through openCamera again.
			mediaPlayer.stop();
		}
		
		if(null != frameTimer) {
			frameTimer.cancel();
		}
	}
	
	@Override
	protected com.lorlebex.meterreading.CameraState openCamera() {
		// A new retriever is made on every open.
		metadataRetriever = new MediaMetadataRetriever();
		
		AssetManager assetManager = context.getAssets();
		
		try {
			AssetFileDescriptor afd = assetManager.openFd(videoAssetName);
			
			mediaPlayer = new MediaPlayer();
			// Player and retriever read the same asset range, so grabbed frames match the playing
			// video.
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			metadataRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// Both have their data source now, so the descriptor may be closed.
			afd.close();
			
			String width 	= metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String height 	= metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			
			// parseInt throws NumberFormatException if the metadata is missing; only IOException
			// is caught here.
			previewHeight = Integer.parseInt(height);
			previewWidth  = Integer.parseInt(width);
		}
		catch(IOException ex) {
			Log.e(LOG_TAG, "Could not open media file", ex);
			if(null != mediaPlayer) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		
		// NO_CAMERA is reported if the player was never created, such as when the asset could not
		// be opened, or was released because its data source could not be set.
		return mediaPlayer != null ? CameraState.OK : CameraState.NO_CAMERA;
	}

	@Override
	protected synchronized void releasePreview() {
		if(null != mediaPlayer) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		if(null != metadataRetriever) {
			try {
				metadataRetriever.release();
			}
			catch(IOException ex) {
				Log.e(LOG_TAG, "Could not release the media retriever", ex);
			}
			metadataRetriever = null;
		}
		
		if(null != frameTimer) {
			frameTimer.cancel();
			frameTimer.purge();
			frameTimer = null;
		}
	}

	@Override
	public int getDisplayRotation() {
		// Video frames are never rotated, so applyRotation leaves the width and height unchanged.
		return 0;
	}

	@Override
	boolean disableAutoFocus() {
		return false;
	}

	@Override
	public boolean setTorchEnabled(boolean enabled) {
		return false;
	}

	@Override
	void setContinuousFocusPreferred(boolean enabled) {
	}

	@Override
	boolean cancelAutoFocus() {
		return false;
	}

	@Override
	boolean enableAutoFocus() {
		return false;
	}

	@Override
	boolean focusOnRegions(List<RectF> regionList) {
		return false;
	}

	@Override
	void applyFocusMode() {
	}

	@Override
	public boolean isTorchOn() {
		return false;
	}

	@Override
	boolean isAutoFocusEnabled() {
		return false;
	}

	@Override
	boolean isAutoFocusing() {
		return false;
	}

	@Override
	String getFocusMode() {
		return null;
	}

	@Override
	public boolean hasTorch() {
		return false;
	}
}
