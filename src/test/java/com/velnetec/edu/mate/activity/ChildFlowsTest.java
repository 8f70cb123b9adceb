package com.velnetec.edu.mate.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ListView;

import com.gardatia.cloudphone.R;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.fragment.AgreementDetailsFragment;
import app.fragment.AgreementFragment;
import app.fragment.CreateAgrFragment1;
import app.fragment.CreateAgrFragment2;
import app.fragment.CreateAgrFragment3;
import app.fragment.AgreementInviteFragment;
import app.fragment.AppListFragment;
import app.fragment.AppRecordsUnbindFragment;
import app.fragment.CalendarFragment;
import app.fragment.Clock;
import app.fragment.BindQrFragment;
import app.fragment.FeedbackFragment;
import app.fragment.SettingsFragment;
import app.fragment.HomeFragment;
import app.fragment.MineFragment;
import app.fragment.NotifyHelper;
import app.fragment.NotifyRecordFragment;
import app.fragment.RoleChildrenFragment;
import app.fragment.SelectRoleFragment;
import app.fragment.UserConfigStore;
import server.StandInServer;

/**
 * The child's phone from MainActivity as its user goes, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ChildFlowsTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN" + System.nanoTime());
        FirstStartTest.grantSpecialPermissions();
    }

    /** A new phone taken through registration and the child role to its home. */
    static Screen unboundChildHome() {
        Screen screen = new Screen();
        screen.waitFor(SelectRoleFragment.class);
        screen.click(R.id.select_children);
        screen.waitFor(RoleChildrenFragment.class);
        screen.click(R.id.role_boy);
        screen.waitFor(HomeFragment.class);
        return screen;
    }

    static String text(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void unboundChildSeesTodaysUsageFromThePhoneWithTheServersAppKinds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        long step = (now - start) / 10;
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addEvent("org.example.study", start + step, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("org.example.study", start + 5 * step, UsageEvents.Event.MOVE_TO_BACKGROUND);
        usage.addEvent("org.example.game", start + 6 * step, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("org.example.game", start + 8 * step, UsageEvents.Event.MOVE_TO_BACKGROUND);
        StandInServer.start().putAppMeta("org.example.study", "Study", "http://portal.example/s.png", 3);
        StandInServer.start().putAppMeta("org.example.game", "Game", "http://portal.example/g.png", 2);

        Screen screen = unboundChildHome();
        screen.waitFor(AppRecordsUnbindFragment.class);
        Screen.settle();
        List<String> texts = screen.texts();
        // Rows carry the names the server knows; the total is the sum of the two stretches.
        assertTrue(texts.toString(), texts.indexOf("Study") >= 0 && texts.indexOf("Game") > texts.indexOf("Study"));
        long seconds = (start + 5 * step) / 1000 - (start + step) / 1000 + (start + 8 * step) / 1000 - (start + 6 * step) / 1000;
        assertTrue(texts.toString(), texts.contains(String.format("%02d", seconds / 3600)));
        // Study is kind 3 and game kind 2: two thirds and one third of the time.
        assertEquals(66, percent(screen, R.id.p_study));
        assertEquals(33, percent(screen, R.id.p_game));
        assertEquals(1, percent(screen, R.id.p_other));
    }

    private static int percent(Screen screen, int id) {
        return (int) ReflectionHelpers.getField(screen.activity.findViewById(id), "current");
    }

    @Test
    public void unboundChildSeesAnAppUsedForLessThanASecondToday() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long start = Clock.startOfToday();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
        // Within one second: the day's app time counts 0 s.
        usage.addEvent("org.example.study", start + 100, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("org.example.study", start + 600, UsageEvents.Event.MOVE_TO_BACKGROUND);
        StandInServer.start().putAppMeta("org.example.study", "Study", "http://portal.example/s.png", 3);

        Screen screen = unboundChildHome();
        screen.waitFor(AppRecordsUnbindFragment.class);
        Screen.settle();
        assertTrue(screen.texts().toString(), screen.texts().contains("Study"));
        assertEquals(0, percent(screen, R.id.p_study));
    }

    @Test
    public void feedbackIsRefusedEmptyAndSentWithText() {
        Screen screen = unboundChildHome();
        screen.clickText(text(R.string.menu_me));
        screen.click(R.id.my_settings);
        screen.waitFor(SettingsFragment.class);
        screen.click(R.id.feedback);
        screen.waitFor(FeedbackFragment.class);

        screen.click(R.id.feedback_submission);
        assertEquals(text(R.string.feedback_content_null), ShadowToast.getTextOfLatestToast());

        EditText input = screen.activity.findViewById(R.id.feedback_content);
        input.setText("the games page is too bright");
        screen.click(R.id.feedback_submission);
        Screen.until(() -> input.getText().length() == 0);
        assertEquals(text(R.string.feedback_submission_success), ShadowToast.getTextOfLatestToast());
        assertEquals("", input.getText().toString());

        // Back closes the page that is on top, then the settings.
        screen.back();
        screen.waitFor(SettingsFragment.class);
        assertFalse(screen.top() instanceof FeedbackFragment);
    }

    @Test
    public void homeOffersTheUpgradeWhenTheServerHasANewerReleaseAndOpensTheDownloadForInstall() throws Exception {
        StandInServer server = StandInServer.start();
        server.setRelease("1.4.0", "fixes", "http://portal.example/app.apk", false);
        try {
            unboundChildHome();
            Screen.settle();
            assertTrue(UserConfigStore.isServerUpgrade());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog != null && dialog.isShowing());
            dialog.findViewById(R.id.upgrade_now).performClick();

            // The file comes from the server; the dialog closes and the package opens for install.
            Intent[] install = new Intent[1];
            Screen.until(() -> {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                install[0] = next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : install[0];
                return install[0] != null;
            });
            assertTrue(install[0] != null);
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            assertEquals("com.gardatia.cloudphone.install.provider", install[0].getData().getAuthority());
            assertEquals("/download/app.apk", install[0].getData().getPath());
            File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "download/app.apk");
            assertTrue(java.util.Arrays.equals(server.releaseFile(), java.nio.file.Files.readAllBytes(apk.toPath())));
            assertFalse(dialog.isShowing());
        } finally {
            StandInServer.start().setRelease("1.3.8", "", "", false);
        }
    }

    /** A new phone taken to its home and bound by a parent; returns the home at that tab. */
    public static Screen boundChildHome(String parentPhone) throws Exception {
        Screen screen = unboundChildHome();
        screen.clickText(text(R.string.menu_agreement));
        screen.waitFor(AgreementInviteFragment.class);
        screen.click(R.id.agr_invite_text);
        screen.waitFor(BindQrFragment.class);
        ParentSide.bind(parentPhone, UserConfigStore.getUeid());
        Screen.pass(6000);
        Screen.dialogOk();
        return screen.next();
    }

    /** Picks the first preset of the open select dialog. */
    private static void pickFirstPreset(Screen screen, int addButton) {
        screen.click(addButton);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.agr_list);
        list.performItemClick(null, 0, 0);
        Screen.idle();
    }

    @Test
    public void childProposesAnAgreementThatTheListThenShowsAndOpens() throws Exception {
        Screen home = boundChildHome("13900000002");
        AgreementFragment agreements = home.waitFor(AgreementFragment.class);
        home.click(R.id.right_root);
        home.waitFor(CreateAgrFragment1.class);
        home.click(R.id.next);
        assertEquals(text(R.string.add_agr_hint), ShadowToast.getTextOfLatestToast());
        pickFirstPreset(home, R.id.add_agr);
        home.click(R.id.next);
        home.waitFor(CreateAgrFragment2.class);
        pickFirstPreset(home, R.id.add_agr);
        home.click(R.id.next);
        home.waitFor(CreateAgrFragment3.class);
        home.click(R.id.submission);
        Screen.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(text(R.string.agr_success), Screen.dialogOk());

        RecyclerView rows = agreements.getView().findViewById(R.id.agreement_list);
        Screen.until(() -> rows.getAdapter().getItemCount() > 1);
        home.waitFor(AgreementFragment.class);
        // The list may reload once more after the dialog; click a row of the settled list.
        Screen.settle();
        Screen.until(() -> rows.findViewHolderForAdapterPosition(1) != null);
        // The child's own item (the first preset of the first page) on its side, the parent's on the other.
        android.view.View row = rows.findViewHolderForAdapterPosition(1).itemView;
        String own = text(R.string.agr_content1);
        String parents = text(R.string.agr_par_c1);
        assertTrue(((android.widget.TextView) row.findViewById(R.id.bottom_agr)).getText().toString().contains(own));
        assertTrue(((android.widget.TextView) row.findViewById(R.id.top_agr)).getText().toString().contains(parents));
        row.performClick();
        AgreementDetailsFragment details = home.waitFor(AgreementDetailsFragment.class);
        Screen.until(() -> Screen.texts(details).stream().anyMatch(t -> t.contains(own)));
        assertTrue(((android.widget.TextView) details.getView().findViewById(R.id.left_agr)).getText().toString().contains(own));
        assertTrue(((android.widget.TextView) details.getView().findViewById(R.id.right_agr)).getText().toString().contains(parents));
        // The child's own waiting promise offers no answer to the child.
        assertFalse(details.getView().findViewById(R.id.refuse).isShown());
        assertFalse(details.getView().findViewById(R.id.accept).isShown());
        home.back();
        assertFalse(home.top() instanceof AgreementDetailsFragment);
    }

    @Test
    public void boundChildSeesAnotherDaysUsageFromTheServerWithItsHourlyBars() throws Exception {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 0);
        yesterday.set(Calendar.MINUTE, 10);
        long at0010 = yesterday.getTimeInMillis();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addEvent("org.example.study", at0010, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("org.example.study", at0010 + 30 * 60000L, UsageEvents.Event.MOVE_TO_BACKGROUND);
        usage.addEvent("org.example.game", at0010 + 10 * 3600000L, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("org.example.game", at0010 + 10 * 3600000L + 20 * 60000L, UsageEvents.Event.MOVE_TO_BACKGROUND);
        StandInServer.start().putAppMeta("org.example.study", "Study", "http://portal.example/s.png", 3);
        StandInServer.start().putAppMeta("org.example.game", "Game", "http://portal.example/g.png", 2);

        Screen home = boundChildHome("13900000003");
        home.clickText(text(R.string.menu_app));
        AppListFragment records = home.waitFor(AppListFragment.class);
        Screen.settle();
        assertFalse(Screen.texts(records).contains("Study"));
        // Scanning a kid's code is the parent's; the child's records have no such button.
        assertFalse(records.getView().findViewById(R.id.scan).isShown());

        records.getView().findViewById(R.id.select_date).performClick();
        CalendarFragment calendar = home.waitFor(CalendarFragment.class);
        CalendarView view = calendar.getView().findViewById(R.id.now_month);
        CalendarView.OnDateChangeListener pick = ReflectionHelpers.getField(
                ReflectionHelpers.getField(view, "mDelegate"), "mOnDateChangeListener");
        pick.onSelectedDayChange(view, yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH),
                yesterday.get(Calendar.DAY_OF_MONTH));
        home.waitFor(AppListFragment.class);
        // The percentages row is bound on a later answer than the records' rows.
        Screen.until(() -> home.activity.findViewById(R.id.p_study) != null && percent(home, R.id.p_study) != 0);
        // Each row is named by its own metadata answer, asked again when the rows are bound again.
        Screen.until(() -> Screen.texts(records).containsAll(Arrays.asList("Study", "Game"))
                && !Screen.texts(records).contains(text(R.string.uninstall_app_name)));
        List<String> texts = Screen.texts(records);
        assertEquals(texts.toString(), "30 min", texts.get(texts.indexOf("Study") + 1));
        assertEquals(texts.toString(), "20 min", texts.get(texts.indexOf("Game") + 1));
        assertEquals(60, percent(home, R.id.p_study));
        assertEquals(40, percent(home, R.id.p_game));

        // Minutes an hour: 30 at midnight, 20 at ten.
        BarChart chart = home.activity.findViewById(R.id.h_bar_chart);
        List<BarEntry> bars = chart.getData().getDataSets().get(0).getEntries();
        assertEquals(30f, bars.stream().filter(b -> b.getX() == 0f).findFirst().get().getY(), 0f);
        assertEquals(20f, bars.stream().filter(b -> b.getX() == 10f).findFirst().get().getY(), 0f);
    }

    @Test
    public void boundChildSeesAnAppUsedForLessThanASecondTodayFromTheServer() throws Exception {
        long start = Clock.startOfToday();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USAGE_STATS_SERVICE));
        // Within one second: the day's records on the server count 0 s.
        usage.addEvent("org.example.study", start + 100, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("org.example.study", start + 600, UsageEvents.Event.MOVE_TO_BACKGROUND);
        StandInServer.start().putAppMeta("org.example.study", "Study", "http://portal.example/s.png", 3);

        Screen home = boundChildHome("13900000006");
        home.clickText(text(R.string.menu_app));
        AppListFragment records = home.waitFor(AppListFragment.class);
        Screen.until(() -> Screen.texts(records).contains("Study"));
        assertTrue(Screen.texts(records).toString(), Screen.texts(records).contains("Study"));
    }

    @Test
    public void boundChildPicksACroppedAvatarThatGoesToTheServer() throws Exception {
        Screen home = boundChildHome("13900000004");
        home.clickText(text(R.string.menu_me));
        MineFragment mine = home.waitFor(MineFragment.class);
        // The sync after binding may show the server's default picture first: let it arrive.
        Screen.pass(1000);
        Screen.pass(1000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        mine.getView().findViewById(R.id.icon_left).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_photo).performClick();

        // The gallery hands back a picture; the crop screen returns its centre square.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity activity = shadowOf(home.activity);
        Intent gallery = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = activity.getNextStartedActivityForResult().intent;
        assertEquals(ClipImageActivity.class.getName(), crop.getComponent().getClassName());
        ClipImageActivity clip = Robolectric.buildActivity(ClipImageActivity.class, crop).setup().get();
        ViewGroup root = clip.findViewById(android.R.id.content);
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
        Intent clipped = shadowOf(clip).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(clip).getResultCode());
        Bitmap square = BitmapFactory.decodeFile(clipped.getData().getPath());
        assertEquals(30, square.getWidth());
        assertEquals(30, square.getHeight());

        activity.receiveResult(crop, Activity.RESULT_OK, clipped);
        // The server keeps the upload under the device's ueid, and the app stores that address.
        String uploaded = "http://portal.example/himg/" + UserConfigStore.getUeid() + "-";
        Screen.until(() -> UserConfigStore.getChildrenImg().startsWith(uploaded));
        assertTrue(UserConfigStore.getChildrenImg(), UserConfigStore.getChildrenImg().startsWith(uploaded));
        // The avatar shown then is the picture that the server serves there: the uploaded square.
        java.util.function.IntSupplier shown = () -> {
            android.widget.ImageView avatar = home.waitFor(MineFragment.class).getView().findViewById(R.id.icon_left);
            return avatar.getDrawable() instanceof BitmapDrawable
                    ? ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() : 0;
        };
        // (the image loader hands its results over in batches, a little later on the main looper)
        for (int i = 0; i < 50 && shown.getAsInt() != 30; i++) {
            Screen.pass(100);
        }
        assertEquals(30, shown.getAsInt());
    }

    @Test
    public void theAvatarPickersCameraWritesToAFileOfTheInstallProvider() {
        Screen home = unboundChildHome();
        home.clickText(text(R.string.menu_me));
        MineFragment mine = home.waitFor(MineFragment.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mine.getView().findViewById(R.id.icon_left).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home.activity).getNextStartedActivityForResult();
        Intent camera = started.intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("com.gardatia.cloudphone.install.provider", output.getAuthority());

        // While the camera app runs, the system recreates the app's screen; then the photo is taken.
        home.controller.recreate();
        Activity again = home.controller.get();
        shadowOf(again).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null);
        Screen.idle();
        Intent crop = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(ClipImageActivity.class.getName(), crop.getComponent().getClassName());
        assertTrue(crop.getData().getPath(), crop.getData().getPath().endsWith(output.getLastPathSegment()));
    }

    @Test
    public void aParentsLocationRequestShowsInTheChildsMessages() throws Exception {
        Screen home = boundChildHome("13900000005");
        home.clickText(text(R.string.menu_me));
        MineFragment mine = home.waitFor(MineFragment.class);
        Screen.settle();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url("http://portal.example/halo/locate/" + UserConfigStore.getUeid()).build()).execute()) {
            assertEquals(200, response.code());
        }
        Screen.settle();
        mine.getView().findViewById(R.id.my_notify_msg).performClick();
        NotifyRecordFragment records = home.waitFor(NotifyRecordFragment.class);
        Screen.until(() -> Screen.texts(records).contains(NotifyHelper.LOCATION_TITLE));
        assertTrue(Screen.texts(records).toString(), Screen.texts(records).contains(NotifyHelper.LOCATION_TITLE));
        home.back();
        assertFalse(home.top() instanceof NotifyRecordFragment);
    }

    @Test
    public void childShowsItsBindCodeAndIsBoundOnceTheParentScansIt() throws Exception {
        Screen screen = unboundChildHome();
        screen.clickText(text(R.string.menu_agreement));
        screen.waitFor(AgreementInviteFragment.class);
        screen.click(R.id.agr_invite_text);
        screen.waitFor(BindQrFragment.class);
        Screen.pass(6000);
        assertFalse(UserConfigStore.isServerBind());

        ParentSide.bind("13900000001", UserConfigStore.getUeid());
        Screen.pass(6000);
        assertTrue(UserConfigStore.isServerBind());
        assertEquals(text(R.string.bind_success), Screen.dialogOk());

        Screen home = screen.next();
        home.waitFor(AgreementFragment.class);
    }
}
