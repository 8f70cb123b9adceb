/*
 * Shows the two agreement lists gathered on the earlier steps side by side with matching avatars,
 * takes an extra text, and sends it all through AddPromiseRequest. replaceFragment must receive
 * both lists: first the one chosen on CreateAgrFragment1, then the one from CreateAgrFragment2.
 * The role decides which list and avatar go on which side. On success a dialog is shown whose
 * callback asks each AgreementFragment in the fragment manager to reload and then closes this
 * page; on failure an error is shown and the page stays open.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.AgrNavigate;
import com.velnetec.edu.mate.view.CircleImageView;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.platform.log.ZLog;

import java.util.ArrayList;
import java.util.List;

public class CreateAgrFragment3 extends BaseFragment {
    private TextView rightAgr;
    private CircleImageView rightIcon;
    private TextView rightText;
    private TextView leftAgr;
    private CircleImageView iconLeft;
    private static final String TAG = "CreateAgrFragment3";


    /**
     * The list chosen on CreateAgrFragment2, taken from the second argument.
     */
    private List<String> defaultAgrs = new ArrayList<>();
    /**
     * The list chosen on CreateAgrFragment1, taken from the first argument.
     */
    private List<String> customAgrs = new ArrayList<>();

    @Override
    public void replaceFragment(FragmentManager manager, Object... args) {
        super.replaceFragment(manager, args);
        // Both lists are needed. With fewer than two arguments neither is filled, and both sides
        // show the numbered form of an empty list. Each argument must be a List<String>, or the
        // cast fails.
        if (1 < args.length) {
            customAgrs.addAll((List<String>) args[0]);
            defaultAgrs.addAll((List<String>) args[1]);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_createa_agreement3, container, false);
        view.setClickable(true);
        bindViews(view, inflater);
        showAgreements();
        return view;
    }

    private void showAgreements() {
        // For a parent, the left side pairs the CreateAgrFragment2 list with the parent head image
        // and the right side pairs the CreateAgrFragment1 list with the child image, plus a
        // promise line formatted with the kid's name. Otherwise the sides are swapped and
        // rightText keeps its layout text.
        if (RoleStore.isParent()) {
            leftAgr.setText(SelectDialogHelper.formatNumbered(defaultAgrs));
            rightAgr.setText(SelectDialogHelper.formatNumbered(customAgrs));
            ImageLoader.load(UserConfigStore.getChildrenImg(), rightIcon);
            ImageLoader.load(GuideStore.getParentHeadImg(), iconLeft);
            rightText.setText(String.format(DialogUtil.getString(R.string.promise), UserConfigStore.getKidName()));
        } else {
            leftAgr.setText(SelectDialogHelper.formatNumbered(customAgrs));
            rightAgr.setText(SelectDialogHelper.formatNumbered(defaultAgrs));
            ImageLoader.load(UserConfigStore.getChildrenImg(), iconLeft);
            ImageLoader.load(GuideStore.getParentHeadImg(), rightIcon);
        }
    }

    private void bindViews(View view, LayoutInflater inflater) {
        EduToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setBackOnClick(this::onBackClick);
        AgrNavigate navigate = view.findViewById(R.id.agr_navigate);
        // This final page is step 3 for either role.
        navigate.setProgress(3);
        rightAgr = view.findViewById(R.id.right_agr);
        rightIcon = view.findViewById(R.id.right_icon);
        rightText = view.findViewById(R.id.right_text);
        leftAgr = view.findViewById(R.id.left_agr);
        iconLeft = view.findViewById(R.id.icon_left);
        EditText etInput = view.findViewById(R.id.agr_custom_content);
        // The input is read only when submission is tapped, so the text sent is whatever the field
        // holds at that moment.
        view.findViewById(R.id.submission).setOnClickListener(v -> submitAgreement(etInput, v));
    }

    private void onBackClick(View view) {
        handleBackPressed();
    }

    /**
     * The request answers success on input and failure on output; both only switch the dialog
     * shown, and the returned string is unused.
     */
    private void submitAgreement(EditText etContent, View v) {
        Pipe<String, String> pipe = new Pipe<String, String>() {
            @Override
            public void handleInput(String o) {
                onSuccess(o);
            }

            @Override
            public void handleOutput(String o) {
                onFailure(o);
            }

            public void onSuccess(String s) {
                showResult(true);
            }

            public void onFailure(String s) {
                showResult(false);
            }
        };
        // Both lists go out together with the typed text, defaultAgrs before customAgrs.
        AddPromiseRequest.request(pipe, defaultAgrs, customAgrs, etContent.getText().toString());
    }

    @Override
    public boolean handleBackPressed() {
        removeFragment(getFragmentManager());
        return true;
    }

    private void showResult(boolean success) {
        if (success) {
            // Only the success path leads to refreshParents. After a failure the page stays open
            // and the submission button can be tapped again.
            DialogUtil.showDialog(getActivity(), R.string.agr_success, this::refreshParents);
        } else {
            DialogUtil.showError(getActivity(), R.string.agr_fail);
        }
    }

    private void refreshParents() {
        try {
            // Any error while walking the fragments is logged and swallowed, so handleBackPressed
            // below still runs and the page closes.
            for (Fragment f : getFragmentManager().getFragments()) {
                if (f instanceof AgreementFragment) {
                    ((AgreementFragment) f).loadData();
                }
            }
        } catch (Throwable thr) {
            ZLog.error(TAG, thr.toString());
        }
        handleBackPressed();
    }
}
