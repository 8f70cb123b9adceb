/*
 * Collects a list of agreement items drawn from three parent-side presets, the mirror of
 * CreateAgrFragment1 with the roles reversed. For a parent this page is the first step and leads
 * to CreateAgrFragment1. For anyone else it follows CreateAgrFragment1, whose list arrives as the
 * first argument, and it leads to CreateAgrFragment3. The parent head image is shown beside the
 * list, items come from the shared select dialog, and next refuses to move on while the list is
 * empty.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.AgrNavigate;
import com.velnetec.edu.mate.view.CircleImageView;
import com.velnetec.edu.mate.view.EduToolbar;

import java.util.ArrayList;
import java.util.List;

public class CreateAgrFragment2 extends BaseFragment {
    private List<String> selectedAgrs = new ArrayList<>();
    /**
     * Items chosen on CreateAgrFragment1 when that page came first. The list stays empty when
     * replaceFragment gets no arguments.
     */
    private List<String> parentAgrs = new ArrayList<>();
    private List<String> defaultAgrs = new ArrayList<>();
    private TextView agrContent;
    private AgrNavigate navigate;

    @Override
    public void replaceFragment(FragmentManager manager, Object... args) {
        if (0 < args.length) {
            // The first argument must be a List<String>. Its items are copied, so the sender
            // clearing its own list later does not affect this one.
            parentAgrs.addAll((List<String>) args[0]);
        }
        super.replaceFragment(manager, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultAgrs.add(DialogUtil.getString(R.string.agr_par_c1));
        defaultAgrs.add(DialogUtil.getString(R.string.agr_par_c2));
        defaultAgrs.add(DialogUtil.getString(R.string.agr_par_c3));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_createa_agreement2, container, false);
        view.setClickable(true);
        bindViews(view, inflater);
        initNavigate();
        return view;
    }

    private void initNavigate() {
        // A parent starts here, so progress shows step 1 with the step labels swapped. A child
        // reaches this page second and sees step 2.
        if (RoleStore.isParent()) {
            navigate.setProgress(1);
            navigate.setAgrOne(R.string.agr_tow);
            navigate.setAgrTow(R.string.agr_one);
        } else {
            navigate.setProgress(2);
        }
    }

    private void bindViews(View view, LayoutInflater inflater) {
        EduToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setBackOnClick(this::onBackClick);
        navigate = view.findViewById(R.id.agr_navigate);
        view.findViewById(R.id.next).setOnClickListener(this::onNextClick);
        view.findViewById(R.id.add_agr).setOnClickListener(this::onAddClick);
        view.findViewById(R.id.retry_agr).setOnClickListener(this::onRetryClick);
        agrContent = view.findViewById(R.id.agr_content);
        CircleImageView iconLeft = view.findViewById(R.id.icon_left);
        ImageLoader.load(GuideStore.getParentHeadImg(), iconLeft);
    }

    private void onBackClick(View view) {
        handleBackPressed();
    }

    private void onNextClick(View view) {
        if (selectedAgrs.isEmpty()) {
            DialogUtil.showToast(getActivity(), R.string.add_agr_hint);
        } else {
            submit();
        }
    }

    private void onAddClick(View view) {
        SelectDialogHelper.showSelectDialog(getActivity(), getFragmentManager(), defaultAgrs, this::addAgreement);
    }

    private void addAgreement(String s) {
        // Only non-empty items not already listed are kept, so the numbered text never shows a
        // duplicate.
        if (!TextUtils.isEmpty(s) && !selectedAgrs.contains(s)) {
            selectedAgrs.add(s);
            agrContent.setVisibility(View.VISIBLE);
            agrContent.setText(SelectDialogHelper.formatNumbered(selectedAgrs));
        }
    }

    private void onRetryClick(View view) {
        selectedAgrs.clear();
        agrContent.setVisibility(View.GONE);
    }

    private void submit() {
        // This page removes itself first and only then builds the next one, the reverse of the
        // order in CreateAgrFragment1.
        handleBackPressed();
        if (RoleStore.isParent()) {
            // On the parent path only this page's list is sent, and CreateAgrFragment1 stores it
            // as its parentAgrs.
            new CreateAgrFragment1().replaceFragment(getFragmentManager(), selectedAgrs);
        } else {
            // CreateAgrFragment1's list goes first and this page's list second. So in both roles
            // CreateAgrFragment3 gets the CreateAgrFragment1 list as customAgrs and the
            // CreateAgrFragment2 list as defaultAgrs.
            new CreateAgrFragment3().replaceFragment(getFragmentManager(), parentAgrs, selectedAgrs);
        }
    }

    @Override
    public boolean handleBackPressed() {
        removeFragment(getFragmentManager());
        return true;
    }

}
