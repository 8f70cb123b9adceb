/*
 * One entry of the settings guide: a permission title, a description, a GO button or a finished
 * icon, a play-video area and a bottom divider. The title can come from the XML text attribute,
 * which is read before inflation and applied once the views are found. The screen then uses the
 * setters to switch the finished state and attach click listeners.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetec.edu.mate.R;

/**
 * 引导页item
 */
public class SettingsGuideItem extends LinearLayout {
    private TextView permissionText;
    private Button goButton;
    private ImageView finishIcon;
    private LinearLayout playVideoLayout;
    private TextView desText;
    private View bottomLine;
    /**
     * Text attribute captured in the constructor, which initViews applies only when it is
     * non-empty.
     */
    private String initialText;

    public SettingsGuideItem(Context context) {
        this(context, null);
    }

    public SettingsGuideItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsGuideItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialText = AttrUtils.getTextAttribute(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.settings_guide_item, this);
        permissionText = (TextView) findViewById(R.id.settings_permission_text);
        goButton = (Button) findViewById(R.id.settings_go);
        finishIcon = (ImageView) findViewById(R.id.settings_permission_finish);
        playVideoLayout = (LinearLayout) findViewById(R.id.settings_play_video);
        desText = (TextView) findViewById(R.id.settings_permission_des);
        bottomLine = findViewById(R.id.bottom_line);
        // Must run after permissionText has been looked up, which is why it comes last in
        // initViews.
        if (!TextUtils.isEmpty(initialText))
            setPermissionText(initialText);
    }

    public void setPermissionText(@StringRes int resId) {
        permissionText.setText(resId);
    }

    public void setPermissionText(String aText) {
        permissionText.setText(aText);
    }

    /**
     * After each call exactly one of the GO button and the finished icon is visible. GONE removes
     * the hidden one from the layout, so the other takes its place.
     */
    public void setPermissionFinish(boolean isFinish) {
        if (isFinish) {
            goButton.setVisibility(View.GONE);
            finishIcon.setVisibility(View.VISIBLE);
        } else {
            finishIcon.setVisibility(View.GONE);
            goButton.setVisibility(View.VISIBLE);
        }
    }

    //GO按钮点击
    public void settingsGoClick(OnClickListener aListener) {
        goButton.setOnClickListener(aListener);
    }

    public void setPlayVideoClickListener(OnClickListener aListener) {
        // Taps anywhere in the play-video layout reach this listener.
        playVideoLayout.setOnClickListener(aListener);
    }

    public void setPermissionDes(@StringRes int resId) {
        desText.setText(resId);
    }

    public void setShowBottom(boolean isShow) {
        // GONE rather than INVISIBLE, so hiding the divider also removes its height.
        bottomLine.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }
}
