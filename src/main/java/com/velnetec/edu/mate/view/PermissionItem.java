/*
 * One row of the permission screen: a name, a description, and a state view that shows either a
 * success image or a "not open" text on a colour background.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnetec.edu.mate.R;

/**
 * 授权页面item
 */
public class PermissionItem extends FrameLayout {
    private TextView nameText;
    private TextView stateText;
    private TextView desText;

    public PermissionItem(Context context) {
        this(context, null);
    }

    public PermissionItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PermissionItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.permission_item, this);
        nameText = (TextView) findViewById(R.id.permission_name);
        stateText = (TextView) findViewById(R.id.permission_state);
        desText = (TextView) findViewById(R.id.permission_des);
    }

    public void setPermissionState(boolean permissionState) {
        // Granting clears the text, so a label left by an earlier false call does not sit over the
        // success image. false sets both the background and the text, so the row can switch either
        // way repeatedly.
        if (permissionState) {
            stateText.setText("");
            stateText.setBackgroundResource(R.mipmap.permissions_success);
        } else {
            stateText.setBackgroundResource(R.color.color2);
            stateText.setText(R.string.no_open);
        }
    }

    public void setPermissionName(@StringRes int resId) {
        nameText.setText(resId);
    }

    public void setPermissionDes(@StringRes int resId) {
        desText.setText(resId);
    }

    /**
     * String overload for descriptions built at run time rather than taken from resources.
     */
    public void setPermissionDes(String aText) {
        desText.setText(aText);
    }
}
