/*
 * Collects one list of agreement items picked from three preset strings and passes it on to the
 * next step of agreement creation. The role from RoleStore decides the path. A parent reaches this
 * page from CreateAgrFragment2, which passes its own list as the first argument, and goes on to
 * CreateAgrFragment3; otherwise this page comes first and leads to CreateAgrFragment2. Items are
 * added through the shared select dialog and shown as one numbered text, the retry button clears
 * them, and next refuses to move on while nothing is picked.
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

public class CreateAgrFragment1 extends BaseFragment {

    private CircleImageView iconLeft;
    private TextView agrContent;
    /**
     * Items chosen on the previous step, copied in by replaceFragment. They travel on to
     * CreateAgrFragment3 as its second argument.
     */
    private List<String> parentAgrs = new ArrayList<>();
    /**
     * Distinct, non-empty items in the order the user picked them.
     */
    private List<String> selectedAgrs = new ArrayList<>();
    /**
     * The three preset choices offered by the select dialog, filled in onCreate.
     */
    private List<String> defaultAgrs = new ArrayList<>();
    private AgrNavigate navigate;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultAgrs.add(DialogUtil.getString(R.string.agr_content1));
        defaultAgrs.add(DialogUtil.getString(R.string.agr_content2));
        defaultAgrs.add(DialogUtil.getString(R.string.agr_content3));
    }

    @Override
    public void replaceFragment(FragmentManager manager, Object... args) {
        // The first argument must be a List<String>, or the cast fails. addAll copies its items,
        // so later changes to the sender's list do not show up here. With no arguments, parentAgrs
        // stays empty.
        if (0 < args.length) {
            parentAgrs.addAll((List<String>) args[0]);
        }
        super.replaceFragment(manager, args);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_createa_agreement1, container, false);
        view.setClickable(true);
        bindViews(view, inflater);
        initNavigate();
        return view;
    }

    private void initNavigate() {
        loadIcon();
        // A parent sees this page as the second step, so progress shows step 2 and the two step
        // labels are swapped. For a child it is step 1 and the labels stay as laid out.
        if (RoleStore.isParent()) {
            navigate.setProgress(2);
            navigate.setAgrOne(R.string.agr_tow);
            navigate.setAgrTow(R.string.agr_one);
        } else {
            navigate.setProgress(1);
        }
    }

    private void bindViews(View view, LayoutInflater inflater) {
        EduToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setBackOnClick(this::onBackClick);
        navigate = view.findViewById(R.id.agr_navigate_1);
        view.findViewById(R.id.next).setOnClickListener(this::onNextClick);
        view.findViewById(R.id.add_agr).setOnClickListener(this::onAddClick);
        view.findViewById(R.id.retry_agr).setOnClickListener(this::onRetryClick);
        agrContent = view.findViewById(R.id.agr_content);
        iconLeft = view.findViewById(R.id.icon_left);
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
        // Empty strings and repeats are ignored. For example, picking A, then B, then A again
        // leaves [A, B], and the text is rebuilt from the whole list on each add.
        if (!TextUtils.isEmpty(s) && !selectedAgrs.contains(s)) {
            selectedAgrs.add(s);
            agrContent.setVisibility(View.VISIBLE);
            agrContent.setText(SelectDialogHelper.formatNumbered(selectedAgrs));
        }
    }

    private void onRetryClick(View view) {
        // Clearing only hides the text; the next add rebuilds it from the list.
        selectedAgrs.clear();
        agrContent.setVisibility(View.GONE);
    }

    private void submit() {
        if (RoleStore.isParent()) {
            // The next page is built and handed the lists before this page removes itself. For a
            // parent, this page's list goes first and the earlier list second, the order
            // CreateAgrFragment3 reads as customAgrs then defaultAgrs.
            new CreateAgrFragment3().replaceFragment(getFragmentManager(), selectedAgrs, parentAgrs);
        } else {
            new CreateAgrFragment2().replaceFragment(getFragmentManager(), selectedAgrs);
        }
        handleBackPressed();
    }

    @Override
    public boolean handleBackPressed() {
        removeFragment(getFragmentManager());
        return true;
    }

    private void loadIcon() {
        ImageLoader.load(UserConfigStore.getChildrenImg(), iconLeft);
    }
}
