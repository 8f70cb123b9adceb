package com.velnetec.edu.mate.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.gardatia.cloudphone.R;
import com.google.gson.JsonObject;
import com.velnetec.edu.mate.qrcode.QRBean;
import com.velnetec.edu.mate.qrcode.QRSrcCreateUtils;
import com.velnetec.edu.mate.view.VerifyCodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.fragment.AppIntroducePFragment;
import app.fragment.AppListFragment;
import app.fragment.ChildArchivesFragment;
import app.fragment.GuideStore;
import app.fragment.HomeFragment;
import app.fragment.JsonUtils;
import app.fragment.KidManageFragment;
import app.fragment.ParentBindFragment;
import app.fragment.ParentLoginFragment;
import app.fragment.ParentMineFragment;
import app.fragment.RoleParentFragment;
import app.fragment.RoleStore;
import app.fragment.SelectRoleFragment;
import app.fragment.SettingsFragment;
import app.fragment.SmsVerifyFragment;
import app.fragment.UnlockUtils;
import app.fragment.UnlockUtilsTest;
import app.fragment.WebPageFragment;
import server.StandInServer;

/**
 * The parent's phone from MainActivity as its user goes, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ParentFlowsTest {

    private static StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN" + System.nanoTime());
        FirstStartTest.grantSpecialPermissions();
    }

    /** The MainActivity that the screen started last as it finished (permission requests aside). */
    static Screen latest(Screen screen) {
        Screen.until(screen.activity::isFinishing);
        Intent intent = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                intent = next;
            }
        }
        assertTrue(screen.describe(), intent != null);
        return new Screen(intent);
    }

    /** A new phone taken through registration and the father role to the home's Me tab. */
    static Screen parentMe() {
        Screen screen = new Screen();
        screen.waitFor(SelectRoleFragment.class);
        screen.click(R.id.select_parent);
        screen.waitFor(RoleParentFragment.class);
        screen.click(R.id.role_father);
        screen.waitFor(HomeFragment.class);
        screen.clickText(ChildFlowsTest.text(R.string.administration));
        screen.waitFor(ParentMineFragment.class);
        return screen;
    }

    /** Types the phone number on the login page and submits it. */
    static SmsVerifyFragment enterPhone(Screen screen, String phone) {
        screen.click(R.id.root_head);
        screen.waitFor(ParentLoginFragment.class);
        ((EditText) screen.activity.findViewById(R.id.phone)).setText(phone);
        screen.click(R.id.submission);
        return screen.waitFor(SmsVerifyFragment.class);
    }

    static void typeCode(SmsVerifyFragment sms, String code) {
        ((VerifyCodeView) sms.getView().findViewById(R.id.sms_code)).getEditText().setText(code);
    }

    /** Logs in with the code the server sent; returns the home the app opens then. */
    static Screen loggedInParent(String phone) throws Exception {
        Screen screen = parentMe();
        SmsVerifyFragment sms = enterPhone(screen, phone);
        Screen.until(() -> server.smsCode(phone) != null);
        typeCode(sms, server.smsCode(phone));
        Screen.until(GuideStore::isParentLogin);
        return latest(screen);
    }

    @Test
    public void parentLogsInBySmsCodeAfterAShortNumberAndAWrongCode() throws Exception {
        Screen screen = parentMe();
        screen.click(R.id.root_head);
        screen.waitFor(ParentLoginFragment.class);
        ((EditText) screen.activity.findViewById(R.id.phone)).setText("1380013800");
        assertFalse(screen.activity.findViewById(R.id.submission).isEnabled());
        screen.back();

        String phone = "13800138000";
        SmsVerifyFragment sms = enterPhone(screen, phone);
        Screen.until(() -> server.smsCode(phone) != null);
        String code = server.smsCode(phone);
        typeCode(sms, code.equals("000000") ? "111111" : "000000");
        Screen.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ChildFlowsTest.text(R.string.sms_get_error), Screen.dialogOk());
        assertFalse(GuideStore.isParentLogin());

        typeCode(sms, code);
        Screen.until(GuideStore::isParentLogin);
        assertFalse(RoleStore.getUid().isEmpty());
        Screen me = latest(screen);
        me.waitFor(ParentMineFragment.class);
        // Without a kid the first tab invites to scan one.
        me.clickText(ChildFlowsTest.text(R.string.menu_app));
        me.waitFor(AppIntroducePFragment.class);
    }

    /** A kid's device as it registers with the server; its bind code as the scanner reads it. */
    static String kidBindCode(String model) throws Exception {
        JsonObject device = new JsonObject();
        device.addProperty("androidId", "kid" + System.nanoTime());
        device.addProperty("model", model);
        QRBean.Data data = new QRBean.Data();
        data.ueid = ParentSide.post("api_device_v1", "register", device)
                .getAsJsonObject("data").get("ueid").getAsString();
        data.model = model;
        data.gender = 1;
        return QRSrcCreateUtils.base64Encode(JsonUtils.toJson(new QRBean(QRSrcCreateUtils.BIND_OP, data)));
    }

    /** Scans a code with the scanner of the first tab (a parent with no kid yet). */
    static void scan(Screen home, String code) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        home.clickText(ChildFlowsTest.text(R.string.menu_app));
        AppIntroducePFragment intro = home.waitFor(AppIntroducePFragment.class);
        intro.getView().findViewById(R.id.right_root).performClick();
        scanned(home, code);
    }

    /** The scanner that the screen started last reads the code. */
    static void scanned(Screen home, String code) {
        Intent scan = shadowOf(home.activity).getNextStartedActivityForResult().intent;
        assertEquals("com.yzq.zxinglibrary.android.CaptureActivity", scan.getComponent().getClassName());
        shadowOf(home.activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("codedContent", code));
    }

    /** Scans the kid's code from the first tab and confirms; returns the home the app opens then. */
    static Screen bindKid(Screen home, String code) {
        scan(home, code);
        home.waitFor(ParentBindFragment.class);
        home.click(R.id.submission);
        Screen.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ChildFlowsTest.text(R.string.bind_children_success), Screen.dialogOk());
        assertTrue(GuideStore.hasChildren());
        return latest(home);
    }

    private static JsonObject kids() throws Exception {
        JsonObject who = new JsonObject();
        who.addProperty("uid", RoleStore.getUid());
        return ParentSide.post("api_parent_v2", "lstkid", who).getAsJsonObject("data");
    }

    private static KidManageFragment kidList(Screen me, int count) {
        me.waitFor(ParentMineFragment.class);
        me.click(R.id.children_switch);
        KidManageFragment list = me.waitFor(KidManageFragment.class);
        ListView rows = list.getView().findViewById(R.id.list_kid);
        Screen.until(() -> rows.getAdapter().getCount() == count);
        assertEquals(count, rows.getAdapter().getCount());
        return list;
    }

    @Test
    public void parentBindsAScannedKidThenSwitchesBetweenKidsAndRemovesOne() throws Exception {
        Screen home = bindKid(loggedInParent("13800138001"), kidBindCode("Pad A"));
        String first = kids().get("kid_now").getAsString();
        ParentSide.bind("13800138001", ParentSide.post("api_device_v1", "register", new JsonObject())
                .getAsJsonObject("data").get("ueid").getAsString());
        assertEquals(2, kids().getAsJsonArray("kid_list").size());

        home.clickText(ChildFlowsTest.text(R.string.administration));
        KidManageFragment list = kidList(home, 2);
        assertTrue(GuideStore.isManyKid());
        ListView rows = list.getView().findViewById(R.id.list_kid);
        shadowOf(rows).populateItems();
        rows.getChildAt(0).performClick();
        home.click(R.id.selected);
        Screen.until(home.activity::isFinishing);
        assertEquals(first, kids().get("kid_now").getAsString());

        // Removing asks first; the confirmed removal leaves the other kid.
        Screen me = latest(home);
        kidList(me, 2);
        me.click(R.id.delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        Screen.until(me.activity::isFinishing);
        assertEquals(1, kids().getAsJsonArray("kid_list").size());
        assertFalse(kids().toString().contains(first));
        kidList(latest(me), 1);
    }

    /** Taps the entry at this position of the Me tab's menu grid. */
    private static void menu(Screen me, int position) {
        RecyclerView grid = me.waitFor(ParentMineFragment.class).getView().findViewById(R.id.my_manager);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        Screen.idle();
    }

    @Test
    public void theMenuOpensTheKidRulePageAndTheWeeklyReportWithTheCookie() throws Exception {
        Screen me = bindKid(loggedInParent("13800138002"), kidBindCode("Pad C"));
        me.clickText(ChildFlowsTest.text(R.string.administration));
        menu(me, 4);
        WebPageFragment rule = me.waitFor(WebPageFragment.class);
        assertTrue(me.texts().contains(ChildFlowsTest.text(R.string.kid_rule)));
        assertEquals("http://portal.example/halo/devhour/", shadowOf(Screen.webView(rule.getView())).getLastLoadedUrl());
        me.back();
        me.waitFor(ParentMineFragment.class);

        menu(me, 0);
        WebPageFragment page = me.waitFor(WebPageFragment.class);
        assertTrue(me.texts().contains(ChildFlowsTest.text(R.string.data_weekly)));
        String report = "http://portal.example/halo/report/";
        assertEquals(report, shadowOf(Screen.webView(page.getView())).getLastLoadedUrl());
        assertEquals("uid=" + RoleStore.getUid(), CookieManager.getInstance().getCookie(report));
        me.back();
        me.waitFor(ParentMineFragment.class);
    }

    @Test
    public void meTabShowsTheKidsDeviceModelThatTheServerReturns() throws Exception {
        Screen me = bindKid(loggedInParent("13800138005"), kidBindCode("Pad E"));
        me.clickText(ChildFlowsTest.text(R.string.administration));
        me.waitFor(ParentMineFragment.class);
        Screen.until(() -> me.texts().contains("Pad E"));
        assertTrue(me.describe(), me.texts().contains("Pad E"));
    }

    @Test
    public void theKidsOwnParentScansTheUnlockCodeFromTheAppsTabAndTheKidsDeviceUnlocks() throws Exception {
        // The kid's phone is this process's device too: the parent scans its bind code, and its
        // device lock shows the unlock code.
        Screen home = bindKid(loggedInParent("13800138006"), QRSrcCreateUtils.createBindQrCode());
        DevicesLimitActivity lock = Robolectric.buildActivity(DevicesLimitActivity.class).setup().get();
        lock.findViewById(R.id.unlock).performClick();
        Screen.until(() -> lock.findViewById(R.id.qr_unlock) != null
                && ((ImageView) lock.findViewById(R.id.qr_unlock)).getDrawable() instanceof BitmapDrawable);
        ImageView qr = lock.findViewById(R.id.qr_unlock);
        String code = UnlockUtilsTest.text(((BitmapDrawable) qr.getDrawable()).getBitmap());

        home.clickText(ChildFlowsTest.text(R.string.menu_app));
        home.waitFor(AppListFragment.class).getView().findViewById(R.id.scan).performClick();
        scanned(home, code);
        WebPageFragment page = home.waitFor(WebPageFragment.class);
        assertTrue(home.texts().contains(ChildFlowsTest.text(R.string.unlock)));
        assertEquals(code, shadowOf(Screen.webView(page.getView())).getLastLoadedUrl());
        // A parent not bound to the kid opens the same page: nothing is unlocked.
        try (okhttp3.Response other = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(code)
                .header("Cookie", "uid=" + ParentSide.login("13800138007")).build()).execute()) {
            assertEquals(200, other.code());
        }
        Screen.settle();
        assertFalse(UnlockUtils.isWithinValidity("devices"));
        Screen.load(Screen.webView(page.getView()));
        Screen.until(() -> UnlockUtils.isWithinValidity("devices"));
        assertTrue(UnlockUtils.isWithinValidity("devices"));
    }

    @Test
    public void kidProfileFormNeedsANameAndYearAndSavesTheNameOnTheServer() throws Exception {
        Screen me = bindKid(loggedInParent("13800138004"), kidBindCode("Pad D"));
        me.clickText(ChildFlowsTest.text(R.string.administration));
        me.waitFor(ParentMineFragment.class);
        me.click(R.id.icon_left);
        ChildArchivesFragment form = me.waitFor(ChildArchivesFragment.class);
        // The field starts with the stored name, or the default one while the kid query is on its way.
        EditText nickname = form.getView().findViewById(R.id.children_nickname);
        nickname.setText("");
        me.click(R.id.confirm);
        assertEquals(ChildFlowsTest.text(R.string.children_nickname_hint), ShadowToast.getTextOfLatestToast());
        nickname.setText("Mia");
        me.click(R.id.confirm);
        assertEquals(ChildFlowsTest.text(R.string.select_year), ShadowToast.getTextOfLatestToast());

        me.click(R.id.select_year);
        RecyclerView years = ShadowDialog.getLatestDialog().findViewById(R.id.select_year);
        Screen.until(() -> years.findViewHolderForAdapterPosition(1) != null);
        years.findViewHolderForAdapterPosition(1).itemView.performClick();
        me.click(R.id.confirm);
        Screen.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        assertEquals(ChildFlowsTest.text(R.string.update_success), Screen.dialogOk());
        JsonObject who = new JsonObject();
        who.addProperty("uid", RoleStore.getUid());
        assertEquals("Mia", ParentSide.post("api_parent_v2", "qrykid", who).getAsJsonObject("data")
                .get("kid_name").getAsString());
    }

    @Test
    public void logoutFromSettingsGoesBackToTheRoot() throws Exception {
        Screen me = loggedInParent("13800138004");
        me.waitFor(ParentMineFragment.class);
        me.click(R.id.right_root);
        me.waitFor(SettingsFragment.class);
        me.click(R.id.submission);
        assertFalse(GuideStore.isParentLogin());
        // The root registers the phone again and asks the parent to log in.
        latest(me).waitFor(ParentLoginFragment.class);
    }
}
