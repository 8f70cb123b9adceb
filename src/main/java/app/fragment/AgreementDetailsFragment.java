/*
 * Shows one promise in detail and lets the user act on it. replaceFragment stores the promise data
 * before the base transaction runs. onCreate then refetches the promise by its pid, and
 * onCreateView renders the stored copy at once; both paths end in updateViews, which fills the
 * texts, avatars, star rows and status-dependent buttons. Each action button opens a confirmation
 * dialog, and confirming sends the action for the promise's pid. On success every
 * AgreementFragment in the same manager reloads, and then this page removes itself.
 */
package app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.AttrUtils;
import com.velnetec.edu.mate.view.CircleImageView;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.edu.mate.view.SafeDialog;
import com.velnetec.platform.log.ZLog;

import retrofit.ActPromiseApi;
import retrofit.ListPromiseApi;

public class AgreementDetailsFragment extends BaseFragment {
    private static final String TAG6 = "AgrDetailsFragment";
    /**
     * The left and right avatar and text pairs; which party fills each side depends on the role,
     * as set in updateViews.
     */
    CircleImageView iconLeft;

    TextView leftAgreement;

    CircleImageView iconRight;

    TextView rightAgreement;

    /**
     * 右侧文字
     */
    private TextView rightText;
    /**
     * 自定义奖励
     */
    private TextView customContent;
    private Button agreementLabel;
    /**
     * Set from replaceFragment's first param and replaced by the copy returned by onCreate's
     * request; updateViews does nothing while it is null.
     */
    private ListPromiseApi.PromiseResultData promiseData;
    private LinearLayout confirmLayout;
    private Button refuseButton;
    private Button acceptButton;
    /**
     * pStarLayout and iStatLayout are only ever hidden, in the waiting state; iAddStarLayout and
     * pAddStarLayout receive the star rows generated for star_ik and star_ip.
     */
    private LinearLayout pStarLayout;
    private LinearLayout iStatLayout;
    private LinearLayout iAddStarLayout;
    private LinearLayout pAddStarLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no data passed in there is no pid to fetch, so nothing is requested and the page
        // stays empty.
        if (promiseData != null) {
            DspPromiseRequest.request(new Pipe<ListPromiseApi.PromiseResultData, String>() {
                // A failed fetch is ignored, and the copy passed in stays on screen.
                @Override
                public void handleOutput(String data) {

                }

                @Override
                public void handleInput(ListPromiseApi.PromiseResultData data) {
                    promiseData = data;
                    updateViews();
                }
            }, promiseData.pid);
        }
    }

    @Override
    public void replaceFragment(FragmentManager fragmentManager, Object... params) {
        // Only the first param is used, and it must be a PromiseResultData or the cast throws
        // ClassCastException. It is stored before delegating, so it is set before the fragment is
        // attached.
        if (params.length > 0) {
            promiseData = (ListPromiseApi.PromiseResultData) params[0];
        }
        super.replaceFragment(fragmentManager, params);
    }

    @Override
    @android.support.annotation.Nullable
    public View onCreateView(@android.support.annotation.NonNull LayoutInflater inflater, @android.support.annotation.Nullable ViewGroup
            container, @android.support.annotation.Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agr_details, container, false);
        view.setClickable(true);
        bindViews(view);
        // Renders the passed-in data at once; the copy fetched in onCreate re-renders the page
        // when it arrives.
        updateViews();
        return view;
    }

    private void updateViews() {
        // Skipped when isAdded() is false, since async callbacks can arrive after the view is gone.
        if(!isAdded()){
            return;
        }
        if (promiseData == null) {
            return;
        }

        updateButtons(promiseData.status);

        // The left side carries the viewer's own avatar. A parent sees ipdo on the left and ikdo
        // on the right, and the right label names the child. A child sees ikdo on the left and
        // ipdo on the right, and the label shows the fixed parent text.
        if (RoleStore.isParent()) {
            leftAgreement.setText(SelectDialogHelper.formatJsonList(promiseData.ipdo));
            rightAgreement.setText(SelectDialogHelper.formatJsonList(promiseData.ikdo));
            ImageLoader.loadImage(GuideStore.getParentHeadImg(),iconLeft);
            ImageLoader.loadImage(UserConfigStore.getChildrenImg(),iconRight);
            rightText.setText(String.format(DialogUtil.getString(R.string.promise), UserConfigStore.getKidName()));
        } else {
            leftAgreement.setText(SelectDialogHelper.formatJsonList(promiseData.ikdo));
            rightAgreement.setText(SelectDialogHelper.formatJsonList(promiseData.ipdo));
            ImageLoader.loadImage(GuideStore.getParentHeadImg(),iconRight);
            ImageLoader.loadImage(UserConfigStore.getChildrenImg(),iconLeft);
            rightText.setText(R.string.parent_promise);
        }

        // An empty bonus leaves whatever text the layout or an earlier render put there.
        if (!TextUtils.isEmpty(promiseData.bonus)) {
            customContent.setText(promiseData.bonus);
        }

        // Each call clears its container and rebuilds it, so repeated renders do not stack stars.
        addStarIcons(promiseData.star_ik, iAddStarLayout);
        addStarIcons(promiseData.star_ip, pAddStarLayout);
    }

    /**
     * Rebuilds container as rows of at most five 18dp star icons, each with a 10dp end margin. A
     * full row is added just before icons 5, 10 and so on, and the last partial row is added after
     * the loop. For example, 12 stars: icons 0-4 fill row one, which is added at i=5; row two is
     * added at i=10; row three, with two icons, is added at the end, giving 5, 5 and 2. Zero or
     * negative counts leave container empty.
     */
    private void addStarIcons(int star_a, LinearLayout container) {
        container.removeAllViews();
        if (star_a > 0) {
            LinearLayout statRow = createStarRow(false);

            for (int i = 0; i < star_a; i++) {
                if (i != 0 && i % 5 == 0) {
                    container.addView(statRow);
                    statRow = createStarRow(true);
                }
                ImageView imageView = new ImageView(DeviceInfo.getContext());
                imageView.setImageResource(R.mipmap.agr_icon);
                int dp18 = AttrUtils.dpToPx(DeviceInfo.getContext(), 18);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp18, dp18);
                layoutParams.setMarginEnd(AttrUtils.dpToPx(DeviceInfo.getContext(), 10));
                imageView.setLayoutParams(layoutParams);
                statRow.addView(imageView);
            }
            if (statRow.getChildCount() > 0) {
                container.addView(statRow);
            }
        }
    }

    /**
     * Builds a wrap-content row, centred vertically, with a 5dp gap above it.
     */
    private LinearLayout createStarRow(boolean isAfter5) {
        LinearLayout statRow = new LinearLayout(DeviceInfo.getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.topMargin = AttrUtils.dpToPx(DeviceInfo.getContext(), 5);
        statRow.setLayoutParams(layoutParams);
        return statRow;
    }

    /**
     * Looks up every widget once; updateViews and updateButtons use these fields, so this must run
     * before them.
     */
    private void bindViews(View view) {
        EduToolbar toolbar = (EduToolbar) view.findViewById(R.id.toolbar);
        toolbar.setBackOnClick(v -> onBackClick(v));
        agreementLabel = (Button) view.findViewById(R.id.agr_label);
        iconLeft = (CircleImageView) view.findViewById(R.id.icon_left);
        leftAgreement = (TextView) view.findViewById(R.id.left_agr);
        iconRight = (CircleImageView) view.findViewById(R.id.right_icon);
        rightAgreement = (TextView) view.findViewById(R.id.right_agr);
        rightText = (TextView) view.findViewById(R.id.right_text);
        customContent = (TextView) view.findViewById(R.id.agr_custom_content);
        confirmLayout = (LinearLayout) view.findViewById(R.id.agrConfirm);
        pStarLayout = (LinearLayout) view.findViewById(R.id.pStarL);
        iStatLayout = (LinearLayout) view.findViewById(R.id.iStatL);
        iAddStarLayout = (LinearLayout) view.findViewById(R.id.iAddStar);
        pAddStarLayout = (LinearLayout) view.findViewById(R.id.pAddStar);
        refuseButton = (Button) view.findViewById(R.id.refuse);
        acceptButton = (Button) view.findViewById(R.id.accept);
    }

    private void onBackClick(@SuppressWarnings("unused") View v) {
        handleBackPressed();
    }

    /**
     * Status 3 only disables and relabels the label, leaving confirmLayout as the layout defines
     * it. Status 2 enables the label and offers delete and close. Any other status disables the
     * label, colours its text with color18 and hides both star layouts; it offers refuse and
     * accept only when isPOrigin holds.
     */
    private void updateButtons(int status) {
        // 3: finished, 2: in progress, otherwise waiting for confirmation
        if (status == 3) {
            agreementLabel.setEnabled(false);
            agreementLabel.setText(R.string.agr_finish);
        } else if (status == 2) {
            agreementLabel.setEnabled(true);
            agreementLabel.setText(R.string.agr_conduct);
            confirmLayout.setVisibility(View.VISIBLE);
            refuseButton.setText(R.string.delete);
            refuseButton.setOnClickListener(v -> onDeleteClick(v));
            acceptButton.setText(R.string.close);
            acceptButton.setOnClickListener(v -> onCloseClick(v));
        } else {
            agreementLabel.setEnabled(false);
            agreementLabel.setText(R.string.agr_wait);
            agreementLabel.setTextColor(DeviceInfo.getContext().getResources().getColor(R.color.color18));
            iStatLayout.setVisibility(View.GONE);
            pStarLayout.setVisibility(View.GONE);
            if (promiseData.isPOrigin()) {
                confirmLayout.setVisibility(View.VISIBLE);
                refuseButton.setText(R.string.refuse);
                refuseButton.setOnClickListener(v -> onDenyClick(v));
                acceptButton.setText(R.string.accept);
                acceptButton.setOnClickListener(v -> onAckClick(v));
            }
        }
    }

    private void onDeleteClick(@SuppressWarnings("unused") View v) {
        submitAction("delete");
    }

    private void onCloseClick(@SuppressWarnings("unused") View v) {
        submitAction("close");
    }

    private void onDenyClick(@SuppressWarnings("unused") View v) {
        submitAction("deny");
    }

    private void onAckClick(@SuppressWarnings("unused") View v) {
        submitAction("ack");
    }

    /**
     * Every action goes through the confirmation dialog first; nothing is sent until the user
     * confirms.
     */
    private void submitAction(String action) {
        showConfirmDialog(action);
    }

    private void showConfirmDialog(final String action) {
        // Without an activity there is nothing to host the dialog, so the click is dropped.
        FragmentActivity act = getActivity();
        if(act==null){
            return;
        }
        final SafeDialog dialog = new SafeDialog(act,
                R.style.common_dialog);

        dialog.setContentView(R.layout.confirm_dialog);
        ImageView img = (ImageView) dialog.findViewById(R.id.confirm_img);
        TextView text = (TextView) dialog.findViewById(R.id.confirm_text);

        // Only delete and close set their own icon and text; deny and ack show the layout's
        // defaults.
        if (TextUtils.equals("delete", action)) {
            img.setImageResource(R.mipmap.general_error_icon);
            text.setText(R.string.confirm_delete);
        } else if (TextUtils.equals("close", action)) {
            text.setText(R.string.confirm_close);
            img.setImageResource(R.mipmap.general_success_icon);
        }

        dialog.findViewById(R.id.confirm).setOnClickListener(v -> onConfirmClick(action, dialog, v));
        dialog.findViewById(R.id.cancel).setOnClickListener(v -> onCancelClick(dialog, v));
        dialog.show();
    }

    /**
     * Sends the request and then dismisses, so the dialog closes whether or not the request later
     * succeeds.
     */
    private void onConfirmClick(String action, final SafeDialog dialog, @SuppressWarnings("unused") View v) {
        requestAction(action);
        dialog.dismiss();
    }

    private static void onCancelClick(final SafeDialog dialog, @SuppressWarnings("unused") View v) {
        dialog.dismiss();
    }

    /**
     * Sends action for this promise's pid; the reply's content is not read, only its arrival, and
     * a failure is ignored, leaving the page open.
     */
    private void requestAction(String action) {
        ActPromiseRequest.request(new Pipe<ActPromiseApi.ActPromiseApiResult, String>() {
            @Override
            public void handleOutput(String data) {
            }

            @Override
            public void handleInput(ActPromiseApi.ActPromiseApiResult data) {
                // Reloads each AgreementFragment in the same manager so its list and counts
                // reflect the action. Any throwable here is logged and swallowed, so the page
                // still closes below.
                try {
                    for (Fragment fragment : getFragmentManager().getFragments()) {
                        if (fragment instanceof AgreementFragment) {
                            ((AgreementFragment) fragment).loadData();
                        }
                    }
                } catch (Throwable th) {
                    ZLog.c(TAG6, th.toString());
                }
                handleBackPressed();
            }
        }, promiseData.pid, action);
    }


    /**
     * Removes this page from its manager and reports the back press as handled.
     */
    @Override
    public boolean handleBackPressed() {
        removeFragment(getFragmentManager());
        return true;
    }
}
