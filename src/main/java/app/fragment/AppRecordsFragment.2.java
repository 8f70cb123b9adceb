/*
 * Shows a web page for this device's ueid inside an AgentWeb view, with a spinning image until the
 * page is requested. onCreateView builds the AgentWeb view and starts the spinner. The store
 * callbacks registered from b decide what happens next: any UploadStore result, success or error,
 * calls loadRecordsPage, which opens the portal page and hides the spinner, while a
 * ClientConfigStore success carrying Integer 0 routes to the home fragment instead. V, W and X
 * pass resume, pause and destroy on to the AgentWeb lifecycle, and l dismisses any upgrade dialog
 * that checkVersion has shown.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardatia.cloudphone.R;
import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.RemoteResultTask;
import com.velnetec.edu.mate.store.ClientConfigStore;
import com.velnetec.edu.mate.store.UploadStore;
import com.velnetec.edu.mate.view.UpgradeView;
import com.velnetec.platform.zwebview.AgentWeb;
import com.velnetec.platform.zwebview.DefaultWebClient;

import retrofit.CheckVerApi;

public class AppRecordsFragment extends BaseFragment {
    private static final String TAG = "AppRecordsFragment";

    /**
     * Both fields are set only in initWebView, which onCreateView calls. The lifecycle overrides
     * use agentWeb without a null check, so they must run after the view has been created.
     */
    private AgentWeb agentWeb;
    private AgentWeb.PreAgentWeb preAgentWeb;

    private UpgradeView upgradeDialog;

    private ImageView progressBar;

    @Override
    public void addFragment(FragmentManager fm, Object... args) {
        FragmentTransaction transaction = fm.a();
        transaction.b(android.R.id.content, this, AppRecordsFragment.TAG);
        transaction.j();
    }

    @Override
    public void b(Bundle savedInstanceState) {
        observeStores();

        super.b(savedInstanceState);
    }

    private void observeStores() {
        // Both outcomes load the page, so a failed upload result still lets the page open.
        Flux.handleForCallback(UploadStore.class, new RemoteResultTask() {
            @Override
            public void onSuccess(Object data) {
                loadRecordsPage();
            }

            @Override
            public void onError(Throwable error) {
                loadRecordsPage();
            }
        }, 1);

        Flux.handleForCallback(ClientConfigStore.class, new RemoteResultTask() {
            @Override
            public void onError(Throwable error) {
            }

            @Override
            public void onSuccess(Object data) {
                // Only a boxed Integer equal to 0 moves on. For example, null, a String or the
                // number 1 all return without doing anything.
                if (!(data instanceof Integer) || (Integer) data != 0) {
                    return;
                }

                showNextFragment();
            }
        }, 1);
    }

    private void loadRecordsPage() {
        // The store callbacks are registered outside onCreateView, where these fields are
        // assigned, so each step first checks that its field is set.
        if (preAgentWeb != null) {
            preAgentWeb.go("http://portal.example/halo/dev/" + UserConfigStore.getUeid());
        }
        if (progressBar != null) {
            progressBar.clearAnimation();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Requires progressBar to be set, which onCreateView does just before calling this. The linear
     * interpolator makes the loading animation play at a constant rate instead of easing in and
     * out.
     */
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        Animation loadingAnimation = AnimationUtils.
                loadAnimation(DeviceInfo.getContext(), R.anim.loading);

        LinearInterpolator linearInterpolator = new LinearInterpolator();
        loadingAnimation.setInterpolator(linearInterpolator);
        progressBar.startAnimation(loadingAnimation);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_app_records, container, false);

        // A clickable root consumes touches, so taps on this page do not fall through to views
        // beneath it in the content container.
        view.setClickable(true);

        LinearLayout container1 = view.findViewById(R.id.container);
        progressBar = view.findViewById(R.id.progress_bar);
        initWebView(container1);

        showLoading();
        return view;
    }

    private void initWebView(LinearLayout linearLayout) {
        preAgentWeb = AgentWeb.with(this)// 传入Activity or Fragment
                .setAgentWebParent(linearLayout, new LinearLayout.LayoutParams(-1, -1))// 传入AgentWeb的父控件
                .useDefaultIndicator(-1, 1)// 设置进度条颜色
                .setAgentWebWebSettings(WebSettingsFactory.createWebSettings())
                .setMainFrameErrorView(R.layout.net_error_page, R.id.net_error_retry)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
                .interceptUnkownUrl()
                .createAgentWeb()
                .ready();
        agentWeb = preAgentWeb.get();
    }

    @Override
    public void V() {
        // Keeps the web view's lifecycle in step with the fragment: onResume here, onPause in W
        // and onDestroy in X, each called before the matching super call.
        agentWeb.getWebLifeCycle().onResume();
        super.V();
    }

    @Override
    public void W() {

        agentWeb.getWebLifeCycle().onPause();
        super.W();
    }

    @Override
    public void l() {
        if (upgradeDialog != null) {
            upgradeDialog.dismiss();
        }

        super.l();
    }

    @Override
    public void X() {
        agentWeb.getWebLifeCycle().onDestroy();

        super.X();
    }

    private void checkVersion() {
        new CheckVerRequest(new Pipe<String, CheckVerApi.CheckVerResult>() {
            @Override
            public void handleOutput(String message) {

            }

            @Override
            public void handleInput(CheckVerApi.CheckVerResult result) {
                handleResult(result);
            }

            public void handleResult(CheckVerApi.CheckVerResult result) {
                if (!UserConfigStore.isServerUpgrade()) {
                    return;
                }

                // A forced update always gets through. An optional one is dropped while less than
                // Clock.CHECK_INTERVAL has passed since GuideStore's remind time.
                if (!result.data.isForced()) {
                    long remindTime = GuideStore.getRemindTime();
                    if (Clock.now() - remindTime < Clock.CHECK_INTERVAL) {
                        return;
                    }
                }

                FragmentActivity activity = x();
                if (activity == null) {
                    return;
                }
                if (upgradeDialog == null) {
                    upgradeDialog = new UpgradeView();
                }
                // The single reused dialog is dismissed and then shown with the newest result, so
                // a later result takes the place of an earlier one.
                upgradeDialog.dismiss();
                upgradeDialog.show(activity, result);
            }
        }).requestCheckVer();
    }
}
