/*
 * Floats a debug strip, in a window of the type given to the constructor, that logs each
 * TopAppInfo reported by TopAppObservable with the time it arrived, and lets the user drag the
 * strip or copy an entry. show and hide post addPanel and removePanel through TaskExecutor. The
 * volatile attached flag ties the window, the panel field and the observer together, so the
 * observer is registered only while the panel is in the window. Observer events build a
 * ComponentInfo and post addComponent, which appends to the shared components list and pushes that
 * list into the panel's adapter. The list outlives hide and show and is emptied only by the close
 * button.
 */
package com.velnetec.edu.mate.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.devices_apps.TopAppInfo;
import com.velnetec.edu.mate.devices_apps.TopAppObservable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import app.fragment.DeviceInfo;
import app.fragment.TaskExecutor;
import app.fragment.ToastUtils;

public class TopComponentOverlay {

    private static final String logTag = "CompListenView";
    /**
     * One LayoutParams instance is kept and mutated by dragging, so the panel's last position
     * survives hide and a later show.
     */
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    private final List<ComponentInfo> components;

    /**
     * Read by posted tasks and written by addPanel and removePanel. It is true only between a
     * successful addView and the next removePanel.
     */
    private volatile boolean attached;
    private OverlayPanel panel;

    public TopComponentOverlay(int type) {
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = type;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so the panel takes no key input focus.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With LEFT|TOP gravity, x and y are offsets from the screen's top-left corner, which
        // onPanelTouch relies on.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManager = (WindowManager) DeviceInfo.getContext().getSystemService(
                Context.WINDOW_SERVICE);
        components = new ArrayList<TopComponentOverlay.ComponentInfo>();
    }

    public void show() {
        TaskExecutor.getInstance().post(
                new Runnable() {
                    @Override
                    public void run() {
                        addPanel();
                    }
                }
        );
    }

    public void hide() {
        TaskExecutor.getInstance().post(
                new Runnable() {
                    @Override
                    public void run() {
                        removePanel();
                    }
                }
        );
    }

    /**
     * The list is changed only on the main thread. Events that arrive after the panel is removed
     * are dropped.
     */
    private void addComponent(final ComponentInfo component) {
        TaskExecutor.getInstance().post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (!attached) {
                            return;
                        }
                        components.add(component);
                        // The adapter keeps this same list object, so each add hands over the
                        // shared list rather than a copy.
                        panel.setData(components);
                    }
                }
        );

    }

    private void addPanel() {
        // A second show while attached does nothing.
        if (attached) {
            return;
        }
        try {
            createPanel();
            // attached is set and the observer registered only after addView succeeds. If addView
            // throws, a new panel exists but stays unattached and no events are collected.
            windowManager.addView(panel, layoutParams);
            attached = true;
            registerObserver();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void removePanel() {
        if (!attached) {
            return;
        }
        try {
            windowManager.removeView(panel);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // State is cleared in finally, so a failed removeView still lets a later show create a
            // fresh panel.
            attached = false;
            panel = null;
            unregisterObserver();
        }
    }

    private void createPanel() {
        panel = new OverlayPanel(DeviceInfo.getContext());
        // Only the slide area drags the window; touches on the list are not routed here.
        panel.slideArea.setOnTouchListener((v, event) -> onPanelTouch(v, event));
        panel.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs at once, unlike show() and hide(), and clears the history so the next
                // session starts empty.
                removePanel();
                components.clear();
            }
        });
    }

    private boolean onPanelTouch(View v, MotionEvent event) {
        if (panel != null && layoutParams != null && windowManager != null) {
            // Centres the panel on the finger, 25 px above it. Raw (500, 800) with a 1080 x 276
            // panel gives x = 500 - 540 = -40 and y = 800 - 138 - 25 = 637. Every touch event
            // moves the panel, and returning true keeps the gesture on this view.
            layoutParams.x = (int) event.getRawX() - panel.getMeasuredWidth() / 2;
            layoutParams.y = (int) event.getRawY() - panel.getMeasuredHeight() / 2 - 25;
            windowManager.updateViewLayout(panel, layoutParams);
            return true;
        }
        return false;
    }

    /**
     * Formats with the caller's formatter, so the pattern and locale are the caller's choice.
     */
    public static String formatTime(SimpleDateFormat dateFormat, long timeMillis) {
        Date date = new Date(timeMillis);
        return dateFormat.format(date);
    }


    private void registerObserver() {
        TopAppObservable.getInstance().addObserver(componentObserver);
    }

    private void unregisterObserver() {
        TopAppObservable.getInstance().deleteObserver(componentObserver);
    }

    Observer componentObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // The time is taken when the event is received, with a new formatter each time so no
            // formatter is shared between calls. Arguments that are not TopAppInfo are ignored.
            if (arg instanceof TopAppInfo) {
                TopAppInfo appInfo = (TopAppInfo) arg;
                ComponentInfo info = new ComponentInfo(appInfo.pkgName,
                        appInfo.className,
                        formatTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault()),
                                System.currentTimeMillis()));
                addComponent(info);
            }
        }
    };

    /**
     * An inner class, so each entry holds a reference to its overlay.
     */
    public class ComponentInfo {
        public String pkgName;
        public String className;
        public String time;

        public ComponentInfo(String pkgName, String className, String time) {
            this.pkgName = pkgName;
            this.className = className;
            this.time = time;
        }
    }

    public class OverlayPanel extends LinearLayout {

        private Context context;
        private ListView listView;
        private ComponentAdapter adapter;

        public TextView slideArea;
        public TextView closeButton;

        public OverlayPanel(Context context) {
            super(context);
            this.context = context;
            initLayout();
        }

        public OverlayPanel(Context paramContext, AttributeSet paramAttributeSet) {
            super(paramContext, paramAttributeSet);
            this.context = paramContext;
            initLayout();
        }

        public OverlayPanel(Context paramContext, AttributeSet paramAttributeSet,
                            int paramInt) {
            super(paramContext, paramAttributeSet, paramInt);
            this.context = paramContext;
            initLayout();
        }

        public void initLayout() {
            // A horizontal row 100 dp high, added left to right: a 50 dp close button, the list
            // taking the remaining width through weight 1, and a 60 dp drag area.
            this.setOrientation(LinearLayout.HORIZONTAL);
            this.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    AttrUtils.dpToPx(context, 100)));
            listView = new ListView(context);
            LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    AttrUtils.dpToPx(context, 100));
            layoutParams.weight = 1;
            listView.setLayoutParams(layoutParams);
            listView.setBackgroundColor(context.getResources().getColor(R.color.color2));
            listView.setDividerHeight(1);
            slideArea = new TextView(context);
            LayoutParams layoutParams2 = new LayoutParams(
                    AttrUtils.dpToPx(context, 60),
                    AttrUtils.dpToPx(context, 100));
            slideArea.setText("滑动区域");
            slideArea.setGravity(Gravity.CENTER);
            slideArea.setTextColor(context.getResources().getColor(R.color.color2));
            slideArea.setBackgroundColor(context.getResources().getColor(R.color.color1));
            slideArea.setLayoutParams(layoutParams2);

            closeButton = new TextView(context);
            LayoutParams layoutParams3 = new LayoutParams(
                    AttrUtils.dpToPx(context, 50),
                    AttrUtils.dpToPx(context, 100));
            closeButton.setText("关闭");
            closeButton.setGravity(Gravity.CENTER);
            closeButton.setTextColor(context.getResources().getColor(R.color.color2));
            closeButton.setBackgroundColor(context.getResources().getColor(R.color.color1));
            closeButton.setLayoutParams(layoutParams3);

            addView(closeButton);
            addView(listView);
            addView(slideArea);
        }

        public void setData(List<ComponentInfo> infos) {
            // The adapter is created on the first data push. Until then the list stays empty, even
            // when a reopened panel has an existing history.
            if (adapter == null) {
                adapter = new ComponentAdapter(context);
                listView.setAdapter(adapter);
            }
            adapter.setItems(infos);
            // Scrolls to the newest entry. Callers only reach here after an add, so the list holds
            // at least one item.
            listView.setSelection(infos.size() - 1);
        }

        public void refreshList() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    public class ComponentAdapter extends BaseAdapter {

        private Context context;
        private List<ComponentInfo> items;

        public ComponentAdapter(Context context) {
            this.context = context;
        }

        public void setItems(List<ComponentInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Zero until setItems has supplied a list.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup arg2) {
            ViewHolder viewHolder;
            // Views are recycled with a ViewHolder kept in the tag, so findViewById runs once per
            // row view.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = View.inflate(context, R.layout.item_debug_top_comp, null);
                viewHolder.timeText = view.findViewById(R.id.text_time);
                viewHolder.pkgText = view.findViewById(R.id.text_pkg);
                viewHolder.classText = view.findViewById(R.id.text_class);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            ComponentInfo info = items.get(position);
            // The long-click listener is replaced on every bind, so a recycled row copies the
            // entry it now shows, not the one it was created for.
            view.setOnLongClickListener(v -> copyToClipboard(info, v));
            viewHolder.timeText.setText("时间:" + info.time);
            viewHolder.pkgText.setText("包名:" + info.pkgName);
            viewHolder.classText.setText("类名:" + info.className);
            return view;
        }

        private boolean copyToClipboard(ComponentInfo info, View v) {
            ClipboardManager cmb = (ClipboardManager) DeviceInfo.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the package and class as a small JSON-style string, with the package name as
            // the clip label. Returning true consumes the long click.
            String data = "{\"pkg\":\"" + info.pkgName + "\", \"className\":\"" + info.className + "\"}";
            cmb.setPrimaryClip(ClipData.newPlainText(info.pkgName, data));
            ToastUtils.showToast(DeviceInfo.getContext(), "复制成功");
            return true;
        }

        class ViewHolder {
            private TextView timeText;
            private TextView pkgText;
            private TextView classText;
        }


    }


}
