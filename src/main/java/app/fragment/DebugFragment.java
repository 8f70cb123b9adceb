/*
 * Provides a debug screen whose buttons call device-management operations in HwMdmFacade on a
 * package name or device id typed into one shared text field. Each handler is a static method that
 * reads the field at click time, so it uses whatever is typed when its button is pressed. The
 * paired add and remove handlers make the same call with a true or false flag. The share, overlay
 * and GPS buttons ignore the field. The page is added over the activity's content area rather than
 * into a container, and back removes it.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.mdm.HwMdmFacade;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.edu.mate.view.TopComponentOverlay;
import com.velnetec.edu.mate.view.WindowTypes;

import java.util.ArrayList;
import java.util.List;

public class DebugFragment extends BaseFragment {

    @Override
    public void addFragment(FragmentManager manager, Object... data) {
        // The page goes straight into the activity's content area, tagged with its class name.
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state, where commit would throw.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(android.R.id.content, this, getClass().getName());
        transaction.commitAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debug, container, false);
        view.setClickable(true);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        EduToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitleText("调试");

        view.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtils.shareWebPage(getActivity());
            }
        });

        // This one field serves every package and device-id action. No handler checks it, so an
        // empty field is sent as an empty string.
        EditText packageEditText = view.findViewById(R.id.input_pkg);

        /**
         * 显示顶层组件浮窗
         */
        view.findViewById(R.id.top_app_name).setOnClickListener(v -> showTopAppName(v));

        /**
         * 请求应用权限
         */
        view.findViewById(R.id.request_permission).setOnClickListener(v -> requestPermission(packageEditText, v));

        /**
         * 强制停止应用
         */
        view.findViewById(R.id.kill_app).setOnClickListener(v -> killApp(packageEditText, v));

        /**
         * 卸载应用
         */
        view.findViewById(R.id.uninstall_app).setOnClickListener(v -> uninstallApp(packageEditText, v));

        /**
         * 使应用卸载被阻止
         */
        view.findViewById(R.id.add_uninstall_block).setOnClickListener(v -> addUninstallBlock(packageEditText, v));

        /**
         * 使应用卸载不被阻止
         */
        view.findViewById(R.id.delete_uninstall_block).setOnClickListener(v -> deleteUninstallBlock(packageEditText, v));

        /**
         * 添加忽略应用
         */
        view.findViewById(R.id.add_ignore_app).setOnClickListener(v -> addIgnoreApp(packageEditText, v));

        /**
         * 移除忽略应用
         */
        view.findViewById(R.id.delete_ignore_app).setOnClickListener(v -> deleteIgnoreApp(packageEditText, v));

        /**
         * 添加常驻应用
         */
        view.findViewById(R.id.add_persistent_app).setOnClickListener(v -> addPersistentApp(packageEditText, v));

        /**
         * 移除常驻应用
         */
        view.findViewById(R.id.delete_persistent_app).setOnClickListener(v -> deletePersistentApp(packageEditText, v));

        /**
         * 打开GPS
         */
        view.findViewById(R.id.open_gps).setOnClickListener(v -> openGps(v));

        /**
         * 关闭GPS
         */
        view.findViewById(R.id.close_gps).setOnClickListener(v -> closeGps(v));

        /**
         * 将外设添加到允许列表
         */
        view.findViewById(R.id.add_devices).setOnClickListener(v -> addDevices(packageEditText, v));

        /**
         * 将外设从允许列表删除
         */
        view.findViewById(R.id.rm_devices).setOnClickListener(v -> removeDevices(packageEditText, v));

        /**
         * 将APP加入到特权
         */
        view.findViewById(R.id.add_app_super).setOnClickListener(v -> addAppSuper(packageEditText, v));

        /**
         * 将APP从特权删除
         */
        view.findViewById(R.id.rm_app_super).setOnClickListener(v -> removeAppSuper(packageEditText, v));
    }

    /**
     * 显示顶层组件浮窗
     */
    private static void showTopAppName(View v) {
        // A new overlay is built on each tap, using the window type that WindowTypes returns.
        TopComponentOverlay topComponentOverlay = new TopComponentOverlay(WindowTypes.getWindowType());
        topComponentOverlay.show();
    }

    /**
     * 请求权限
     */
    private static void requestPermission(EditText editText, View v) {
        // The raw text is passed on unchanged; nothing trims it, so leading or trailing spaces
        // become part of the package name.
        HwMdmFacade.setAppPermissionTrusted2(editText.getText().toString());
    }

    /**
     * 强行停止应用
     */
    private static void killApp(EditText editText, View v) {
        HwMdmFacade.killApplicationProcess2(editText.getText().toString());
    }

    /**
     * 卸载应用
     */
    private static void uninstallApp(EditText editText, View v) {
        HwMdmFacade.silentUninstallApk(editText.getText().toString());
    }

    /**
     * 添加到卸载阻止
     */
    private static void addUninstallBlock(EditText editText, View v) {
        String pkgName = editText.getText().toString();
        // The facade takes a list, so the single typed name is wrapped in a one-element list. true
        // adds it, and deleteUninstallBlock sends the same kind of list with false.
        List<String> pkgs = new ArrayList<>();
        pkgs.add(pkgName);
        HwMdmFacade.setUninstallBlockApps2(true, pkgs);
    }

    /**
     * 从卸载阻止中移除
     */
    private static void deleteUninstallBlock(EditText editText, View v) {
        String pkgName = editText.getText().toString();
        List<String> pkgs = new ArrayList<>();
        pkgs.add(pkgName);
        HwMdmFacade.setUninstallBlockApps2(false, pkgs);
    }

    /**
     * 添加到忽略应用列表
     */
    private static void addIgnoreApp(EditText editText, View v) {
        String pkgName = editText.getText().toString();
        // Same one-element wrapping as the uninstall-block pair: true adds the package here, and
        // deleteIgnoreApp passes false to remove it.
        ArrayList<String> pkgs = new ArrayList<>();
        pkgs.add(pkgName);
        HwMdmFacade.ignoreFrequentRelaunchAppList2(true, pkgs);
    }

    /**
     * 从忽略应用列表移除
     */
    private static void deleteIgnoreApp(EditText editText, View v) {
        String pkgName = editText.getText().toString();
        ArrayList<String> pkgs = new ArrayList<>();
        pkgs.add(pkgName);
        HwMdmFacade.ignoreFrequentRelaunchAppList2(false, pkgs);
    }

    /**
     * 添加到常驻应用列表
     */
    private static void addPersistentApp(EditText editText, View v) {
        String pkgName = editText.getText().toString();
        List<String> pkgs = new ArrayList<>();
        pkgs.add(pkgName);
        // true adds the package; deletePersistentApp sends the same one-item list with false.
        HwMdmFacade.setPersistentApps2(true, pkgs);
    }

    /**
     * 从常驻应用列表移除
     */
    private static void deletePersistentApp(EditText editText, View v) {
        String pkgName = editText.getText().toString();
        List<String> pkgs = new ArrayList<>();
        pkgs.add(pkgName);
        HwMdmFacade.setPersistentApps2(false, pkgs);
    }


    /**
     * 打开GPS
     */
    private static void openGps(View v) {
        // The single boolean picks the direction: true here, false in closeGps.
        HwMdmFacade.turnOnGps2(true);
    }

    /**
     * 关闭GPS
     */
    private static void closeGps(View v) {
        HwMdmFacade.turnOnGps2(false);
    }

    /**
     * 将外设添加到允许列表
     */
    private static void addDevices(EditText editText, View v) {
        String deviceid = editText.getText().toString();
        // Here the field is read as a device id instead of a package name, and is still wrapped in
        // a one-element list.
        List<String> deviceids = new ArrayList<>();
        deviceids.add(deviceid);
        HwMdmFacade.setDevicesAllowed2(true, deviceids);
    }

    /**
     * 将外设从允许列表删除
     */
    private static void removeDevices(EditText editText, View v) {
        String deviceid = editText.getText().toString();
        List<String> deviceids = new ArrayList<>();
        deviceids.add(deviceid);
        HwMdmFacade.setDevicesAllowed2(false, deviceids);
    }

    /**
     * 将APP加入到特权列表
     */
    private static void addAppSuper(EditText editText, View v) {
        String pkgName = editText.getText().toString();
        ArrayList<String> pkgs = new ArrayList<>();
        pkgs.add(pkgName);
        // true adds the typed package; removeAppSuper sends false with the same one-item list.
        HwMdmFacade.setSuperWhiteListForHwSystemManger2(true, pkgs);
    }

    /**
     * 将APP从特权列表删除
     */
    private static void removeAppSuper(EditText editText, View v) {
        String pkgName = editText.getText().toString();
        ArrayList<String> pkgs = new ArrayList<>();
        pkgs.add(pkgName);
        HwMdmFacade.setSuperWhiteListForHwSystemManger2(false, pkgs);
    }

    @Override
    public boolean handleBackPressed() {
        // Removes the page and reports the back press as handled.
        removeFragment(getFragmentManager());
        return true;
    }
}
