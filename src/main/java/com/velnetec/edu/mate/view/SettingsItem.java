/*
 * One row of the settings page, with an optional left icon, a left label, right text, an unread
 * hint and a right image. The label and the icon can be given as XML text and src attributes. The
 * constructor reads both before inflating, and initViews applies each one right after its view is
 * found.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetec.edu.mate.R;

/**
 * 设置页面 item
 */
public class SettingsItem extends LinearLayout {
    private TextView leftText;
    private ImageView iconView;
    private TextView rightText;
    private ImageView readHint;
    private String leftTextAttr;
    private ImageView rightImage;
    /**
     * Drawable from the src attribute; null means the icon starts hidden.
     */
    private Drawable iconAttr;

    public SettingsItem(Context context) {
        this(context, null);
    }

    public SettingsItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        leftTextAttr = AttrUtils.getTextAttribute(context, attrs);
        iconAttr = AttrUtils.getDrawableAttribute(context, attrs, "src");
        inflate(context, R.layout.settings_item, this);
        initViews();
    }

    private void initViews() {
        leftText = (TextView) findViewById(R.id.left_text);
        setLeftText(leftTextAttr);
        iconView = (ImageView) findViewById(R.id.settings_icon);
        setImageIcon(iconAttr);
        rightText = (TextView) findViewById(R.id.right_text);
        readHint = (ImageView) findViewById(R.id.no_read);
        rightImage = (ImageView) findViewById(R.id.right_img);
    }

    /**
     * null hides the icon with GONE and clears its drawable, and a non-null drawable shows it.
     */
    public void setImageIcon(Drawable aDrawable) {
        if (null != aDrawable) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(aDrawable);
        } else {
            iconView.setVisibility(View.GONE);
            iconView.setImageDrawable(null);
        }
    }

    public void setLeftText(@StringRes int resId) {
        leftText.setText(resId);
    }

    /**
     * Empty or null text is ignored, so this overload cannot clear the label and the layout's own
     * text stays. The constructor relies on this when no text attribute is given.
     */
    public void setLeftText(String aText) {
        if (!TextUtils.isEmpty(aText))
            leftText.setText(aText);
    }

    /**
     * Setting right text always makes it visible, and no method in this class hides it again.
     */
    public void setRightText(@StringRes int resId) {
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(resId);
    }

    public void setRightText(String aText) {
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(aText);
    }

    /**
     * GONE frees the hint's space, while setRightImg uses INVISIBLE, which keeps the right image's
     * space.
     */
    public void setShowReadHint(boolean isShow) {
        if (isShow)
            readHint.setVisibility(VISIBLE);
        else
            readHint.setVisibility(GONE);
    }

    public void setRightImg(boolean showImage) {
        rightImage.setVisibility(showImage ? VISIBLE : INVISIBLE);
    }
}
