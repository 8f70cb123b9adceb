/*
 * Edits a child's profile (nickname, birth year and avatar) and uploads all three together. On
 * creation the views are bound and then filled from stored values: the avatar URL or a default
 * picture, the nickname for parents, and the saved birth year. The year comes from a single-column
 * list in a dialog. The avatar comes from the base class's image picker, which hands the bitmap to
 * onImageReady for display and Base64 encoding. Saving checks the nickname and year and sends both
 * with the encoded avatar through KidMetaRequest; on success it writes the returned image URL, the
 * year and the nickname to the stores before refreshing the fragments and closing.
 */
package app.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.CircleImageView;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.edu.mate.view.SafeDialog;

public class ChildArchivesFragment extends ImagePickerFragment {

    private EditText nicknameView;
    private TextView birthdayView;
    private CircleImageView avatarView;

    /**
     * Stays empty until a picture is chosen on this screen, and is sent as it is on save.
     */
    private String avatarBase64 = "";

    private LinearLayout selectYearView;
    /**
     * Null until setYear runs; saving is refused while it is empty.
     */
    private String selectedYear;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.fragment_chilren_archives, container, false);
        contentView.setClickable(true);
        bindViews(contentView);
        // Runs after bindViews because it writes into avatarView, nicknameView and birthdayView.
        onSecondaryAction();
        return contentView;
    }

    private void onSecondaryAction() {
        // Avatar and nickname are filled first. The stored year is then shown only when one has
        // been saved.
        onPrimaryAction();
        String year = GuideStore.getBirthday();
        if (!TextUtils.isEmpty(year)) {
            setYear(year);
        }
    }

    private void bindViews(final View contentView) {
        final EduToolbar toolbar = contentView.findViewById(R.id.toolbar);
        toolbar.setBackOnClick(v -> onBackClick(v));
        nicknameView = contentView.findViewById(R.id.children_nickname);
        final SpannableString str = new SpannableString(DialogUtil.getString(R.string.children_nickname_hint));
        // The second argument makes 12 a size in dip, so the hint is drawn at 12dp whatever size
        // the typed text uses.
        final AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(12, true);
        str.setSpan(absoluteSizeSpan, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        nicknameView.setHint(new SpannedString(str));
        birthdayView = contentView.findViewById(R.id.birthday);
        contentView.findViewById(R.id.confirm).setOnClickListener(v -> onSaveClick(v));
        selectYearView = contentView.findViewById(R.id.select_year);
        selectYearView.setOnClickListener(v -> onSelectYearClick(v));
        avatarView = contentView.findViewById(R.id.children_img);
        avatarView.setOnClickListener(v -> onAvatarClick(v));
    }

    private void onBackClick(final View v) {
        handleBackPressed();
    }

    private void onSaveClick(final View v) {
        final String name = nicknameView.getText().toString();
        // The nickname is checked before the year. Each failure shows its own toast and returns
        // before any request is sent.
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.children_nickname_hint);
            return;
        }
        if (TextUtils.isEmpty(selectedYear)) {
            ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.select_year);
            return;
        }
        KidMetaRequest.request(new Pipe<String, String>() {
            @Override
            public void handleOutput(final String data) {
                onUploadFailed(data);
            }

            @Override
            public void handleInput(final String data) {
                onUploadSuccess(data);
            }

            public void onUploadSuccess(final String url) {
                // The response may arrive after the fragment is gone, so local state and the
                // dialog are touched only while isAdded() holds.
                if (isAdded()) {
                    UserConfigStore.setChildrenImg(url);
                    GuideStore.setBirthday(selectedYear);
                    // The nickname is read from the field again here, so it reflects the field at
                    // response time rather than the name that was sent.
                    UserConfigStore.setKidName(nicknameView.getText().toString());
                    DialogUtil.showDialog(getActivity(), R.string.update_success, () -> {
                        // When the dialog callback runs, the other fragments are refreshed first
                        // and then this one is removed.
                        FragmentRouter.refreshFragments(getFragmentManager());
                        handleBackPressed();
                    });
                }
            }

            public void onUploadFailed(final String reason) {
                DialogUtil.showDialog(getActivity(), R.string.net_error);
            }
        }, avatarBase64, name, selectedYear);
    }

    private void onSelectYearClick(final View v) {
        showYearPicker();
    }

    private void onAvatarClick(final View v) {
        showPopup();
    }

    @Override
    public boolean handleBackPressed() {
        removeFragment(getFragmentManager());
        return true;
    }

    private void showYearPicker() {
        final FragmentActivity activity = getActivity();
        // With no activity the fragment is detached, so no dialog can be built.
        if (activity == null) {
            return;
        }

        final SafeDialog dialog = new SafeDialog(activity, R.style.common_dialog1);
        dialog.setContentView(R.layout.select_years);
        final RecyclerView recyclerView = dialog.findViewById(R.id.select_year);
        // A staggered grid with one span lays the years out as a single vertical column.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        // Choosing a year dismisses the dialog before setYear updates the form.
        recyclerView.setAdapter(new YearAdapter(year -> onYearSelected(dialog, year)));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void onYearSelected(final SafeDialog dialog, final int year) {
        dialog.dismiss();
        setYear(String.valueOf(year));
    }

    private void setYear(String year) {
        selectedYear = year;
        // The year is followed by the localized year word. The colour and the size (16, in sp for
        // this overload) then switch to the filled-in look.
        birthdayView.setText(year + " " + DialogUtil.getString(R.string.year));
        birthdayView.setTextColor(DeviceInfo.getContext().getResources().getColor(R.color.fount_color1));
        birthdayView.setTextSize(16);
    }

    @Override
    protected void onImageReady(final Bitmap image) {
        avatarView.setImageBitmap(image);
        // The new string replaces any earlier pick, so only the last image chosen is uploaded.
        avatarBase64 = ImageEncoder.encodeToBase64(image);
    }

    public void onPrimaryAction() {
        // With no stored avatar URL, only non-parent roles get a default picture: the boy image
        // for gender 1 and the girl image otherwise. Parents keep the layout's image.
        if (TextUtils.isEmpty(UserConfigStore.getChildrenImg())) {
            if (!RoleStore.isParent()) {
                if (RoleStore.getGender() == 1) {
                    avatarView.setImageResource(R.mipmap.boy_img);
                } else {
                    avatarView.setImageResource(R.mipmap.girl_img);
                }
            }
        } else {
            ImageLoader.load(UserConfigStore.getChildrenImg(), avatarView);
        }

        // The null check matters because this method is public and may run before bindViews has
        // assigned the field.
        if (nicknameView != null && RoleStore.isParent()) {
            nicknameView.setText(UserConfigStore.getKidName());
        }
    }
}
