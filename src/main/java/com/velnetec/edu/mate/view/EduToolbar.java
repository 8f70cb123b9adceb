/*
 * Title bar that inflates a layout with a title, a back icon, a right icon area and an unread dot.
 * The title comes from the XML text attribute at construction. Later setters change the title,
 * show and wire the back and right icons, and toggle the dot.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetec.edu.mate.R;

/**
 * 标题栏
 */
public class EduToolbar extends LinearLayout {
    /**
     * Holds the text attribute, read before inflation, so that initViews can apply it once
     * titleText is found.
     */
    private String title;
    private ImageView rightIcon;
    private ImageView leftIcon;
    private LinearLayout rightRoot;
    private TextView titleText;
    private ImageView noReadDot;

    public EduToolbar(Context context) {
        this(context, null);
    }

    public EduToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EduToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        title = AttrUtils.getTextAttribute(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.toolbar_edu, this);
        rightIcon = (ImageView) findViewById(R.id.edu_toolbar_right);
        leftIcon = (ImageView) findViewById(R.id.edu_toolbar_left);
        rightRoot = (LinearLayout) findViewById(R.id.right_root);
        titleText = (TextView) findViewById(R.id.title_text);
        // Only a non-empty attribute replaces the title that the layout already has.
        if (!TextUtils.isEmpty(title))
            titleText.setText(title);
        noReadDot = (ImageView) findViewById(R.id.no_read);
    }

    /**
     * Makes the right icon visible before setting its image, so this one call is enough to show
     * it.
     */
    public void setRightIcon(@DrawableRes int resId) {
        rightIcon.setVisibility(VISIBLE);
        rightIcon.setImageResource(resId);
    }

    /**
     * The listener goes on the right_root container, not on the icon. The whole right area is
     * therefore the tap target, even if no icon was set.
     */
    public void setRightOnclick(OnClickListener aListener) {
        rightRoot.setOnClickListener(aListener);
    }

    public void setBackOnClick(OnClickListener aListener) {
        // The back icon is shown only once a listener is set.
        leftIcon.setVisibility(VISIBLE);
        leftIcon.setOnClickListener(aListener);
    }

    public void setTitleText(@StringRes int resId) {
        titleText.setText(resId);
    }

    public void setTitleText(String aTitle) {
        titleText.setText(aTitle);
    }

    public void setNoRead(boolean showRead) {
        // INVISIBLE rather than GONE keeps the dot's space, so the bar's layout does not shift
        // when the dot toggles.
        noReadDot.setVisibility(showRead ? View.VISIBLE : View.INVISIBLE);
    }
}
