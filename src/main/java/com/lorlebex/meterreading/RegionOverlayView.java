package com.lorlebex.meterreading;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay view class for a camera preview that displays detected content regions as rectangles and the title of the content.
 * <p>The view also displays a touch location with an animation.</p>
 */
class RegionOverlayView extends View {

    /**
     * Inner class for a rectangular marker representing a detected content region and its associated title.
     */
    private static class Marker {

        /**
         * Target rectangle in screen coordinates.
         */
        private Rect target = new Rect();
        /**
         * Target rectangle prior to the latest change in screen coordinates.
         */
        private Rect previous = new Rect();

        /**
         * Rotation angle in degrees for the target rectangle prior to the latest change.
         */
        private float previousAngle = 0.0f;

        /**
         * Current interpolated value between the previous and target rectangle.
         */
        private Rect current = new Rect();

        /**
         * Rotation angle in degrees for the target rectangle.
         */
        private float angle = 0.0f;

        /**
         * Value of the target rectangle.
         */
        private String value = "";

        /**
         * Instantiates a new marker by initializing all rectangles to the empty rectangle.
         */
        Marker() {

            super();
        }

        /**
         * Performs a linear interpolation between the previous rectangle and the target rectangle. The current rectangle is set to
         * the resulting interpolated value.
         *
         * @param progress value between 0.0 and 1.0. 1.0 results in the target rectangle.
         */
        private void interpolate(final double progress) {

            // Each edge is rounded separately, so at progress 0.5 a move from left 10 to left 21
            // gives 15.5, which rounds to 16. Progress 0.0 reproduces the previous rectangle.
            current.left = (int) Math.round(previous.left + (target.left - previous.left) * progress);
            current.top = (int) Math.round(previous.top + (target.top - previous.top) * progress);
            current.right = (int) Math.round(previous.right + (target.right - previous.right) * progress);
            current.bottom = (int) Math.round(previous.bottom + (target.bottom - previous.bottom) * progress);
        }

        /**
         * @param rectangle to return the distance to in screen coordinates.
         * @return Euclidean distance between the edge coordinates of rectangle and target.
         */
        double distanceTo(final Rect rectangle) {

            // This treats the four edges as one 4-D point. For example, offsets of 3, 4, 0 and 0
            // on left, top, right and bottom give a distance of 5.
            return Math.sqrt(Math.pow(rectangle.left - target.left, 2.0) + Math.pow(rectangle.top - target.top, 2.0) + Math.pow(rectangle.right - target
              .right, 2.0) + Math.pow(rectangle.bottom - target.bottom, 2.0));
        }

        /**
         * Sets a new target value for the marker and its rotation angle. Empty rectangles are ignored.
         *
         * @param newTarget updated target rectangle.
         * @param newAngle  the rotation angle for the new target rectangle.
         * @param newValue  the value String for the new target rectangle.
         */
        void setTarget(final Rect newTarget, final float newAngle, final String newValue) {

            // An empty rectangle leaves target, previous, angle and value unchanged, so the marker
            // keeps its last valid placement.
            if (newTarget.isEmpty()) {

                return;
            }

            // The old target becomes the start point before it is overwritten; reversing these
            // steps would make previous equal the new target, and no movement would be animated.
            previous.set(target);
            previousAngle = angle;
            target.set(newTarget);
            angle = newAngle;
            value = newValue;
        }

        /**
         * @param progress value between 0.0 and 1.0. 1.0 results in the target rotation angle.
         * @return rotation angle for the rectangle at the specified progress.
         */
        private float angleAt(final double progress) {

            return (float) (previousAngle + progress * (angle - previousAngle));
        }

        /**
         * Draws the marker on the specified canvas with the specified paint. The drawing occurs on the rectangle interpolated
         * between the previous and the target rectangle.
         *
         * @param canvas   to draw the marker rectangle on.
         * @param paint    to draw the marker rectangle with.
         * @param mode     VisualizationMode of the marker.
         * @param progress value between 0.0 and 1.0. 1.0 draws the rectangle at the target location.
         * @param text     the paint to draw the value String with.
         */
        void draw(final Canvas canvas, final Paint paint, final VisualizationMode mode, final double progress, final Paint text) {

            // None draws nothing. This also skips interpolate, so current keeps the values from
            // the last drawn frame.
            if (mode == VisualizationMode.None) {

                return;
            }

            // The save is matched by the restore at the end so that the rotation applies only to
            // this marker and not to later drawing on the shared canvas.
            canvas.save();
            interpolate(progress);
            // Current has to be interpolated before rotating because the pivot is the centre of
            // the interpolated rectangle, not of the target.
            canvas.rotate(angleAt(progress), current.centerX(), current.centerY());
            if (mode == VisualizationMode.Rectangle) {
                canvas.drawRect(current, paint);
            } else if (mode == VisualizationMode.Line) {
                int y = current.centerY();
                canvas.drawLine(current.left, y, current.right, y, paint);
            } else if (mode == VisualizationMode.Cross) {
                int x = current.centerX();
                int y = current.centerY();
                // Arm length is half the smaller side, so the cross always fits inside the
                // rectangle.
                int length = Math.min(current.width(), current.height()) / 2;
                canvas.drawLine(x, y - length, x, y + length, paint);
                canvas.drawLine(x - length, y, x + length, y, paint);
            } else if (mode == VisualizationMode.Bracket) {
                int y = current.centerY();
                // Half the stroke width is added to the bottom line at both ends so its ends cover
                // the outer halves of the vertical strokes and the corners look closed.
                int adj = (int) paint.getStrokeWidth() / 2;
                // left axis
                canvas.drawLine(current.left, y, current.left, current.bottom, paint);
                // bottom axis
                canvas.drawLine(current.left - adj, current.bottom, current.right + adj, current.bottom, paint);
                // right axis
                canvas.drawLine(current.right, current.bottom, current.right, y, paint);
            } else if (mode == VisualizationMode.EnclosingBrackets) {
                // Bracket arms are 20% of the rectangle height. For a height of 50 px, each
                // horizontal arm reaches 10 px inwards.
                int bracketLength = (int) (current.height() * 0.2f);
                int adj = (int) paint.getStrokeWidth() / 2;
                int left = current.left;
                int right = current.right;
                int top = current.top;
                int bottom = current.bottom;
                // left axis
                canvas.drawLine(left, top, left, bottom, paint);
                // left top axis
                canvas.drawLine(left - adj, top, left + bracketLength, top, paint);
                // left bottom axis
                canvas.drawLine(left - adj, bottom, left + bracketLength, bottom, paint);
                // right axis
                canvas.drawLine(right, top, right, bottom, paint);
                // right top axis
                canvas.drawLine(right - bracketLength, top, right + adj, top, paint);
                // right bottom axis
                canvas.drawLine(right - bracketLength, bottom, right + adj, bottom, paint);
            } else if (mode == VisualizationMode.Circle) {
                // The radius is half the smaller side, so the circle is inscribed in the
                // rectangle's shorter dimension.
                canvas.drawCircle(current.centerX(), current.centerY(), Math.min(current.width(), current.height()) / 2, paint);
            } else if (mode == VisualizationMode.Pixoculus) {
                int centerX = current.centerX();
                int centerY = current.centerY();
                int adj = (int) paint.getStrokeWidth() / 2;
                int length = Math.min(current.width(), current.height()) / 2;
                // The inner square's half-side is 15% of the half-length. A length of 100 px gives
                // a 30 px wide square.
                int innerLength = (int) (length * 0.15);
                // draw inner square
                canvas.drawRect(new Rect(centerX - innerLength, centerY - innerLength, centerX + innerLength, centerY + innerLength), paint);
                int left = centerX - length;
                // In this variant, top holds the bottom edge of the figure (centre plus length).
                int top = centerY + length;
                // left axis
                canvas.drawLine(left, top + adj, left, centerY, paint);
                // bottom axis
                canvas.drawLine(left, top, centerX, top, paint);
                // right ellipsis bow
                canvas.drawArc(new RectF(left, centerY - length, centerX + length, top), -180.0f, 270.0f, false, paint);
            }
            // This undoes the rotation from canvas.rotate above.
            canvas.restore();
        }
    }

    /**
     * Tag for log output.
     */
    private final String logTag = RegionOverlayView.class.getName();

    /**
     * Paint with which to draw the border of the markers.
     */
    private Paint borderPaint;
    /**
     * Paint with which to draw the text of the markers.
     */
    private Paint textPaint;

    /**
     * Paint with which to draw a focus circle.
     */
    private Paint centerPaint;
    /**
     * Paint with which to fill the focus circle.
     */
    private Paint centerFillPaint;

    /**
     * Marker objects
     */
    private List<Marker> markers;

    /**
     * Mode in which the markers are visualized.
     */
    private VisualizationMode mode;

    /**
     * CameraPreviewView for the mapping of camera coordinate space to this view's screen coordinate space.
     */
    private CameraPreviewView mapper;

    /**
     * X value of a touch location in pixels.
     */
    private float touchX;

    /**
     * Y value of a touch location in pixels.
     */
    private float touchY;

    /**
     * This view's current focus circle radius in pixels.
     */
    private float touchRadius;

    /**
     * ValueAnimator for animating the focus circle's radius.
     */
    private ValueAnimator touchAnimator;

    /**
     * Time in millis since 1970 at which the last touch animation ended.
     */
    private long lastTouchTime = 0L;

    /**
     * Progress of the marker animation between 0.0 and 1.0. 1.0 places the markers at their targets.
     */
    private float fadeProgress = 1.0f;

    /**
     * Animator for moving the markers towards their targets.
     */
    private ValueAnimator fadeAnimator;

    /**
     * Countdown timer that resets the markers to the default layout after 2500 milliseconds.
     */
    private CountDownTimer layoutTimer;

    /**
     * Vertical position of the centre of the metre and its bounding box as a fraction of screen height,
     * where 0 is top of the screen and 1 is bottom of the screen. Defaults to 0.33.
     */
    private float centerYRatio = (float) 1 / (float) 3;

    /**
     * Instantiates a new RegionOverlayView object with the specified border and text color.
     *
     * @param context      to create this view in.
     * @param borderColor  color integer for the region rectangles.
     * @param textColor    color integer for the title text.
     * @param mode         VisualizationMode of the markers.
     * @param centerYRatio Vertical position of the centre of the metre as a fraction of screen height,
     *                     where 0 is top of the screen and 1 is bottom of the screen.
     */
    RegionOverlayView(final Context context, final int borderColor, final int textColor, final VisualizationMode mode, final float centerYRatio) {

        super(context);
        initialize(borderColor, textColor, mode, centerYRatio);
    }

    /**
     * @return the color integer of the text.
     */
    int getTextColor() {

        return textPaint.getColor();
    }

    /**
     * @return the color integer of the rectangle borders.
     */
    int getBorderColor() {

        return borderPaint.getColor();
    }

    /**
     * Sets the border color of the rectangle view.
     *
     * @param color new color integer for the rectangle borders.
     */
    void setBorderColor(final int color) {

        borderPaint.setColor(color);
        invalidate();
    }

    /**
     * Sets the color of the content title text
     *
     * @param color color integer for the text.
     */
    void setTextColor(final int color) {

        textPaint.setColor(color);
        invalidate();
    }

    /**
     * @return width of the borders in pixels.
     */
    float getBorderThickness() {

        return borderPaint.getStrokeWidth();
    }

    /**
     * Sets the border thickness of the rectangle view.
     *
     * @param thickness new thickness in pixels of the rectangle borders.
     */
    void setBorderThickness(final float thickness) {

        borderPaint.setStrokeWidth(thickness);
        invalidate();
    }

    /**
     * Sets the visualization mode and redraws everything.
     *
     * @param mode of visualization.
     */
    void setMode(final VisualizationMode mode) {

        this.mode = mode;
        invalidate();
    }

    /**
     * Stores the specified mapper for the mapping of the mapper coordinate space to this view's screen coordinate space.
     *
     * @param mapper mapping between the mapper coordinate space and the view's screen coordinate space.
     */
    void setMapper(final CameraPreviewView mapper) {

        this.mapper = mapper;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {

        DebugLog.logDebug(logTag, "onRestoreInstanceState()");

        // This cast relies on the state being the Bundle built in onSaveInstanceState; the keys
        // read here must match the ones written there.
        Bundle bundle = (Bundle) state;
        // The superclass has to receive its own nested state, not the whole bundle.
        super.onRestoreInstanceState(bundle.getParcelable("STATE_SUPER"));
        setBorderColor(bundle.getInt("STATE_BORDER_COLOR"));
        setBorderThickness(bundle.getFloat("STATE_BORDER_THICKNESS"));
        setTextColor(bundle.getInt("STATE_TEXT_COLOR"));
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        DebugLog.logDebug(logTag, "onSaveInstanceState()");

        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putParcelable("STATE_SUPER", superState);
        bundle.putInt("STATE_BORDER_COLOR", getBorderColor());
        bundle.putFloat("STATE_BORDER_THICKNESS", getBorderThickness());
        bundle.putInt("STATE_TEXT_COLOR", getTextColor());
        return bundle;
    }

    /**
     * Initializes all fields with default values and fixed attributes.
     *
     * @param borderColor  color integer for the borders.
     * @param textColor    color integer for the text.
     * @param mode         VisualizationMode of the markers.
     * @param centerYRatio Vertical position of the centre of the metre as a fraction of screen height,
     *                     where 0 is top of the screen and 1 is bottom of the screen.
     */
    private void initialize(final int borderColor, final int textColor, final VisualizationMode mode, final float centerYRatio) {

        // paint with which to draw the region rectangle
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);
        borderPaint.setColor(borderColor);
        // Setting alpha after the color overrides the alpha part of borderColor, so borders are
        // always drawn at half opacity.
        borderPaint.setAlpha(128);
        borderPaint.setStrokeWidth(DensityUtils.dpToPx(this, 2.0f));
        borderPaint.setStyle(Paint.Style.STROKE);

        // paint with which to draw the region title
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setTextSize(DensityUtils.dpToPxRounded(this, 12));
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);

        // paint with which to draw a focus circle
        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setDither(true);
        centerPaint.setColor(Color.WHITE);
        centerPaint.setAlpha(255);
        centerPaint.setStrokeWidth(DensityUtils.dpToPx(this, 1.0f));
        centerPaint.setStyle(Paint.Style.STROKE);

        // paint with which to fill the focus circle
        centerFillPaint = new Paint();
        centerFillPaint.setAntiAlias(true);
        centerFillPaint.setDither(true);
        centerFillPaint.setColor(Color.WHITE);
        centerFillPaint.setAlpha(128);
        centerFillPaint.setStyle(Paint.Style.FILL);

        // animator to animate a focus circle
        touchAnimator = ValueAnimator.ofFloat(DensityUtils.dpToPx(this, 50.0f), DensityUtils.dpToPx(this, 25.0f));
        touchAnimator.setDuration(200L);
        touchAnimator.setRepeatCount(0);
        touchAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {

                touchRadius = (Float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        touchAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animator) {
            }

            @Override
            public void onAnimationEnd(final Animator animator) {

                // onDraw keeps the ring visible for 1000 ms after this time.
                lastTouchTime = System.currentTimeMillis();
                // Nothing else schedules a redraw once the animation stops, so this one-shot timer
                // calls invalidate after the 1000 ms window so the ring is erased.
                new CountDownTimer(1000, 1000) {

                    @Override
                    public void onTick(final long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {

                        invalidate();
                    }
                }.start();
            }

            @Override
            public void onAnimationCancel(final Animator animator) {
            }

            @Override
            public void onAnimationRepeat(final Animator animator) {
            }
        });
        touchAnimator.setInterpolator(new DecelerateInterpolator());

        this.mode = mode;
        this.centerYRatio = centerYRatio;

        fadeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeAnimator.setDuration(400L);
        fadeAnimator.setRepeatCount(0);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {

                fadeProgress = (Float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });

        // This timer is restarted whenever regions arrive. It only fires after 2500 ms without new
        // regions, and then sends every marker back to one centred default rectangle.
        layoutTimer = new CountDownTimer(2500, 2500) {

            @Override
            public void onTick(final long timeoutMillis) {
            }

            @Override
            public void onFinish() {

                int x = getWidth() / 2;
                // The default rectangle is horizontally centred and placed at centerYRatio of the
                // height. With a height of 1800 and a ratio of 1/3, y is 600.
                int y = (int) (getHeight() * RegionOverlayView.this.centerYRatio);

                // draw a rectangle 66% of the smaller screen dimension and 6% of the larger screen dimension.
                int width;
                int height;
                // The percentages are taken from the smaller and larger dimensions. For example,
                // 1080x1920 portrait gives 712x115 px before the minimum size is applied.
                if (getHeight() > getWidth()) {

                    width = (int) (getWidth() * 0.66f);
                    height = (int) (getHeight() * 0.06f);
                } else {

                    width = (int) (getHeight() * 0.66f);
                    height = (int) (getWidth() * 0.06f);
                }

                // ensure at least 200 dp by 30 dp
                width = Math.max(DensityUtils.dpToPxRounded(RegionOverlayView.this, 200), width);
                height = Math.max(DensityUtils.dpToPxRounded(RegionOverlayView.this, 30), height);

                // All markers get the same rectangle, so with several markers they overlap after
                // the reset.
                Rect rect = new Rect(x - width / 2, y - height / 2, x + width / 2, y + height / 2);
                for (int i = 0; i < markers.size(); i++) {
                    markers.get(i).setTarget(rect, 0.0f, "");
                }
                // This animates from each marker's previous target to the default rectangle.
                fadeAnimator.start();
            }
        };
    }

    /**
     * Creates Marker objects for the current layout so that they can be animated from now on. If <code>count</code> is
     * <code>0</code>, a single empty marker object is created.
     *
     * @param count the number of region rectangles in the current image (or a single empty Marker if 0).
     */
    private void layoutMarkers(final int count) {

        // can not create markers without a mapper
        if (mapper == null) {

            // Without a mapper, markers stays null and onDraw draws no markers.
            return;
        }

        int numberOfRectangles = count;
        if (numberOfRectangles == 0) {

            // A count of zero still gets one marker so that a default rectangle is always
            // available to animate from.
            numberOfRectangles = 1;
        }

        // create new marker objects, if necessary
        if ((markers == null) || (markers.size() != numberOfRectangles)) {

            // Markers are recreated only when the count changes. Reused markers keep their state,
            // so their next setTarget animates from the old target.
            markers = new ArrayList<>(numberOfRectangles);
            for (int i = 0; i < numberOfRectangles; i++) {
                markers.add(new Marker());
            }
        }

        int x = getWidth() / 2;
        int y = (int) (getHeight() * centerYRatio);

        // draw a vertical stack of rectangles 66% of the smaller screen dimension and 6% of the larger screen dimension.
        int width;
        int height;
        if (getHeight() > getWidth()) {

            width = (int) (getWidth() * 0.66f);
            height = (int) (getHeight() * 0.06f);
        } else {

            width = (int) (getHeight() * 0.66f);
            height = (int) (getWidth() * 0.06f);
        }

        // ensure at least 200 dp by 30 dp
        width = Math.max(DensityUtils.dpToPxRounded(this, 200), width);
        height = Math.max(DensityUtils.dpToPxRounded(this, 30), height);

        // create rectangle
        for (int i = 0; i < markers.size(); i++) {
            // Rectangles are stacked downward with a pitch of 1.5 times their height, which leaves
            // a gap of half a height. With a height of 100, marker 1 spans y+50 to y+150.
            Rect rectangle = new Rect(x - width / 2, y - height / 2 + (i * height * 3 / 2), x + width / 2, y + height / 2 + (i * height * 3 / 2));

            markers.get(i).setTarget(rectangle, 0.0f, "");
        }
    }

    /**
     * Sets the rectangles for the specified list of content regions as the new target value of the marker. If markers do not exist
     * yet, this method creates them first.
     *
     * @param regions List of regions to draw or <code>null</code>.
     */
    void setRegions(final List<ContentRegion> regions) {

        // Markers are laid out lazily on the first call, including calls with null or empty
        // regions, which get one marker.
        if ((markers == null) || (markers.size() == 0)) {

            layoutMarkers((regions == null) ? 1 : regions.size());

            invalidate();
        }

        // restart the timer that resets the markers to the default layout
        if ((regions != null) && (regions.size() > 0)) {

            // New regions that arrive while a move is still animating are dropped, so the markers
            // are not retargeted mid-animation. The reset timer below is still restarted.
            if (!fadeAnimator.isRunning()) {

                // map coordinates
                if (regions.size() == 1) {

                    // single marker to animate
                    ContentRegion region = regions.get(0);

                    for (final Marker marker : markers) {
                        // The region centre and size are turned into camera-space edges, then
                        // mapped to screen space.
                        Rect rectangle = mapper.toScreenRect(
                          new Rect((int) (region.x - region.width / 2.0f), (int) (region.y - region.height / 2.0f),
                            (int) (region.x + region.width / 2.0f), (int) (region.y + region.height / 2.0f)));
                        marker.setTarget(rectangle, region.angle, region.value);
                    }
                } else {

                    // find the bounding box that is closest to each marker
                    if (markers.size() < regions.size()) {

                        Marker template = markers.get(0);

                        for (int i = markers.size(); i < regions.size(); i++) {

                            Marker marker = new Marker();
                            marker.setTarget(template.target, template.angle, "");
                            markers.add(marker);
                        }
                    }
                    // Each marker is matched at most once. Regions are handled in list order, and
                    // each one takes the nearest remaining marker, so an earlier region can take a
                    // marker that suits a later one better.
                    List<Marker> rest = new ArrayList<>(markers);
                    for (final ContentRegion region : regions) {

                        double distance = Double.MAX_VALUE;
                        Marker best = null;

                        Rect rectangle = mapper.toScreenRect(
                          new Rect((int) (region.x - region.width / 2.0f), (int) (region.y - region.height / 2.0f),
                            (int) (region.x + region.width / 2.0f), (int) (region.y + region.height / 2.0f)));
                        for (final Marker marker : rest) {
                            double newDistance = marker.distanceTo(rectangle);
                            // Strict less-than means that, on a tie, the first marker in the list
                            // wins.
                            if (newDistance < distance) {
                                distance = newDistance;
                                best = marker;
                            }
                        }
                        if (best != null) {
                            best.setTarget(rectangle, region.angle, region.value);
                            // Markers that are left over when there are more markers than regions
                            // keep their current target.
                            rest.remove(best);
                        }
                    }
                }
                fadeAnimator.start();
            }
            // Cancel before start restarts the 2500 ms countdown from now instead of letting the
            // earlier one run out.
            layoutTimer.cancel();
            layoutTimer.start();
        }
    }

    /**
     * Starts a circle animation at the specified screen coordinates.
     *
     * @param x screen coordinate of the touch location.
     * @param y screen coordinate of the touch location.
     */
    void startTouch(final float x, final float y) {

        touchX = x;
        touchY = y;

        // Starting the animator again while it runs restarts it from 50 dp at the new location.
        touchAnimator.start();
    }

    /**
     * Draws the contents of this view. The contents consist of the rectangles for each content region and the title.
     *
     * @param canvas pre-configured and sized canvas for drawing.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        
        super.onDraw(canvas);
        
        canvas.save();

        // draw the marker rectangles
        if (markers != null) {

            for (final Marker marker : markers) {
                marker.draw(canvas, borderPaint, mode, fadeProgress, textPaint);
                // Titles are drawn only while the mapper shows its debug overlay. They use the
                // current interpolated rectangle's top-left as the text baseline origin, without
                // the marker's rotation.
                if (mapper.isDebugOverlayVisible()) {
                    canvas.drawText(marker.value, marker.current.left, marker.current.top, textPaint);
                }
            }
        }

        // draw the touch location
        if (touchAnimator.isRunning() || (System.currentTimeMillis() - lastTouchTime < 1000L)) {

            canvas.drawCircle(touchX, touchY, touchRadius, centerPaint);

            if (touchAnimator.isRunning()) {

                canvas.drawCircle(touchX, touchY, DensityUtils.dpToPx(this, 50.0f) - touchRadius, centerFillPaint);
            }
        }

        canvas.restore();
    }

    /**
     * Cancels the animations when the view is detached.
     */
    @Override
    protected void onDetachedFromWindow() {
        
        super.onDetachedFromWindow();
        
        // Cancelling stops update listeners from invalidating a detached view, and the layout
        // timer from moving the markers of a detached view. The one-shot redraw timer is not
        // cancelled here.
        touchAnimator.cancel();
        fadeAnimator.cancel();
        layoutTimer.cancel();
    }
}
