// Working replacement for the draggable panel library's DraggableView, written from AODVideoOverlayLayout and its callers.
package com.github.pedrovgs;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * A drag view (at the top, topViewHeight tall) over a second view (below it). The drag view is
 * dragged down and shrinks toward the bottom-right corner by the scale factors and margins, then
 * snaps to maximized or minimized; the second view fades out as it goes. Minimized, the drag view
 * can be swiped off to the left or right to close. Subclasses set dragView and secondView, add
 * them as children and call initializeViewDragHelper; the base calls initializeTransformer on
 * every size change, notifyOnViewPositionChanged on every move, onViewDragEventDetected once per
 * touch drag, and the listener when the drag view comes to rest.
 */
public class DraggableView extends RelativeLayout {

    private static final int AXIS_NONE = 0, AXIS_VERTICAL = 1, AXIS_HORIZONTAL = 2;

    protected View dragView;
    protected View secondView;

    private ViewDragHelper dragHelper;
    private DraggableListener listener;
    private final Set<Integer> touchSensitiveViewIds = new HashSet<>();

    // Settings
    private boolean topViewResize; // true: the drag view is laid out smaller; false: it is scaled
    private float xTopViewScaleFactor = 1f;
    private float yTopViewScaleFactor = 1f;
    private int topViewHeight;
    private int topViewMarginBottom;
    private int topViewMarginRight;
    private boolean horizontalAlphaEffectEnabled;
    private boolean clickToMaximizeEnabled;
    private boolean clickToMinimizeEnabled;

    // State: 0 maximized .. 1 minimized, and the sideways offset of a minimized drag view
    private float dragOffset;
    private int horizontalOffset;

    // The current gesture
    private float downX, downY, lastX, lastY;
    private int axis;
    private boolean touchSensitive, dragReported, moved;

    private final Runnable settler = new Runnable() {
        @Override
        public void run() {
            if (dragHelper.continueSettling(false)) {
                postOnAnimation(this);
            }
        }
    };

    /**
     * Takes no XML attributes, so every setting stays at the defaults above until its setter is
     * called; the library's DraggableView is built with attributes and reads its settings from
     * them.
     */
    public DraggableView(Context context) {
        super(context);
    }

    /** Called with the drag view's new position on every move, dragged or settling. */
    protected void notifyOnViewPositionChanged(int left, int top, int dx, int dy) {
    }

    /** Called once per touch gesture, when the drag view first moves under the finger. */
    protected void onViewDragEventDetected() {
    }

    public void maximize() {
        slideTo(0f);
    }

    public void minimize() {
        slideTo(1f);
    }

    public boolean isMinimizedState() {
        return dragOffset == 1f;
    }

    protected int getTopViewHeight() {
        return topViewHeight;
    }

    /** Touches that start on this view (a descendant's id) are left to it and never drag. */
    public void registerTouchSensitiveView(int viewId) {
        touchSensitiveViewIds.add(viewId);
    }

    public void setDraggableListener(DraggableListener listener) {
        this.listener = listener;
    }

    public void setTopViewResize(boolean topViewResize) {
        this.topViewResize = topViewResize;
    }

    public void setXTopViewScaleFactor(float xTopViewScaleFactor) {
        this.xTopViewScaleFactor = xTopViewScaleFactor;
    }

    public void setYTopViewScaleFactor(float yTopViewScaleFactor) {
        this.yTopViewScaleFactor = yTopViewScaleFactor;
    }

    public void setTopViewHeight(int topViewHeight) {
        this.topViewHeight = topViewHeight;
    }

    public void setTopViewMarginBottom(int topViewMarginBottom) {
        this.topViewMarginBottom = topViewMarginBottom;
    }

    public void setTopViewMarginRight(int topViewMarginRight) {
        this.topViewMarginRight = topViewMarginRight;
    }

    public void setHorizontalAlphaEffectEnabled(boolean horizontalAlphaEffectEnabled) {
        this.horizontalAlphaEffectEnabled = horizontalAlphaEffectEnabled;
    }

    public void setClickToMaximizeEnabled(boolean clickToMaximizeEnabled) {
        this.clickToMaximizeEnabled = clickToMaximizeEnabled;
    }

    public void setClickToMinimizeEnabled(boolean clickToMinimizeEnabled) {
        this.clickToMinimizeEnabled = clickToMinimizeEnabled;
    }

    protected void initializeViewDragHelper() {
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    /** Clears the drag view's transformation and applies the current drag offset to this size. */
    protected void initializeTransformer() {
        dragView.setScaleX(1f);
        dragView.setScaleY(1f);
        dragView.setTranslationX(0f);
        transform();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initializeTransformer();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        boolean shrink = topViewResize;
        dragView.measure(
                MeasureSpec.makeMeasureSpec(shrink ? Math.round(width * widthScale()) : width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(shrink ? Math.round(topViewHeight * heightScale()) : topViewHeight, MeasureSpec.EXACTLY));
        if (secondView != null) {
            secondView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - topViewHeight), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (secondView != null) {
            secondView.layout(0, topViewHeight, r - l, topViewHeight + secondView.getMeasuredHeight());
        }
        if (dragView.getParent() == this) {
            int left = restingLeft(dragOffset) + horizontalOffset;
            int top = Math.round(dragOffset * minimizedTop());
            dragView.layout(left, top, left + dragView.getMeasuredWidth(), top + dragView.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragHelper == null) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
        }
        lastX = ev.getX();
        lastY = ev.getY();
        if (touchSensitive) {
            return false;
        }
        // A tap on the drag view that would maximize or minimize it is taken from its children.
        boolean tapToToggle = ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnDragView(lastX, lastY)
                && (isMinimizedState() ? clickToMaximizeEnabled : dragOffset == 0f && clickToMinimizeEnabled);
        return dragHelper.shouldInterceptTouchEvent(ev) || tapToToggle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragHelper == null) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
            // Minimized, only the drag view takes touches; the rest go to what lies underneath.
            if (isMinimizedState() && !isOnDragView(downX, downY)) {
                return false;
            }
        }
        lastX = ev.getX();
        lastY = ev.getY();
        if (touchSensitive) {
            return true;
        }
        dragHelper.processTouchEvent(ev);

        if (action == MotionEvent.ACTION_UP && Math.hypot(lastX - downX, lastY - downY) < dragHelper.getTouchSlop()
                && isOnDragView(lastX, lastY)) {
            if (isMinimizedState()) {
                if (clickToMaximizeEnabled) {
                    maximize();
                }
            } else if (dragOffset == 0f && clickToMinimizeEnabled) {
                minimize();
            }
        }
        return true;
    }

    private void startGesture(MotionEvent ev) {
        downX = lastX = ev.getX();
        downY = lastY = ev.getY();
        axis = AXIS_NONE;
        dragReported = false;
        touchSensitive = isOnTouchSensitiveView(ev);
    }

    private boolean isOnTouchSensitiveView(MotionEvent ev) {
        int[] location = new int[2];
        for (int id : touchSensitiveViewIds) {
            View view = findViewById(id);
            if (view != null && view.isShown()) {
                view.getLocationOnScreen(location);
                if (ev.getRawX() >= location[0] && ev.getRawX() < location[0] + view.getWidth()
                        && ev.getRawY() >= location[1] && ev.getRawY() < location[1] + view.getHeight()) {
                    return true;
                }
            }
        }
        return false;
    }

    // Where the drag view shows, with its scale and translation
    private float visualLeft() {
        return dragView.getLeft() + dragView.getTranslationX();
    }

    private float visualWidth() {
        return dragView.getWidth() * dragView.getScaleX();
    }

    private boolean isOnDragView(float x, float y) {
        return x >= visualLeft() && x < visualLeft() + visualWidth()
                && y >= dragView.getTop() && y < dragView.getTop() + dragView.getHeight() * dragView.getScaleY();
    }

    // Size of the drag view relative to its full size at the current offset
    private float widthScale() {
        return 1f - dragOffset * (1f - 1f / xTopViewScaleFactor);
    }

    private float heightScale() {
        return 1f - dragOffset * (1f - 1f / yTopViewScaleFactor);
    }

    // Top and left of the minimized drag view: its bottom-right corner sits at the margins
    private int minimizedTop() {
        return Math.max(0, getHeight() - topViewMarginBottom - Math.round(topViewHeight / yTopViewScaleFactor));
    }

    private int minimizedLeft() {
        return Math.max(0, getWidth() - topViewMarginRight - Math.round(getWidth() / xTopViewScaleFactor));
    }

    // Laid-out left of the drag view at this offset; when it is scaled, translationX moves it instead
    private int restingLeft(float offset) {
        return topViewResize ? Math.round(offset * minimizedLeft()) : 0;
    }

    /** Applies the drag offset: size or scale of the drag view, fade of both views. */
    private void transform() {
        if (topViewResize) {
            if (!isInLayout()) {
                requestLayout();
            }
        } else {
            dragView.setPivotX(0f);
            dragView.setPivotY(0f);
            dragView.setScaleX(widthScale());
            dragView.setScaleY(heightScale());
            dragView.setTranslationX(Math.round(dragOffset * minimizedLeft()));
        }
        dragView.setAlpha(horizontalAlphaEffectEnabled && horizontalOffset != 0
                ? Math.max(0f, 1f - Math.abs(horizontalOffset) / Math.max(1f, visualWidth())) : 1f);
        if (secondView != null) {
            secondView.setAlpha(1f - dragOffset);
            secondView.setVisibility(isMinimizedState() ? INVISIBLE : VISIBLE);
        }
    }

    private void slideTo(float offset) {
        axis = AXIS_VERTICAL;
        if (dragHelper != null && dragView.getParent() == this
                && dragHelper.smoothSlideViewTo(dragView, restingLeft(offset), Math.round(offset * minimizedTop()))) {
            postOnAnimation(settler);
        } else {
            // Not laid out yet, or already there
            dragOffset = offset;
            horizontalOffset = 0;
            transform();
            notifyListener();
        }
    }

    private void notifyListener() {
        if (listener == null) {
            return;
        }
        if (horizontalOffset != 0 && visualLeft() + visualWidth() <= 0) {
            listener.onClosedToLeft();
        } else if (horizontalOffset != 0 && visualLeft() >= getWidth()) {
            listener.onClosedToRight();
        } else if (isMinimizedState()) {
            listener.onMinimized();
        } else if (dragOffset == 0f) {
            listener.onMaximized();
        }
    }

    // Sideways only when minimized and the finger went more sideways than down; nothing within the touch slop
    private int axis() {
        float dx = Math.abs(lastX - downX), dy = Math.abs(lastY - downY);
        if (axis == AXIS_NONE && Math.max(dx, dy) > dragHelper.getTouchSlop()) {
            axis = isMinimizedState() && dx > dy ? AXIS_HORIZONTAL : AXIS_VERTICAL;
        }
        return axis;
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == dragView;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return minimizedTop();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return isMinimizedState() ? getWidth() : 0;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return axis() == AXIS_VERTICAL ? Math.max(0, Math.min(top, minimizedTop())) : child.getTop();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return axis() == AXIS_HORIZONTAL ? left : child.getLeft();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            if (dx == 0 && dy == 0) {
                return;
            }
            moved = true;
            if (axis == AXIS_HORIZONTAL) {
                horizontalOffset = left - restingLeft(dragOffset);
            } else if (minimizedTop() > 0) {
                dragOffset = Math.min(1f, Math.max(0f, top / (float) minimizedTop()));
            }
            transform();
            if (!dragReported && dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING) {
                dragReported = true;
                onViewDragEventDetected();
            }
            notifyOnViewPositionChanged(left, top, dx, dy);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            if (axis == AXIS_HORIZONTAL) {
                // Past half its width, or flung that way: off the screen on that side, else back
                int left = restingLeft(1f);
                float half = visualWidth() / 2;
                if (horizontalOffset < 0 && (xvel < 0 || -horizontalOffset > half)) {
                    left = releasedChild.getLeft() - Math.round(visualLeft() + visualWidth());
                } else if (horizontalOffset > 0 && (xvel > 0 || horizontalOffset > half)) {
                    left = releasedChild.getLeft() + getWidth() - Math.round(visualLeft());
                }
                dragHelper.settleCapturedViewAt(left, releasedChild.getTop());
            } else {
                // Flung down, or let go past half way: minimized
                float offset = yvel > 0 || (yvel == 0 && dragOffset > 0.5f) ? 1f : 0f;
                dragHelper.settleCapturedViewAt(restingLeft(offset), Math.round(offset * minimizedTop()));
            }
            postOnAnimation(settler);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE && moved) {
                moved = false;
                notifyListener();
            }
        }
    }
}
