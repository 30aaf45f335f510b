/*
 * A LinearLayout placed in its own WindowManager window that the user drags around by touch.
 * onSizeChanged must run before any touch, since it stores the display size, the WindowManager and
 * the window's LayoutParams, and can centre the window on one axis. dispatchTouchEvent then moves
 * the window by editing those shared params, and on release it keeps a drag from counting as a
 * tap.
 */
package com.cyledex.screenstream.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class MovableLayout extends LinearLayout {

    private float touchRawX;
    private float touchRawY;
    private int newX;
    private int newY;
    private int lastX;
    private int lastY;
    /**
     * A value of 1 centres the window horizontally and 2 centres it vertically when the size
     * changes; any other value leaves the position alone.
     */
    private int additionalPlacement;
    private int displayWidth, displayHeight;
    /**
     * Window position at touch down, compared on release to tell a tap from a drag.
     */
    private int downX, downY;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MovableLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MovableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MovableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // Pulls a window that sits partly off the visible area back inside it before the
                // drag starts, using the display size measured in onSizeChanged.
                if (this.layoutParams.x < 0) {this.layoutParams.x = 0;}
                if (this.layoutParams.x > this.displayWidth - this.getWidth()) {this.layoutParams.x = this.displayWidth - this.getWidth();}
                if (this.layoutParams.y < 0) {this.layoutParams.y =0;}
                if (this.layoutParams.y > this.displayHeight - this.getHeight()) {this.layoutParams.y = this.displayHeight - this.getHeight();}

                this.downX = this.layoutParams.x;
                this.downY = this.layoutParams.y;

                this.lastX = this.layoutParams.x;
                this.lastY = this.layoutParams.y;

                this.touchRawX = event.getRawX();
                this.touchRawY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:

                // Raw coordinates are screen based, so moving the window does not shift them. For
                // example, lastX 100 with the finger moving from raw 300 to 340 gives newX 140.
                this.newX = this.lastX + (int)(event.getRawX() - touchRawX);
                this.newY = this.lastY + (int)(event.getRawY() - touchRawY);

                // When the integer shift is zero, the touch reference is left unchanged, so
                // movements below one pixel add up until they move the window.
                if (this.newX != this.lastX || this.newY != this.lastY) {

                    this.layoutParams.x = this.newX;
                    this.layoutParams.y = this.newY;

                    this.windowManager.updateViewLayout(this, this.layoutParams);

                    this.lastX = this.layoutParams.x;
                    this.lastY = this.layoutParams.y;

                    this.touchRawX = event.getRawX();
                    this.touchRawY = event.getRawY();
                }

                break;

            case MotionEvent.ACTION_UP:

                int currentX = this.layoutParams.x;
                int currentY = this.layoutParams.y;

                // A release after a drag is consumed so it is not treated as a click
                if (Math.abs(this.downX-currentX) < 10 && Math.abs(this.downY-currentY) < 10) {
                    // Moves under 10 pixels on both axes, such as 4 and 9, count as a tap and
                    // reach the children; a move of 10 or more on either axis is consumed.
                    return super.dispatchTouchEvent(event);
                } else {
                    return  true;
                }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
        Rect displayVisibleBounds = new Rect();
        this.getWindowVisibleDisplayFrame(displayVisibleBounds);
        // The visible frame leaves out areas covered by system decorations, so the clamp and the
        // centring both use the usable area.
        this.displayHeight = displayVisibleBounds.bottom - displayVisibleBounds.top;
        this.displayWidth = displayVisibleBounds.right - displayVisibleBounds.left;
        this.windowManager = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
        this.layoutParams =  (WindowManager.LayoutParams)getLayoutParams();

        if (this.additionalPlacement == 1) {
            // Centres along x, for example (1080 - 200) / 2 = 440 for a 200 pixel wide window.
            this.layoutParams.x = (this.displayWidth - this.getWidth()) / 2;
            this.windowManager.updateViewLayout(this, this.layoutParams);
        } else if (this.additionalPlacement == 2) {
            this.layoutParams.y = (this.displayHeight - this.getHeight()) / 2;
            this.windowManager.updateViewLayout(this, this.layoutParams);
        }
    }

    public int getAdditionalPlacement() {
        return additionalPlacement;
    }

    public void setAdditionalPlacement(int additionalPlacement) {
        this.additionalPlacement = additionalPlacement;
    }
}
