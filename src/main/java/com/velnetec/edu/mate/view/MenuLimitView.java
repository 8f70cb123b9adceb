/*
 * An overlay that carries no data and shows the child's name. Its confirm button dismisses all
 * open dialogs and then hides the overlay.
 */
package com.velnetec.edu.mate.view;

import android.view.View;
import android.widget.TextView;

import com.velnetec.edu.mate.R;

import app.fragment.DeviceInfo;
import app.fragment.DialogUtil;
import app.fragment.UserConfigStore;

// 菜单和最近任务栏限制
public class MenuLimitView extends SuspensionView<Void> {
    @Override
    protected View createView() {
        return View.inflate(DeviceInfo.getContext(), R.layout.fragment_menu_limit, null);
    }

    @Override
    protected void bindViews(View view) {
        TextView childrenName = view.findViewById(R.id.children_name);
        childrenName.setText(UserConfigStore.getKidName());
        view.findViewById(R.id.menu_determine).setOnClickListener(v -> {
            DialogUtil.dismissAll();
            hide();
        });
    }
}
