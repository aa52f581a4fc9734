/*
 * Draws a vertical wheel of items from mData and lets the user turn it. The position is one float,
 * mOffset, counted in rows. Drawing places item i at (i − mOffset) rows from the centre, drag
 * moves change mOffset directly, and a release or a smooth selection hands the rest to a Scroller
 * that works in pixels. mSettle then steps that Scroller once per animation frame, converts pixels
 * back to rows, and at the end snaps to mTargetPosition and reports that item. Row height comes
 * from the text size and line spacing, so each appearance setter requests a new layout as well as
 * a redraw.
 */
package com.beldalix.modules.picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel picker. It shows visibleItems rows around the selected item; a drag turns it, and a
 * release or a fling settles on the nearest item and tells the listener.
 */
public class WheelView<T> extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Works in pixels (rows times itemHeight) for both settling scrolls and flings.
     */
    private final Scroller mScroller;
    /**
     * Obtained on the first touch of a gesture and recycled on release or cancel.
     */
    private VelocityTracker mVelocityTracker;
    private List<T> mData = new ArrayList<T>();
    private float mTextSize, mDividerHeight, mLineSpacing;
    private boolean mAutoFitTextSize, mShowDivider, mCurved;
    /**
     * A divider type of 0 spans the whole width; any other value spans only the widest label.
     */
    private int mNormalItemTextColor, mSelectedItemTextColor, mDividerColor, mDividerType, mVisibleItems = 5;
    /** The scroll position in rows: item i is in the middle when it equals i. */
    private float mOffset, mLastY;
    /**
     * The row a settling scroll will stop on, already clamped to the data.
     */
    private int mTargetPosition;
    private OnItemSelectedListener<T> mOnItemSelectedListener;

    /** Runs a settling scroll frame by frame, then tells the listener where it stopped. */
    private final Runnable mSettle = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset is true while the scroll runs. Each frame divides the pixel y by
            // the row height, so 150 px with 50 px rows gives offset 3.
            if (mScroller.computeScrollOffset()) {
                mOffset = mScroller.getCurrY() / itemHeight();
                invalidate();
                postOnAnimation(this);
                return;
            }
            // Snapping to the exact target removes rounding left by the pixel conversion before
            // the listener is told.
            mOffset = mTargetPosition;
            invalidate();
            if (mOnItemSelectedListener != null) {
                // Runs once per completed settle, even when the wheel was already on the target.
                mOnItemSelectedListener.onItemSelected(WheelView.this, mData.get(mTargetPosition), mTargetPosition);
            }
        }
    };

    public interface OnItemSelectedListener<T> {
        void onItemSelected(WheelView<T> wheelView, T data, int position);
    }

    public WheelView(Context context) {
        super(context);
        mScroller = new Scroller(context);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextSize(float textSize) { mTextSize = textSize; refresh(); }
    public void setAutoFitTextSize(boolean autoFitTextSize) { mAutoFitTextSize = autoFitTextSize; refresh(); }
    public void setNormalItemTextColor(int color) { mNormalItemTextColor = color; refresh(); }
    public void setSelectedItemTextColor(int color) { mSelectedItemTextColor = color; refresh(); }
    public void setShowDivider(boolean showDivider) { mShowDivider = showDivider; refresh(); }
    public void setDividerColor(int color) { mDividerColor = color; refresh(); }
    public void setDividerHeight(float dividerHeight) { mDividerHeight = dividerHeight; refresh(); }
    public void setDividerType(int dividerType) { mDividerType = dividerType; refresh(); }
    public void setLineSpacing(float lineSpacing) { mLineSpacing = lineSpacing; refresh(); }
    public void setVisibleItems(int visibleItems) { mVisibleItems = visibleItems; refresh(); }
    public void setCurved(boolean curved) { mCurved = curved; refresh(); }
    public void setOnItemSelectedListener(OnItemSelectedListener<T> listener) { mOnItemSelectedListener = listener; }

    public void setData(List<T> data) {
        // A pending settle is cancelled first, so no index from the old list is reported against
        // the new one.
        removeCallbacks(mSettle);
        mData = data;
        // Keeps the current row if it still exists. Offset 5 with a new 3-item list moves to 2,
        // and an empty list gives 0.
        mOffset = clampPosition(Math.round(mOffset));
        refresh();
    }

    /** Jumps to the position without animation and tells nobody. */
    public void setSelectedItemPosition(int position) {
        setSelectedItemPosition(position, false);
    }

    /**
     * With smooth set, the move goes through settleOn, so the listener hears of the item when the
     * animation ends; empty data makes both forms do nothing.
     */
    public void setSelectedItemPosition(int position, boolean smooth) {
        if (mData.isEmpty()) return;
        if (smooth) {
            settleOn(position);
            return;
        }
        removeCallbacks(mSettle);
        // Stops any fling or settling scroll, so a later settle starts from this offset.
        mScroller.forceFinished(true);
        mOffset = clampPosition(position);
        invalidate();
    }

    private void refresh() {
        requestLayout();
        invalidate();
    }

    private int clampPosition(int position) {
        // With empty data the upper bound is −1, and the result is 0.
        return Math.max(0, Math.min(position, mData.size() - 1));
    }

    private void settleOn(int position) {
        removeCallbacks(mSettle);
        // An out-of-range position settles on the nearest end: 12 on an 8-item list settles on 7.
        mTargetPosition = clampPosition(position);
        // startScroll takes whole pixels, so the start is rounded. With 50 px rows, offset 2.4
        // starts at 120, and settling on row 3 scrolls by 30.
        int from = Math.round(mOffset * itemHeight());
        mScroller.startScroll(0, from, 0, Math.round(mTargetPosition * itemHeight()) - from);
        // The first frame runs on the next animation tick, not inside this call.
        postOnAnimation(mSettle);
    }

    /** A row is the text's height plus the line spacing. */
    private float itemHeight() {
        // The size is set again because onDraw may have left the paint shrunk for a long label.
        mPaint.setTextSize(mTextSize);
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        // For example, ascent −40, descent 10 and spacing 10 give a 60 px row.
        return metrics.descent - metrics.ascent + mLineSpacing;
    }

    private String text(int position) {
        T item = mData.get(position);
        // An item implementing IWheelEntity supplies its own label; any other item uses
        // String.valueOf, so a null item shows as "null".
        return item instanceof IWheelEntity ? ((IWheelEntity) item).getWheelText() : String.valueOf(item);
    }

    private float maxTextWidth() {
        mPaint.setTextSize(mTextSize);
        float width = 0;
        for (int i = 0; i < mData.size(); i++) {
            width = Math.max(width, mPaint.measureText(text(i)));
        }
        return width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted size is the widest label by visibleItems rows; resolveSize then applies the
        // parent's limits.
        setMeasuredDimension(resolveSize((int) maxTextWidth(), widthMeasureSpec),
                resolveSize((int) (itemHeight() * mVisibleItems), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        if (mShowDivider) {
            // The two bars mark the top and bottom edges of the centre row, each mDividerHeight
            // thick, drawn inside the row.
            float halfWidth = mDividerType == 0 ? centerX : maxTextWidth() / 2;
            float top = centerY - itemHeight / 2;
            float bottom = centerY + itemHeight / 2;
            mPaint.setColor(mDividerColor);
            canvas.drawRect(centerX - halfWidth, top, centerX + halfWidth, top + mDividerHeight, mPaint);
            canvas.drawRect(centerX - halfWidth, bottom - mDividerHeight, centerX + halfWidth, bottom, mPaint);
        }
        // Only rows within half the visible count, plus one more on each side, are drawn. With
        // offset 3.6 and five visible, rows 0 to 6 are considered.
        int first = Math.max(0, (int) mOffset - mVisibleItems / 2 - 1);
        int last = Math.min(mData.size() - 1, (int) mOffset + mVisibleItems / 2 + 1);
        for (int i = first; i <= last; i++) {
            float y = centerY + (i - mOffset) * itemHeight;
            float scale = 1;
            if (mCurved) {
                // Rows turn on a drum whose edge is the view's top and bottom.
                double angle = (i - mOffset) * itemHeight / centerY * Math.PI / 2;
                // A row a quarter turn or more from the centre lies on the far side of the drum
                // and is skipped.
                if (Math.abs(angle) >= Math.PI / 2) continue;
                // A row half of centreY away turns by π/4, so it is drawn about 0.71·centreY from
                // the centre and squashed to about 0.71 of its height.
                y = centerY + (float) Math.sin(angle) * centerY;
                scale = (float) Math.cos(angle);
            }
            String text = text(i);
            mPaint.setTextSize(mTextSize);
            float width = mPaint.measureText(text);
            if (mAutoFitTextSize && width > getWidth()) {
                // Long labels shrink in proportion: a 300 px label in a 200 px view is drawn at
                // two thirds of mTextSize.
                mPaint.setTextSize(mTextSize * getWidth() / width);
            }
            // The highlight goes to the row nearest mOffset, so it moves as soon as a drag passes
            // halfway between rows.
            mPaint.setColor(i == Math.round(mOffset) ? mSelectedItemTextColor : mNormalItemTextColor);
            Paint.FontMetrics metrics = mPaint.getFontMetrics();
            canvas.save();
            canvas.scale(1, scale, centerX, y);
            // Subtracting half of ascent plus descent centres the glyphs vertically on y.
            canvas.drawText(text, centerX, y - (metrics.ascent + metrics.descent) / 2, mPaint);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for empty data leaves the touch to other views.
        if (mData.isEmpty()) return false;
        if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch-down stops any settle or fling, so the wheel holds where the finger
                // caught it.
                removeCallbacks(mSettle);
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up turns the wheel to later items; during a drag the offset is
                // kept between the first and last item.
                mOffset = Math.max(0, Math.min(mOffset + (mLastY - event.getY()) / itemHeight(), mData.size() - 1));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is in pixels per second; it is negated for the Scroller because an
                // upward finger motion increases the offset.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getYVelocity();
                float target = mOffset;
                if (Math.abs(velocity) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
                    // The fling is bounded to the list's pixel range, and only its end point is
                    // used; settleOn then replaces it with a new scroll from the current offset.
                    mScroller.fling(0, Math.round(mOffset * itemHeight()), 0, (int) -velocity, 0, 0, 0, Math.round((mData.size() - 1) * itemHeight()));
                    target = mScroller.getFinalY() / itemHeight();
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                // A slow release settles on the nearest row: offset 2.4 settles on 2, and 2.6 on
                // 3.
                settleOn(Math.round(target));
                break;
        }
        // Saved after every event, including the touch-down, so the first move is measured from
        // where the finger landed.
        mLastY = event.getY();
        return true;
    }
}
