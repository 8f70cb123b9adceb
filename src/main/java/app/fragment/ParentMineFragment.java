/*
 * Parent's profile page showing an avatar, the kid's name and device model, a kid-switch entry, a
 * settings icon and a three-column menu grid. GuideStore state drives what appears. Login state
 * decides the name text and whether tapping the header starts the permission flow. Whether a child
 * exists decides the device text, where an avatar tap leads, and whether the switch entry is
 * visible. onPrimaryAction and onSecondaryAction redraw these parts from the stores at creation
 * and when called through ActionCallback.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.CircleImageView;
import com.velnetec.edu.mate.view.EduToolbar;

public class ParentMineFragment extends BaseFragment
        implements ActionCallback {

    private static final String TAG = "MyFragment";

    private TextView childName;
    private TextView childDevices;
    private LinearLayout childSwitch;
    private CircleImageView avatar;

    @Override
    public void setUserVisibleHint(boolean visible) {
        if (visible) {
            // The prompt check runs each time the page becomes visible.
            PromptHelper.promptIfNeeded(getFragmentManager());
        }
    }

    @Override
    public
    @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_parent, container, false);

        view.setClickable(true);
        initViews(view);
        // Must follow initViews, because both actions use the views found there.
        finishActivity();
        return view;
    }

    private void finishActivity() {
        avatar.setOnClickListener(this::onAvatarClick);
        onPrimaryAction();
        onSecondaryAction();
    }

    private void onAvatarClick(View v) {
        // With a child, the tap opens the archive page; otherwise it starts the same permission
        // flow, code 2, used by the header.
        if (GuideStore.hasChildren()) {
            new ChildArchivesFragment().replaceFragment(getFragmentManager());
        } else {
            FragmentRouter.navigateToPermission(getFragmentManager(), 2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews(View root) {
        EduToolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setRightIcon(R.mipmap.settings);
        // The settings icon shows an unread marker while the server-upgrade flag is set.
        toolbar.setNoRead(UserConfigStore.isServerUpgrade());
        toolbar.setRightOnclick(this::onSettingsClick);

        childName = root.findViewById(R.id.children_name);
        childDevices = root.findViewById(R.id.children_devices);
        avatar = root.findViewById(R.id.icon_left);

        childSwitch = root.findViewById(R.id.children_switch);
        childSwitch.setOnClickListener(this::onChildSwitchClick);

        // Once logged in, the header gets no click listener from this method.
        if (!GuideStore.isParentLogin()) {
            root.findViewById(R.id.root_head).setOnClickListener(this::onRootHeadClick);

        }

        RecyclerView mList = root.findViewById(R.id.my_manager);
        // Three columns that scroll vertically.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        mList.setLayoutManager(staggeredGridLayoutManager);
        // The adapter receives the fragment manager so that menu items can open pages.
        mList.setAdapter(new ManagerMenuAdapter(getFragmentManager()));
    }

    private void onSettingsClick(View v) {
        new SettingsFragment().replaceFragment(getFragmentManager());
    }

    private void onChildSwitchClick(View v) {
        new KidManageFragment().replaceFragment(getFragmentManager());

    }

    private void onRootHeadClick(View view) {
        FragmentRouter.navigateToPermission(getFragmentManager(), 2);
    }

    @Override
    public void onPrimaryAction() {
        // 判断是否拿到图片
        String mRemoteImage = UserConfigStore.getChildrenImg();
        // With no stored image, gender 1 selects the boy image and any other value the girl image,
        // for every role.
        if (TextUtils.isEmpty(mRemoteImage)) {
            int mPrefer = RoleStore.getGender();
            if (1 == mPrefer) {
                avatar.setImageResource(R.mipmap.boy_img);
            } else {
                avatar.setImageResource(R.mipmap.girl_img);
            }
        } else {
            ImageLoader.load(UserConfigStore.getChildrenImg(), avatar);
        }

        // 根据家长登录状态显示孩子名称和设备
        if (null != childName) {
            // Logged in: the stored kid name, plus the device model if a child exists. Logged out:
            // the login prompt and the no-device text.
            if (GuideStore.isParentLogin()) {
                childName.setText(UserConfigStore.getKidName());
                if (GuideStore.hasChildren()) {
                    childDevices.setText(GuideStore.getDevModel());
                } else {
                    childDevices.setText(R.string.no_device);
                }
            } else {
                childName.setText(R.string.p_login_or_reg);
                childDevices.setText(R.string.no_device);
            }
        }
    }

    @Override
    public void onSecondaryAction() {
        // GONE, not INVISIBLE, so with no child the entry takes no layout space.
        if (null != childSwitch) {
            if (GuideStore.hasChildren()) {
                childSwitch.setVisibility(View.VISIBLE);
            } else {
                childSwitch.setVisibility(View.GONE);
            }
        }
    }
}
