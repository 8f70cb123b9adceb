/*
 * Lets the user pick an entry from the KidRuleAdapter list and saves it to the server. On success
 * the selected index is also stored locally with GuideStore.setMaxHour, and a dialog leads back to
 * the previous screen. On failure a network error dialog is shown and the screen stays open.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.EduToolbar;

public class KidRuleFragment extends BaseFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_kid_rule, container, false);
        root.setClickable(true);
        initViews(root);
        finishActivity();
        return root;
    }

    private void initViews(View root) {
        final EduToolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setBackOnClick(this::onBackClick);

        final KidRuleAdapter adapter = new KidRuleAdapter();
        ListView listView = (ListView) root.findViewById(R.id.list_kid_rule);
        listView.setAdapter(adapter);

        View saveButton = root.findViewById(R.id.determine);
        saveButton.setOnClickListener(v -> saveKidRules(adapter, v));
    }

    private void onBackClick(View view) {
        handleBackPressed();
    }

    private void saveKidRules(final KidRuleAdapter adapter, View view) {
        // The adapter's current index is sent as the request argument. handleInput takes the
        // success path and handleOutput the error path.
        KidRuleRequest.kidRule(new Pipe<String, String>() {
            @Override
            public void handleInput(String data) {
                onSaveSuccess(data);
            }

            @Override
            public void handleOutput(String data) {
                showNetError(data);
            }

            public void onSaveSuccess(String data) {
                // The index is read from the adapter again at success time and stored as the max
                // hour value.
                int selected = adapter.getSelectedIndex();
                GuideStore.setMaxHour(selected);
                // The value is stored even if the fragment is no longer attached; only the dialog,
                // which needs the activity, waits on isAdded.
                if (isAdded()) {
                    DialogUtil.showDialog(getActivity(), R.string.update_success,
                            this::returnToParent);
                }
            }

            // Pressing the dialog button removes this fragment through handleBackPressed.
            private void returnToParent() {
                KidRuleFragment.this.handleBackPressed();
            }

            public void showNetError(String data) {
                DialogUtil.showDialog(getActivity(), R.string.net_error);
            }
        }, adapter.getSelectedIndex());
    }

    @Override
    public boolean handleBackPressed() {
        removeFragment(getFragmentManager());
        return true;
    }

    private void finishActivity() {
    }
}
