/*
 * Six-box code input. A hidden-cursor EditText receives the typing, and a TextWatcher copies each
 * character into one of six TextViews. After every change the listener hears whether the code is
 * full or not, and getEditContent returns the last text seen.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnetec.edu.mate.R;

/**
 * 配对码输入框
 */

public class VerifyCodeView extends RelativeLayout {

    /**
     * Sets both the size of the box array and the full-code threshold. The constructor fills
     * exactly six ids, so a different value needs matching views.
     */
    private static int CODE_LENGTH = 6;

    private EditText editText;
    private TextView[] codeViews;
    private CodeInputListener listener;
    private String content;

    public VerifyCodeView(Context context) {
        this(context, null);
    }

    public VerifyCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerifyCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_verify_code, this);

        codeViews = new TextView[CODE_LENGTH];
        codeViews[0] = (TextView) findViewById(R.id.tv_0);
        codeViews[1] = (TextView) findViewById(R.id.tv_1);
        codeViews[2] = (TextView) findViewById(R.id.tv_2);
        codeViews[3] = (TextView) findViewById(R.id.tv_3);
        codeViews[4] = (TextView) findViewById(R.id.tv_4);
        codeViews[5] = (TextView) findViewById(R.id.tv_5);

        editText = (EditText) findViewById(R.id.edit_text_view);
        // The boxes display the input, so the EditText's own cursor is hidden.
        editText.setCursorVisible(false);
        addTextWatcher();
    }

    private void addTextWatcher() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Content is refreshed before the listener runs, so getEditContent called inside a
                // callback already returns the new text. It stays null until the first change.
                content = editText.getText().toString();
                if (null != listener) {
                    // Called on every change, not just on transitions. Typing "123" calls
                    // onCodeIncomplete, reaching six characters calls onCodeFull, and a seventh
                    // character calls it again.
                    if (content.length() >= CODE_LENGTH) {
                        listener.onCodeFull();
                    } else {
                        listener.onCodeIncomplete();
                    }
                }
                // Boxes past the text length are cleared, so deleting a character empties its box,
                // and characters beyond the sixth are not shown. Example: "123" fills boxes 0 to 2
                // with 1, 2 and 3 and blanks boxes 3 to 5.
                for (int length = 0; length < CODE_LENGTH; length++) {
                    if (length < content.length()) {
                        codeViews[length].setText(String.valueOf(content.charAt(length)));
                    } else {
                        codeViews[length].setText("");
                    }
                }
            }
        });
    }

    public interface CodeInputListener {
        //输入完整回调
        void onCodeFull();

        //输入内容不足回调
        void onCodeIncomplete();
    }

    /**
     * Only one listener is held. A new call replaces the previous one, and null stops
     * notifications.
     */
    public void setInputCompleteListener(CodeInputListener listener) {
        this.listener = listener;
    }

    public String getEditContent() {
        return content;
    }

    /**
     * Returns the inner EditText. Text set on it goes through the same watcher and updates the
     * boxes.
     */
    public EditText getEditText() {
        return editText;
    }
}
