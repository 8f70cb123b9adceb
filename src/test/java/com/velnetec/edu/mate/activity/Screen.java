package com.velnetec.edu.mate.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.fragment.BaseFragment;

/**
 * Drives MainActivity as a user does: starts it, lets the main looper and the app's background
 * work run, reads the top screen and its texts, and taps views by their text or id.
 */
public class Screen {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public Screen() {
        this(new Intent());
    }

    public Screen(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The next MainActivity the app started (restart, retryHome...), as a new screen. */
    public Screen next() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError("no activity started from " + describe());
        }
        return new Screen(intent);
    }

    /** Closes the message dialog shown last with its OK button; returns its message. */
    public static String dialogOk() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog");
        }
        String message = String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        return message;
    }

    /** Lets time pass on the main looper (delayed posts run). */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Runs the main looper (and waits for background work) until a screen of type is shown. */
    public <T extends Fragment> T waitFor(Class<T> type) {
        for (int i = 0; i < 500; i++) {
            idle();
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isVisible() && f.getUserVisibleHint()) {
                    idle();
                    return type.cast(f);
                }
            }
            sleep(10);
        }
        throw new AssertionError("waited for " + type.getSimpleName() + ", screen is " + describe());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (server answers arrive meanwhile). */
    public static void until(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            sleep(10);
        }
        idle();
    }

    /** Idles for a while so that server answers arrive. */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            idle();
            sleep(10);
        }
    }

    public Fragment top() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof BaseFragment && f.isVisible() && f.getUserVisibleHint()) {
                return f;
            }
        }
        return null;
    }

    public List<String> texts() {
        return texts(top());
    }

    public static List<String> texts(Fragment fragment) {
        List<String> out = new ArrayList<>();
        if (fragment != null && fragment.getView() != null) {
            collect(fragment.getView(), out);
        }
        return out;
    }

    public String describe() {
        Fragment top = top();
        return (top == null ? "(none)" : top.getClass().getSimpleName()) + " " + texts();
    }

    /** Taps the view with this id, on the top screen when it has one. */
    public void click(int id) {
        Fragment top = top();
        View view = top != null && top.getView() != null ? top.getView().findViewById(id) : null;
        if (view == null) {
            view = activity.findViewById(id);
        }
        if (view == null) {
            throw new AssertionError("no view " + id + " on " + describe());
        }
        view.performClick();
        idle();
    }

    public void clickText(String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + describe());
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    public void back() {
        activity.onBackPressed();
        idle();
    }

    /** The first WebView under view. */
    public static android.webkit.WebView webView(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Loads the page that the web view was told to open last, as its engine would (with the
     * cookies set for it), through the stand-in; returns the page.
     */
    public static String load(android.webkit.WebView view) throws java.io.IOException {
        String url = shadowOf(view).getLastLoadedUrl();
        String cookie = android.webkit.CookieManager.getInstance().getCookie(url);
        okhttp3.Request.Builder request = new okhttp3.Request.Builder().url(url);
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request.build()).execute()) {
            if (!response.isSuccessful() || !"text/html".equals(response.body().contentType().type()
                    + "/" + response.body().contentType().subtype())) {
                throw new AssertionError(url + " answered " + response.code() + " " + response.body().contentType());
            }
            return response.body().string();
        }
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
