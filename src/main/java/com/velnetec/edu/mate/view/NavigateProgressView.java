/*
 * A three-step progress header whose layout comes from getResource, so a subclass can inflate
 * another layout that keeps the same six view ids. setProgress disables every step view, then
 * re-enables the steps that the given step reaches and marks earlier ones finished. While
 * GuideStore reports guide mode, the whole header is hidden instead.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnetec.edu.mate.R;

import app.fragment.GuideStore;

public class NavigateProgressView extends RelativeLayout {

    TextView oneTopText;

    TextView twoTopText;

    TextView threeTopText;

    TextView oneText;

    TextView twoText;

    TextView threeText;

    public NavigateProgressView(Context context) {
        this(context, null);
    }

    public NavigateProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigateProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // getResource is called from the constructor, so an override runs before any subclass
        // field is initialised.
        int layoutId = getResource();
        inflate(context, layoutId, this);
        bindViews();
    }

    private void bindViews() {
        oneTopText = findViewById(R.id.one_top);
        twoTopText = findViewById(R.id.two_top);
        threeTopText = findViewById(R.id.three_top);
        oneText = findViewById(R.id.one_t);
        twoText = findViewById(R.id.two_t);
        threeText = findViewById(R.id.three_t);
    }

    public void setProgress(NavigateStep step) {
        if (GuideStore.isGuide()) {
            setVisibility(View.GONE);
            return;
        }
        // Every call resets the enabled state first, so moving to an earlier step disables the
        // later ones.
        oneTopText.setEnabled(false);
        twoTopText.setEnabled(false);
        threeTopText.setEnabled(false);
        oneText.setEnabled(false);
        twoText.setEnabled(false);
        threeText.setEnabled(false);
        // Later steps fall through so the earlier steps are marked as well
        switch (step) {
            // For example, Tow clears the first circle's text, gives it the finished background
            // and enables steps one and two, leaving three disabled. None matches no case and
            // leaves everything disabled.
            case Three:
                twoTopText.setText("");
                twoTopText.setBackgroundResource(R.mipmap.navigate_blue_finish);
                threeTopText.setEnabled(true);
                threeText.setEnabled(true);
            case Tow:
                oneTopText.setText("");
                oneTopText.setBackgroundResource(R.mipmap.navigate_blue_finish);
                twoTopText.setEnabled(true);
                twoText.setEnabled(true);
            case OwnTow:
                oneTopText.setText("");
                oneTopText.setBackgroundResource(R.mipmap.navigate_blue_finish);
            case Own:
                oneTopText.setEnabled(true);
                oneText.setEnabled(true);
                break;
        }
    }

    public int getResource() {
        return R.layout.bind_navigate_white;
    }
}
