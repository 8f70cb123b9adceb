/*
 * Shows a profile page with an avatar, a child name and menu entries, and lets the user replace
 * the avatar with a picked image. Which entries appear depends on UserConfigStore.isServerBind():
 * when bound, the report entry shows and the identity switch is hidden, and when unbound it is the
 * reverse. A picked image arrives in onImageReady. When unbound it is saved locally; when bound it
 * is Base64-encoded and uploaded. Fragments are refreshed afterwards in both cases.
 * onPrimaryAction redraws the avatar and name from the stores, both at creation and when called
 * through ActionCallback.
 */
package app.fragment;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.CircleImageView;
import com.velnetec.edu.mate.view.SettingsItem;

public class MineFragment extends ImagePickerFragment
        implements ActionCallback {
    private static final String TAG = "MyFragment";

    private TextView childName;
    private CircleImageView avatar;

    @Override
    public void setUserVisibleHint(boolean visible) {
        if (visible) {
            // The prompt check runs each time the page becomes visible; nothing runs when it is
            // hidden.
            PromptHelper.promptIfNeeded(getFragmentManager());
        }
    }

    @Override
    public
    @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);

        view.setClickable(true);
        initViews(view);
        // Must follow initViews, because onPrimaryAction writes to avatar and childName.
        initUserInfo();
        return view;
    }

    private void initUserInfo() {
        onPrimaryAction();
    }

    private void initViews(View root) {
        childName = root.findViewById(R.id.children_name);

        root.findViewById(R.id.my_parental_management).setOnClickListener(this::onParentalManagementClick);
        root.findViewById(R.id.my_notify_msg).setOnClickListener(this::onNotifyMsgClick);

        SettingsItem mReport = root.findViewById(R.id.report);
        SettingsItem mIdentity = root.findViewById(R.id.identity_switching);

        // 如果绑定了服务器，那么不显示身份切换
        if (UserConfigStore.isServerBind()) {
            mIdentity.setVisibility(View.GONE);
            mReport.setOnClickListener(this::onReportClick);
        } else {
            mReport.setVisibility(View.GONE);
            mIdentity.setOnClickListener(this::onIdentitySwitchClick);
        }

        SettingsItem mSettings = root.findViewById(R.id.my_settings);
        mSettings.setOnClickListener(this::onSettingsClick);
        // The settings entry shows an unread hint while isServerUpgrade() is true.
        mSettings.setShowReadHint(UserConfigStore.isServerUpgrade());

        avatar = root.findViewById(R.id.icon_left);
        avatar.setOnClickListener(this::onAvatarClick);
    }

    private void onParentalManagementClick(View view) {
        // Parental management requires a server binding; without one, only a toast is shown.
        if (!UserConfigStore.isServerBind()) {
            ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.bind_parent_hint);
            return;
        }
        // 6.0以下的设备给提示
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23, a notice page is added instead of ParentalFragment.
            new NoticeFragment().addFragment(getFragmentManager());
        } else {
            new ParentalFragment().addFragment(getFragmentManager());
        }
    }

    private void onNotifyMsgClick(View v) {
        new NotifyRecordFragment().show(getFragmentManager());
    }

    private void onReportClick(View v) {
        new WebPageFragment().replaceFragment(getFragmentManager(), 14);
    }

    private void onIdentitySwitchClick(View v) {
        // Resets role completion and clears both the config and guide stores before moving on, so
        // the next flow starts with no saved role or user settings.
        RoleStore.setRoleFinish(false);
        UserConfigStore.clearAll();
        GuideStore.clearAll();
        showNextRmFragment();
    }

    private void onSettingsClick(View v) {
        new SettingsFragment().addFragment(getFragmentManager());
    }

    private void onAvatarClick(View v) {
        showPopup();
    }

    @Override
    protected void onImageReady(Bitmap bitmap) {

        /*
        * 在处理图片的时候直接判读用户是否绑定了家校，
        * 如果没有绑定先进行本地化存储，并且触发重新启动fragment更新UI，
        * 如果已经进行了绑定，则进行图片的上传家校处理
        * */
        if(!UserConfigStore.isServerBind()){
            // Unbound users keep the image only on the device, and the refresh redraws the pages
            // from it.
            UserConfigStore.saveChildrenImage(bitmap);
            FragmentRouter.refreshFragments(getFragmentManager());
        }else{
            // The bitmap is sent as a Base64 string; the request's other two arguments are null
            // here.
            String base64 = ImageEncoder.encodeToBase64(bitmap);
            KidMetaRequest.request(new Pipe<String, String>() {
                @Override
                public void handleOutput(String o) {
                    onUploadFailed(o);
                }

                @Override
                public void handleInput(String o) {
                    onUploaded(o);
                }

                public void onUploaded(String image) {
                    // The returned image string is stored before the isAdded check, so it is kept
                    // even if the fragment left its activity while the upload was running.
                    UserConfigStore.setChildrenImg(image);

                    // isAdded guards the view update and getFragmentManager, since the response
                    // can arrive after the fragment is detached.
                    if (isAdded()) {
                        ImageLoader.load(UserConfigStore.getChildrenImg(), avatar);
                        FragmentRouter.refreshFragments(getFragmentManager());
                    }
                }

                public void onUploadFailed(String error) {
                    DialogUtil.showMessage(getActivity(), R.string.net_error);
                }
            }, base64, null, null);
        }

    }

    @Override
    public void onPrimaryAction() {
        // 判断是否拿到图片且不是家长身份
        String mRemoteImage = UserConfigStore.getChildrenImg();
        // With no stored image, a parent keeps whatever avatar the layout sets. Other roles get
        // gender artwork: 1 selects the boy image and any other value selects the girl image.
        if (TextUtils.isEmpty(mRemoteImage)) {
            if (!RoleStore.isParent()) {
                int mPrefer = RoleStore.getGender();
                if (1 == mPrefer) {
                    avatar.setImageResource(R.mipmap.boy_img);
                } else {
                    avatar.setImageResource(R.mipmap.girl_img);
                }
            }
        } else {
            ImageLoader.load(UserConfigStore.getChildrenImg(), avatar);
        }

        // 家长身份时显示孩子名称
        if (null != childName) {
            if (RoleStore.isParent()) {
                childName.setText(UserConfigStore.getKidName());
            }
        }
    }

    @Override
    public void onSecondaryAction() {
    }
}
