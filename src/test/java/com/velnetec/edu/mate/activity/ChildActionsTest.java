package com.velnetec.edu.mate.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;


import app.fragment.AgreementDetailsFragment;
import app.fragment.AgreementFragment;
import app.fragment.MineFragment;
import app.fragment.SettingsFragment;
import app.fragment.UninstallQrFragment;
import app.fragment.UnlockQrFragment;
import app.fragment.UnlockUtils;
import app.fragment.UserConfigStore;
import server.StandInServer;

/**
 * The bound child's answers to its parent: the agreement actions, the uninstall code and the unlock
 * code of a lock screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ChildActionsTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN" + System.nanoTime());
        FirstStartTest.grantSpecialPermissions();
    }

    /** The parent proposes an agreement to its kid now chosen; returns its id. */
    private static String propose(String uid, String reward) throws Exception {
        JsonObject promise = new JsonObject();
        promise.addProperty("uid", uid);
        // As the app's form fills them: the parent's items in kid, the kid's in seq.
        JsonArray kid = new JsonArray();
        kid.add("Go to the park");
        promise.add("kid", kid);
        JsonArray seq = new JsonArray();
        seq.add("Read a book");
        promise.add("seq", seq);
        promise.addProperty("cmt", reward);
        ParentSide.post("api_parent_v2", "addPromise", promise);
        JsonArray all = listed(uid);
        return all.get(all.size() - 1).getAsJsonObject().get("pid").getAsString();
    }

    private static JsonArray listed(String uid) throws Exception {
        JsonObject who = new JsonObject();
        who.addProperty("uid", uid);
        return ParentSide.post("api_parent_v2", "lstPromise", who).getAsJsonArray("data");
    }

    /** The status of the agreement on the server, 0 when it is gone. */
    private static int status(String uid, String pid) {
        try {
            for (int i = 0; i < listed(uid).size(); i++) {
                JsonObject promise = listed(uid).get(i).getAsJsonObject();
                if (pid.equals(promise.get("pid").getAsString())) {
                    return promise.get("status").getAsInt();
                }
            }
            return 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The list's row of the agreement, once the list shows it (row 0 is the header). */
    private static RecyclerView.ViewHolder row(Screen home, AgreementFragment list, String pid) {
        // The list reloads each time its tab comes back.
        home.clickText(ChildFlowsTest.text(R.string.menu_me));
        home.clickText(ChildFlowsTest.text(R.string.menu_agreement));
        RecyclerView rows = list.getView().findViewById(R.id.agreement_list);
        RecyclerView.ViewHolder[] found = new RecyclerView.ViewHolder[1];
        Screen.until(() -> (found[0] = find(rows, pid)) != null);
        if (found[0] == null) {
            throw new AssertionError("no row for " + pid);
        }
        return found[0];
    }

    private static RecyclerView.ViewHolder find(RecyclerView rows, String pid) {
        java.util.List<?> promises = ReflectionHelpers.getField(rows.getAdapter(), "promises");
        for (int i = 1; i < rows.getAdapter().getItemCount() && i <= promises.size(); i++) {
            if (pid.equals(ReflectionHelpers.getField(promises.get(i - 1), "pid"))) {
                rows.scrollToPosition(i);
                Screen.idle();
                return rows.findViewHolderForAdapterPosition(i);
            }
        }
        return null;
    }

    /** Opens the agreement, taps one of its two buttons and confirms. */
    private static void act(Screen home, AgreementFragment list, String pid, int button, String uid, int expected) {
        row(home, list, pid).itemView.performClick();
        home.waitFor(AgreementDetailsFragment.class);
        home.click(button);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        Screen.until(() -> status(uid, pid) == expected);
        assertEquals(expected, status(uid, pid));
        Screen.until(() -> !(home.top() instanceof AgreementDetailsFragment));
        assertFalse(home.top() instanceof AgreementDetailsFragment);
    }

    @Test
    public void childAcceptsStarsClosesRefusesAndDeletesTheParentsAgreements() throws Exception {
        Screen home = ChildFlowsTest.boundChildHome("13900000011");
        AgreementFragment list = home.waitFor(AgreementFragment.class);
        String uid = ParentSide.login("13900000011");

        String first = propose(uid, "ice cream");
        act(home, list, first, R.id.accept, uid, 2);

        // A star for the parent on a running agreement answers with its reward.
        ImageView star = row(home, list, first).itemView.findViewById(R.id.top_parent_star_day);
        star.performClick();
        Screen.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.give_fabulous) != null);
        Dialog heart = ShadowDialog.getLatestDialog();
        assertEquals("ice cream", ((TextView) heart.findViewById(R.id.give_fabulous)).getText().toString());
        heart.findViewById(R.id.agr_act_success_close).performClick();
        assertEquals(1, listed(uid).get(0).getAsJsonObject().get("star_ip").getAsInt());

        act(home, list, first, R.id.accept, uid, 3);

        String second = propose(uid, "");
        act(home, list, second, R.id.refuse, uid, 0);

        String third = propose(uid, "");
        act(home, list, third, R.id.accept, uid, 2);
        act(home, list, third, R.id.refuse, uid, 0);
    }

    @Test
    public void shareCardShowsTodaysUsageAndNeedsWechat() {
        long to = System.currentTimeMillis() - 1000;
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.set(java.util.Calendar.HOUR_OF_DAY, 0);
        day.set(java.util.Calendar.MINUTE, 1);
        long from = Math.max(day.getTimeInMillis(), to - 7500_000L);
        android.app.usage.UsageStatsManager usage = (android.app.usage.UsageStatsManager) RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent("org.example.study", from, android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent("org.example.study", to, android.app.usage.UsageEvents.Event.MOVE_TO_BACKGROUND);
        long seconds = to / 1000 - from / 1000;

        Screen home = ChildFlowsTest.unboundChildHome();
        Screen.settle();
        home.click(R.id.share);
        home.waitFor(app.fragment.ShareFragment.class);
        assertEquals(String.format("%02d:%02d", seconds / 3600, seconds % 3600 / 60),
                ((TextView) home.activity.findViewById(R.id.s_u_time)).getText().toString());
        home.click(R.id.s_share_w);
        assertEquals(ChildFlowsTest.text(R.string.s_no_install_w), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        home.click(R.id.s_cancel);
        assertFalse(home.top() instanceof app.fragment.ShareFragment);
    }

    @Test
    public void uninstallCodeLetsTheParentReleaseTheDevice() throws Exception {
        Bundle meta = new Bundle();
        meta.putBoolean("CHANNEL_SPECIAL", true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData = meta;
        Screen home = ChildFlowsTest.boundChildHome("13900000012");
        home.clickText(ChildFlowsTest.text(R.string.menu_me));
        home.waitFor(MineFragment.class);
        home.click(R.id.my_settings);
        home.waitFor(SettingsFragment.class);
        home.click(R.id.uninstall);
        UninstallQrFragment qr = home.waitFor(UninstallQrFragment.class);
        ImageView image = qr.getView().findViewById(R.id.qr_unlock);
        Screen.until(() -> image.getDrawable() instanceof BitmapDrawable);
        String url = app.fragment.UnlockUtilsTest.text(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertTrue(url, url.endsWith("/halo/uninstall/" + UserConfigStore.getUeid()));

        // The parent opens the scanned page; the push closes the code.
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(
                new okhttp3.Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
        }
        Screen.until(() -> !qr.isAdded());
        assertFalse(qr.isAdded());
    }

    /** The lock activity that the app started, as Android builds it. */
    private static <T extends android.support.v4.app.FragmentActivity> T started(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Screen.idle();
        return activity;
    }

    @Test
    public void theParentsUnlockOpensTheDeviceLockShownNowNotAnAppPageLeftBeforeAndClosesIt() throws Exception {
        ChildFlowsTest.boundChildHome("13900000013");
        // An app's lock: its unlock page, left by the back arrow.
        AppLimitActivity.start(null, "com.example.game");
        AppLimitActivity app = started(AppLimitActivity.class);
        app.findViewById(R.id.unlock).performClick();
        Screen.until(() -> UserConfigStore.getUnlockPwd() != 0);
        app.getSupportFragmentManager().findFragmentByTag(UnlockQrFragment.class.getName()).getView()
                .findViewById(R.id.edu_toolbar_left).performClick();
        Screen.idle();

        DevicesLimitActivity.start(null);
        DevicesLimitActivity lock = started(DevicesLimitActivity.class);
        lock.findViewById(R.id.unlock).performClick();
        Screen.until(() -> UserConfigStore.getUnlockPwd() != 0);
        try (okhttp3.Response approved = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url("http://portal.example/halo/unlock/" + UserConfigStore.getUeid() + "/20").build()).execute()) {
            assertEquals(200, approved.code());
        }
        Screen.until(lock::isFinishing);
        assertTrue(UnlockUtils.isWithinValidity("devices"));
        assertTrue(lock.isFinishing());
    }
}
