/*
 * Turns either a framework long click or a mouse drag with the primary button into one
 * PressCallback call on a view. attach installs both listeners and detach removes them, and each
 * listener routes into handleTouch or handleLongClick. The last recorded touch position is kept so
 * the callback can read it through fillTouchPoint.
 */
package app.fragment;

import android.graphics.Point;
import android.support.v4.view.MotionEventCompat;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

public class TouchLongPressHelper {

    private int downX;
    private int downY;
    /**
     * Set from the callback result on a mouse drag and cleared on up or cancel, so one drag fires
     * the callback at most once while it reports true.
     */
    private boolean pressTriggered;
    private final PressCallback callback;
    private final View targetView;

    public TouchLongPressHelper(View view, PressCallback callback) {
        targetView = view;
        this.callback = callback;
    }

    public void attach() {
        targetView.setOnLongClickListener(longClickListener);
        targetView.setOnTouchListener(touchListener);
    }

    public void detach() {
        targetView.setOnLongClickListener(null);
        targetView.setOnTouchListener(null);
    }

    public interface PressCallback {
        boolean onPressTriggered(View view, TouchLongPressHelper helper);
    }

    /**
     * Returns false on every path except the triggering mouse move, so the view keeps its normal
     * touch handling, including the long-click detection that leads to handleLongClick.
     */
    public boolean handleTouch(View v, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                pressTriggered = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A mouse drag with the primary button held acts like a long press
                if (MotionEventCompat.isFromSource(event, InputDevice.SOURCE_MOUSE)) {
                    if ((event.getButtonState() & MotionEvent.BUTTON_PRIMARY) != 0) {
                        // The move must land on a point other than the one last recorded: down at
                        // (10, 10) and then a move to (12, 10) fires, while a move reporting (10,
                        // 10) does not.
                        if (!pressTriggered && (downX != x || downY != y)) {
                            downX = x;
                            downY = y;
                            pressTriggered = callback.onPressTriggered(v, this);
                            return pressTriggered;
                        }
                    }
                }
                break;
        }
        return false;
    }

    public boolean handleLongClick(View v) {
        return callback.onPressTriggered(v, this);
    }

    /**
     * Gives the down point, or the drag point that fired the callback if one did.
     */
    public void fillTouchPoint(Point outPoint) {
        outPoint.set(downX, downY);
    }

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return handleLongClick(v);
        }
    };

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return handleTouch(v, event);
        }
    };
}
