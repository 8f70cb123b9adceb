package com.velnetec.edu.mate.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velnetec.edu.mate.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import app.fragment.UserConfigStore;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    private static List<View> windows() {
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @After
    public void tearDown() {
        ShadowSettings.setCanDrawOverlays(false);
    }

    @Test
    public void overlaysNeedTheOverlayGrantThenShowTheirDataAndCloseByButton() {
        DeepView deep = new DeepView();
        deep.show("WeChat Pay");
        assertFalse(deep.isShowing());
        assertTrue(windows().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        deep.show("WeChat Pay");
        assertEquals(1, windows().size());
        assertEquals("WeChat Pay", ((TextView) windows().get(0).findViewById(R.id.deep_app_text)).getText().toString());
        // Shown again: rebinds, no second window.
        deep.show("Live");
        assertEquals(1, windows().size());
        assertEquals("Live", ((TextView) windows().get(0).findViewById(R.id.deep_app_text)).getText().toString());
        deep.hide();
        assertTrue(windows().isEmpty());

        UserConfigStore.setKidName("Mia");
        MenuLimitView menu = new MenuLimitView();
        menu.show(null);
        View window = windows().get(0);
        assertEquals("Mia", ((TextView) window.findViewById(R.id.children_name)).getText().toString());
        window.findViewById(R.id.menu_determine).performClick();
        assertFalse(menu.isShowing());
        assertTrue(windows().isEmpty());
    }
}
