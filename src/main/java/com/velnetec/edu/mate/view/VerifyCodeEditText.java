/*
 * EditText for code entry that keeps the caret at the end of the text and ignores a touch-down
 * that comes within 500 ms of the previous one.
 */
package com.velnetec.edu.mate.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 光标始终保持在末尾，500毫秒内的连续按下事件被忽略
 */
@SuppressLint("AppCompatCustomView")
public class VerifyCodeEditText extends EditText {
    private long lastClickTime = 0;

    public VerifyCodeEditText(Context context) {
        super(context);
    }

    public VerifyCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerifyCodeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Any caret move, including a tap in the middle of the text, is pushed to the end. Input
        // and deletion therefore always act on the last character.
        setSelection(getText().length());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //每次触摸输入框 判断是否为新的点击事件
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - lastClickTime < 500) {
                // The time is updated even for ignored touches, so a steady series stays blocked.
                // Downs at 0, 300 and 700 ms let only the first through, because 700 - 300 = 400 <
                // 500.
                lastClickTime = currentTimeMillis;
                return true;
            }
            lastClickTime = currentTimeMillis;
        }
        return super.onTouchEvent(event);
    }
}
