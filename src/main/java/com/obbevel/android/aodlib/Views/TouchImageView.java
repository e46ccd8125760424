/*
 * The touch listener passes every event to a ScaleGestureDetector, whose listener calls zoom with
 * the pinch factor and focus. Single-finger moves become pan calls. Both paths end in pan, which
 * clamps mMatrix and applies it. mScale records the current zoom and decides between the resting
 * scale type and MATRIX. mRestingScaleType holds the scale type to restore at 1. viewWidth and
 * viewHeight need to be set before zooming, because the FIT_XY start matrix and every clamp read
 * them.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * ImageView that zooms with two fingers, up to maxScale, and pans with one finger while zoomed.
 * At rest (scale 1) the picture keeps the view's own scale type; while zoomed the view draws with
 * a matrix that starts from the resting one. Zooming stays off until maxScale is raised above 1.
 * In a carousel the tool bar is hidden while the picture is zoomed, and the carousel asks
 * canScrollHorizontallyFroyo before it turns the page.
 */
public class TouchImageView extends ImageView {

    /**
     * Scale 1 is the resting picture; zoom never goes below it.
     */
    private static final float MIN_SCALE = 1f;

    /**
     * Starting equal to MIN_SCALE keeps onScaleBegin refusing pinches until setMaxZoom raises it.
     */
    protected float maxScale = MIN_SCALE;
    /**
     * Size the picture is kept inside while zoomed; the subclass keeps them in step with its
     * measured size.
     */
    protected int viewWidth;
    protected int viewHeight;
    /**
     * The carousel this view is a page of, if any.
     */
    protected AODCarouselView carouselView;

    /**
     * Zoom relative to the resting picture, always within MIN_SCALE and maxScale.
     */
    private float mScale = MIN_SCALE;
    private final Matrix mMatrix = new Matrix();
    private ScaleType mRestingScaleType;
    private ScaleGestureDetector mScaleDetector;

    public TouchImageView(Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setOnTouchListener(new PrivateOnTouchListener());
    }

    public void setMaxZoom(float max) {
        maxScale = max;
    }

    /**
     * Whether a zoomed picture still has hidden content on that side: a negative direction asks
     * about the left edge, a positive one about the right edge. A picture at rest never scrolls.
     */
    public boolean canScrollHorizontallyFroyo(int direction) {
        if (mScale <= MIN_SCALE || getDrawable() == null) {
            return false;
        }
        // One pixel of leeway, so an edge that pan has just aligned counts as reached.
        RectF bounds = getPictureBounds();
        // Example: a picture 1200 wide in a view 600 wide, drawn from -300 to 900, answers true
        // for both directions. Drawn from 0 to 1200, it answers true only for a positive
        // direction.
        return direction < 0 ? bounds.left < -1 : bounds.right > viewWidth + 1;
    }

    private RectF getPictureBounds() {
        Drawable drawable = getDrawable();
        // The drawable's intrinsic rectangle is mapped through mMatrix to where it is drawn in the
        // view; callers have already checked that the drawable is not null.
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(bounds);
        return bounds;
    }

    private void zoom(float factor, float focusX, float focusY) {
        // Example: with mScale 2, maxScale 3 and factor 2, the raw 4 is clamped to 3, and the
        // matrix below scales by 3/2 about the focus.
        float scale = Math.max(MIN_SCALE, Math.min(maxScale, mScale * factor));
        // Nothing changes when the clamp leaves the scale where it was, such as pinching out
        // further at maxScale or pinching in at rest.
        if (scale == mScale || getDrawable() == null) {
            return;
        }
        if (mScale == MIN_SCALE) {
            // Leaving rest: start from the matrix the resting scale type draws with.
            mRestingScaleType = getScaleType();
            // With FIT_XY, ImageView stretches the drawable through its bounds rather than through
            // a draw matrix, so getImageMatrix holds no scaling. Here the stretch into viewWidth
            // by viewHeight is built instead.
            if (mRestingScaleType == ScaleType.FIT_XY) {
                mMatrix.setRectToRect(new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
                        new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.FILL);
            } else {
                mMatrix.set(getImageMatrix());
            }
            // From here on the view draws with mMatrix, which pan applies through setImageMatrix.
            setScaleType(ScaleType.MATRIX);
            if (carouselView != null) {
                carouselView.hideToolBar();
            }
        }
        // Scaling by the ratio of the new scale to the old one, about the focus, keeps the point
        // under the fingers in place.
        mMatrix.postScale(scale / mScale, scale / mScale, focusX, focusY);
        mScale = scale;
        // Back at rest, the resting scale type draws again and mMatrix is ignored until zoom next
        // leaves rest and rebuilds it.
        if (mScale == MIN_SCALE) {
            setScaleType(mRestingScaleType);
            if (carouselView != null) {
                carouselView.displayToolBar();
            }
        } else {
            // A pan with no movement only re-clamps the picture after the scale has moved its
            // edges.
            pan(0, 0);
        }
    }

    /**
     * Moves the zoomed picture, keeping its edges outside the view, or centring it on an axis
     * where it is smaller than the view.
     */
    private void pan(float dx, float dy) {
        if (getDrawable() == null) {
            return;
        }
        mMatrix.postTranslate(dx, dy);
        RectF bounds = getPictureBounds();
        mMatrix.postTranslate(fitOffset(bounds.left, bounds.right, viewWidth),
                fitOffset(bounds.top, bounds.bottom, viewHeight));
        setImageMatrix(mMatrix);
    }

    /**
     * Gives the offset that puts one axis of the picture in place. Example with size 600: a
     * picture from -100 to 400 is smaller than the view, so the offset is (600-500)/2+100 = 150,
     * centring it at 50–550. A picture from 50 to 1250 gets -50. A picture from -700 to 500 gets
     * 100, bringing its right edge to 600.
     */
    private static float fitOffset(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The parents (a carousel, a list) must not take the gesture over while it zooms.
            if (maxScale > MIN_SCALE && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // Returning false ends the gesture, so onScale is never called while zooming is off.
            return maxScale > MIN_SCALE;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor is the change since the previous event, so zoom multiplies it into
            // the current scale.
            zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    /**
     * Zooms and pans. A gesture that neither zooms nor moves a zoomed picture is left to the
     * view's own touch handling (press, click), so the view must be clickable to see a whole
     * gesture.
     */
    protected class PrivateOnTouchListener implements OnTouchListener {
        private float mLastX;
        private float mLastY;
        private boolean mIsGestureTaken;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector sees every event, including DOWN and UP, so it can track a pinch even
            // while this listener returns false.
            mScaleDetector.onTouchEvent(event);
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Each new gesture starts untaken, so the view's own handling keeps it until it
                // becomes a zoom or a pan.
                mIsGestureTaken = false;
            } else if (action == MotionEvent.ACTION_MOVE && !mScaleDetector.isInProgress()
                    && event.getPointerCount() == 1 && mScale > MIN_SCALE) {
                // Reached only for one-finger moves while the picture is zoomed and no pinch is
                // running.
                float dx = event.getX() - mLastX;
                float dy = event.getY() - mLastY;
                // The touch slop applies only before the gesture is taken; after that every move
                // pans. Returning false also skips the mLastX update below, so small moves add up
                // from the last recorded point. Example: with a slop of 16 px, two 10 px moves
                // first return false and then pan 20 px.
                if (mIsGestureTaken || Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    pan(dx, dy);
                    take(event);
                } else {
                    return false;
                }
            } else if (mScaleDetector.isInProgress()) {
                // Once a pinch is running, the gesture is taken, so no click follows it.
                take(event);
            }
            // After a finger lifts, panning goes on from the finger that stays.
            int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
            mLastX = event.getX(index);
            mLastY = event.getY(index);
            // Returning true keeps the event from the view's own onTouchEvent, since a listener
            // that consumes an event stops it there.
            return mIsGestureTaken;
        }

        /**
         * The view's own handling, which saw the gesture start, is cancelled once this listener
         * takes it, so no press stays shown and no click follows.
         */
        private void take(MotionEvent event) {
            if (!mIsGestureTaken) {
                mIsGestureTaken = true;
                // The copy comes from MotionEvent's pool and is recycled once the view has handled
                // it.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                onTouchEvent(cancel);
                cancel.recycle();
            }
        }
    }
}
