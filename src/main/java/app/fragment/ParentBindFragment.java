/*
 * Shows the device model from a scanned QR code and registers that kid when the user submits.
 * replaceFragment must run first: it stores the QRBean from params[0] and sets qrScanned, which
 * finishActivity, initViews and back handling all read. On a successful registration, the page
 * records that a child exists and shows a success message. After the message, it leaves the page
 * and calls retryHome(0).
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.qrcode.QRBean;
import com.velnetec.edu.mate.view.EduToolbar;

public class ParentBindFragment extends BaseFragment {

    private boolean qrScanned;
    private TextView modeText;
    private QRBean qrBean;

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
    }

    @Override
    public void replaceFragment(FragmentManager pm, Object... params) {
        // params[0] must be a QRBean; another type throws ClassCastException, and an empty array
        // throws ArrayIndexOutOfBoundsException.
        qrBean = ((QRBean) params[0]);
        qrScanned = true;
        super.replaceFragment(pm, params);
    }

    @Override
    public
    @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_parent_bind, container, false);
        root.setClickable(true);

        initViews(root);
        finishActivity();
        return root;
    }

    private void finishActivity() {
        // Reads the qrBean stored by replaceFragment.
        modeText.setText(qrBean.data.model);
    }

    @Override
    public boolean handleBackPressed() {
        // Without a scan, the method returns false, so the caller handles the back press itself.
        if (qrScanned) {
            removeFragment(getFragmentManager());
            return true;
        } else {
            return false;
        }
    }

    private void initViews(View root) {
        EduToolbar toolbar = root.findViewById(R.id.toolbar);
        // The toolbar's back action is wired only when the page was opened from a scan.
        if (qrScanned) {
            toolbar.setBackOnClick(this::onBackClick);
        }

        modeText = root.findViewById(R.id.mode);
        root.findViewById(R.id.submission).setOnClickListener(this::onSubmitClick);
    }

    private void onBackClick(View v) {
        handleBackPressed();
    }

    private void onSubmitClick(View v) {
        RegKidRequest.regKid(new Pipe<String, String>() {
            @Override
            public void handleOutput(String o) {
                onBindFailed(o);
            }

            @Override
            public void handleInput(String o) {
                onBindSuccess(o);
            }

            public void onBindSuccess(String status) {
                GuideStore.setHasChildren(true);
                DialogUtil.showMessageThen(getActivity(), R.string.bind_children_success,
                        this::finishBinding);
            }

            // Runs after the success message: the page is removed first, then retryHome(0) runs.
            private void finishBinding() {
                handleBackPressed();
                retryHome(0);
            }

            public void onBindFailed(String error) {
                // On failure the page stays, so the user can submit again.
                DialogUtil.showMessage(getActivity(), R.string.net_error);
            }
        }, qrBean);
    }
}
