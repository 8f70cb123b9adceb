/*
 * Holds the permission-adaptation config for the device as a single shared instance and turns it
 * into settings intents or action lists. loadConfig runs CheckAdaptRequest, stores the raw JSON in
 * GuideStore and copies individual fields into UserConfigStore and GuideStore. It then keeps the
 * parsed data in adaptData and notifies the current listener. Lookups read adaptData first. While
 * it is unset, they start a refresh and answer from the last JSON saved in GuideStore. The idle
 * flag lets only one load run at a time.
 */
package app.fragment;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.gardatia.cloudphone.R;
import com.velnetec.platform.log.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.CheckAdaptApi.AdaptAction;
import retrofit.CheckAdaptApi.CheckAdaptApiResult;
import retrofit.CheckAdaptApi.CheckAdaptData;
import retrofit.CheckAdaptApi.ClientConfig;

public class PermissionAdaptManager {
    private static final String TAG = "PermissionAdapt";
    private static LazyHolder<PermissionAdaptManager> instanceHolder = new LazyHolder<PermissionAdaptManager>() {
        @Override
        protected PermissionAdaptManager create() {
            return new PermissionAdaptManager();
        }
    };
    /**
     * True when no CheckAdaptRequest is in flight. It is cleared when a load starts and set again
     * in both callbacks.
     */
    private final AtomicBoolean idle = new AtomicBoolean(true);
    /**
     * Volatile because the network callback writes it while lookups may read it from another
     * thread. It stays null from the start of a load until a successful parse.
     */
    private volatile CheckAdaptData adaptData;
    /**
     * Kept across calls and replaced only by a non-null argument to loadConfig, so refresh()
     * notifies whichever listener was last registered.
     */
    private Pipe<Void, Void> listener;
    private int sdkVersion;
    private PermissionAdaptManager() {
        this.sdkVersion = Build.VERSION.SDK_INT;
    }

    public static PermissionAdaptManager getInstance() {
        return instanceHolder.get();
    }

    public void refresh() {
        loadConfig(null);
    }

    /**
     * The listener is stored before the idle check. A call made while a load is running still
     * redirects that load's result to the new listener, even though it starts no request itself.
     */
    public void loadConfig(Pipe<Void, Void> listener) {
        if (listener != null) {
            this.listener = listener;
        }
        if (!this.idle.get()) {
            return;
        }
        // Clearing the cache first makes getClientConfigs fall back to the persisted JSON until
        // this load finishes.
        this.adaptData = null;
        this.idle.set(false);

        CheckAdaptRequest request = new CheckAdaptRequest(new Pipe<String, String>() {
            @Override
            public void handleOutput(String data) {
                ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.net_error_toast);
                PermissionAdaptManager.this.idle.set(true);
                if (PermissionAdaptManager.this.listener != null) {
                    PermissionAdaptManager.this.listener.handleOutput(null);
                }
            }

            @Override
            public void handleInput(String data) {
                idle.set(true);
                if (TextUtils.isEmpty(data)) {
                    if (PermissionAdaptManager.this.listener != null) {
                        PermissionAdaptManager.this.listener.handleOutput(null);
                    }
                } else {
                    // The raw text is saved before parsing, so even JSON without data replaces the
                    // fallback copy read by getClientConfigs.
                    GuideStore.setAdapt(data);
                    CheckAdaptApiResult result = JsonUtils.fromJson(data, CheckAdaptApiResult.class);
                    if (result != null && result.data != null) {
                        PermissionAdaptManager.this.adaptData = result.data;
                        UserConfigStore.setDeepCfg(JsonUtils.toJson(PermissionAdaptManager.this.adaptData.deepClientCfg));
                        UserConfigStore.setServerTel(PermissionAdaptManager.this.adaptData.serviceCall);
                        UserConfigStore.setLastUpload(PermissionAdaptManager.this.adaptData.uploadTs);
                        GuideStore.setAboutUsImg(PermissionAdaptManager.this.adaptData.aboutUsImg);
                        GuideStore.setWatchUsImg(PermissionAdaptManager.this.adaptData.watchUsImg);
                        GuideStore.setParentName(PermissionAdaptManager.this.adaptData.parentName);
                        GuideStore.setParentHeadImg(PermissionAdaptManager.this.adaptData.parentHimg);
                        UserConfigStore.setParentTel(PermissionAdaptManager.this.adaptData.parentTel);
                        //学生头像
                        UserConfigStore.setChildrenImg(PermissionAdaptManager.this.adaptData.kid_himg);
                    }

                    // The listener is told of success even when parsing produced no data and
                    // adaptData stayed null.
                    if (PermissionAdaptManager.this.listener != null) {
                        PermissionAdaptManager.this.listener.handleInput(null);
                    }
                }
            }
        });
        request.requestCheckAdapt();
    }

    /**
     * Prefers the in-memory config. Otherwise it triggers a background refresh only when no load
     * is running, and meanwhile decodes the last saved JSON. It returns null when nothing has been
     * saved or the saved JSON has no data.
     */
    private List<ClientConfig> getClientConfigs() {
        if (this.adaptData != null) {
            return this.adaptData.cfg;
        } else {
            if (idle.get()) {
                // refresh is asynchronous, so this call never changes what the current lookup
                // returns.
                refresh();
            }
        }

        String data = GuideStore.getAdapt();
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        CheckAdaptApiResult result = JsonUtils.fromJson(data,CheckAdaptApiResult.class);
        if (result != null && result.data != null) {
            return result.data.cfg;
        }

        return null;
    }

    public Intent getSuspensionIntent() {
        return findAdaptIntent(UsageSource.Suspension, true);
    }

    public Intent getUsageIntent() {
        return findAdaptIntent(UsageSource.Usage, false);
    }

    public Intent getFromBootIntent() {
        return findAdaptIntent(UsageSource.FromBoot, false);
    }

    public Intent getGeneralIntent() {
        return findAdaptIntent(UsageSource.General, false);
    }

    /**
     * Walks the configs in order and returns an intent for the first action that fits the source
     * type, the device ROM and, when findModel is set, the device model. The action must also
     * resolve on this device and fall within its SDK range. Only getSuspensionIntent passes
     * findModel as true.
     */
    private Intent findAdaptIntent(UsageSource source, boolean findModel) {
        List<ClientConfig> result;
        try {
            result = getClientConfigs();
        } catch (Throwable error) {
            ZLog.c(TAG, error.toString());
            result = null;
        }

        if (result == null) {
            return null;
        }

        if (result.isEmpty()) {
            return null;
        }

        for (ClientConfig config : result) {
            // Type is compared against source.getValue(), so a config only applies to the usage
            // source it was written for.
            if (config.type != source.getValue()) {
                continue;
            }
            if (DeviceInfo.getRomName().equalsIgnoreCase(config.manufacturer)) {
                // The model check ends the whole search with null rather than moving to later
                // configs when the device name is empty or not listed.
                if (findModel) {
                    String deviceName = DeviceInfo.getDeviceName();
                    if (TextUtils.isEmpty(deviceName)) {
                        return null;
                    }

                    boolean found = false;
                    for (String model : config.models) {
                        found  = deviceName.equalsIgnoreCase(model);
                        if (found) {
                            break;
                        }
                    }

                    if (!found) {
                        return null;
                    }
                }
            } else {
                continue;
            }
            // Actions are tried in list order, and the first one passing all checks wins. If none
            // pass, the search continues with the next matching config.
            for (AdaptAction action : config.actions) {
                Intent checkIntent = PermissionHelper.createComponentIntent(action.qPkgName,
                        action.qClassName);
                // The resolvability probe uses qPkgName and qClassName, which can differ from the
                // pkgName and className used to build the returned intent.
                if (!PermissionHelper.canResolveIntent(checkIntent)) {
                    continue;
                }
                // A limit of 0 means unbounded. For example, mixVersion 23 with maxVersion 0 skips
                // an action on SDK 21 and accepts it on SDK 28.
                if (action.mixVersion != 0 && sdkVersion < action.mixVersion) {
                    continue;
                }

                if (action.maxVersion != 0 && sdkVersion > action.maxVersion) {
                    continue;
                }

                // An explicit intentAction takes priority over the component name. An empty one
                // falls back to the pkgName/className component.
                if (TextUtils.isEmpty(action.intentAction)) {
                    return PermissionHelper.createComponentIntent(action.pkgName, action.className);
                } else {
                    return new Intent(action.intentAction);
                }
            }
        }
        return null;
    }

    /**
     * Returns the actions of the first config matching the ROM and source, with none of the model,
     * resolvability or SDK checks done by findAdaptIntent. It returns an empty list when there is
     * no config or no match.
     */
    public List<AdaptAction> getAdaptActions(UsageSource source) {
        ArrayList<AdaptAction> list = new ArrayList<>();
        List<ClientConfig> result;
        try {
            result = getClientConfigs();
        } catch (Throwable error) {
            ZLog.c(TAG, error.toString());
            result = null;
        }

        if (result == null) {
            return list;
        }

        if (result.isEmpty()) {
            return list;
        }

        for (ClientConfig config : result) {
            if (DeviceInfo.getRomName().equalsIgnoreCase(config.manufacturer)
                    && config.type == source.getValue()) {
                // The config's own actions list is returned directly rather than the fresh list,
                // so changes made by the caller reach the loaded config.
                return config.actions;
            }
        }
        return list;
    }
}
