/*
 * Shows an overlay when the foreground activity matches a page the parent administers. Two configs
 * must both be present: deepCfg, from CheckUpdateStore, says which categories are administered,
 * and deepClientCfg gives each category's package and class patterns. deepClientCfg is read from
 * cached JSON or, when the cache is empty, fetched with CheckAdaptRequest. Observation of
 * TopAppObservable follows the admin flag, and each observation is posted to the handler before
 * being matched.
 */
package com.velnetec.edu.mate.store;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.gardatia.emm.framework.flux.Store;
import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.devices_apps.TopAppInfo;
import com.velnetec.edu.mate.devices_apps.TopAppObservable;
import com.velnetec.edu.mate.view.DeepView;
import com.velnetec.platform.log.ZLog;

import java.util.Observable;
import java.util.Observer;

import retrofit.CheckAdaptApi;
import retrofit.CheckUpdateResult;

import app.fragment.CheckAdaptRequest;
import app.fragment.CheckUpdateStore;
import app.fragment.DialogUtil;
import app.fragment.GuideStore;
import app.fragment.JsonUtils;
import app.fragment.Pipe;
import app.fragment.UserConfigStore;

public class DeepStore extends FluxStore implements Handler.Callback, Observer {
    private static final String TAG = "DeepStore";

    private static final int MSG_CHECK_TOP_APP = 1;

    /**
     * Stays null until the first CheckUpdateStore update; until then checkTopApp returns at once.
     */
    private CheckUpdateResult.DeepCfg deepCfg;

    /**
     * Volatile because the request callback writes it while handler checks read it.
     */
    private volatile CheckAdaptApi.DeepClientCfg deepClientCfg;

    private final DeepView deepView;

    public DeepStore(Flux fluxManager) {
        super(fluxManager);
        deepView = new DeepView();
        // Registered in the constructor, so config updates reach this store before onCreate runs.
        dispatcher.registerStore(CheckUpdateStore.class, this);
    }

    @Override
    protected void onCreate() {
        setCallback(this);
        super.onCreate();
        // Loads the page config at creation, so matching can start as soon as deepCfg arrives.
        getArgs();
    }

    @Override
    public void update(Store store, Object data) {
        if (store instanceof CheckUpdateStore) {
            deepCfg = ((CheckUpdateResult) data).data.deepCfg;
            // Observation follows the admin flag, and the client page config is loaded when
            // administration is on; when it is off, an overlay still shown goes.
            if (deepCfg.hasAdmin()) {
                TopAppObservable.getInstance().addObserver(this);
                getArgs();
            } else {
                TopAppObservable.getInstance().deleteObserver(this);
                deepView.hide();
            }
        }
    }

    private void getArgs() {
        String deepCfgConfig = UserConfigStore.getDeepCfg();
        // Only an empty cache triggers the network request; its response is stored as the adapt
        // value and sets the parent phone. The page config is cached only when present, so later
        // calls read the cache and skip the request.
        if (TextUtils.isEmpty(deepCfgConfig)) {
            CheckAdaptRequest request = new CheckAdaptRequest(new Pipe<String, String>() {

                @Override
                public void handleInput(String response) {
                    if (!TextUtils.isEmpty(response)) {
                        GuideStore.setAdapt(response);

                        CheckAdaptApi.CheckAdaptApiResult deep = JsonUtils.fromJson(response, CheckAdaptApi.CheckAdaptApiResult.class);
                        if (deep != null && deep.data != null) {
                            CheckAdaptApi.CheckAdaptData data = deep.data;
                            UserConfigStore.setParentTel(data.parentTel);
                            deepClientCfg = data.deepClientCfg;
                            if (deepClientCfg != null) {
                                UserConfigStore.setDeepCfg(JsonUtils.toJson(data.deepClientCfg));
                            }
                        }
                    }
                }

                @Override
                public void handleOutput(String error) {
                }
            });
            request.requestCheckAdapt();
        } else {
            // Cached path: JSON that cannot be parsed leaves deepClientCfg null, which disables
            // matching.
            deepClientCfg = JsonUtils.fromJson(deepCfgConfig, CheckAdaptApi.DeepClientCfg.class);
        }
    }


    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof TopAppInfo) {
            TopAppInfo info = (TopAppInfo) arg;
            Message msg = handler.obtainMessage(MSG_CHECK_TOP_APP, info);
            handler.sendMessage(msg);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_CHECK_TOP_APP) {
            checkTopApp((TopAppInfo) msg.obj);
        }
        return false;
    }

    /**
     * Categories are tried in a fixed order, and the first matching page shows its label and stops
     * the rest. If WeChat pay is not administered but game is and matches, the game label shows
     * and later categories are skipped. The overlay hides only when nothing matches.
     */
    private void checkTopApp(TopAppInfo info) {
        if (deepClientCfg == null || deepCfg == null) {
            return;
        }
        boolean show = false;
        if (deepCfg.isAdminWxpay()) {
            show = matchPage(deepClientCfg.wxPay, info, DialogUtil.getString(R.string.we_chat_pay));
        }
        if (!show && deepCfg.isAdminWxgame()) {
            show = matchPage(deepClientCfg.wxGame, info, DialogUtil.getString(R.string.we_chat_game));
        }
        if (!show && deepCfg.isAdminWxapp()) {
            show = matchPage(deepClientCfg.wxApp, info, DialogUtil.getString(R.string.we_chat_app));
        }
        if (!show && deepCfg.isAdminDypay()) {
            show = matchPage(deepClientCfg.dyPay, info, DialogUtil.getString(R.string.dy_pay));
        }
        if (!show && deepCfg.isAdminDygame()) {
            show = matchPage(deepClientCfg.dyGame, info, DialogUtil.getString(R.string.dy_game));
        }
        if (!show && deepCfg.isAdminDylive()) {
            show = matchPage(deepClientCfg.dyLive, info, DialogUtil.getString(R.string.dy_live));
        }
        if (!show) {
            ZLog.c(TAG, "close");
            deepView.hide();
        }
    }

    private boolean matchPage(CheckAdaptApi.DeepPage page, TopAppInfo info, String extra) {
        if (page == null || page.className == null || page.pkg == null) {
            return false;
        }
        // Both tests use substring containment, so a pattern "a.b,c.d" matches top package "c.d",
        // and any pattern holding the top name as a fragment also matches.
        if (page.pkg.contains(info.pkgName) && page.className.contains(info.className)) {
            deepView.show(extra);
            ZLog.c(TAG, info.toString());
            return true;
        }
        return false;
    }
}
