/*
 * Shows the account's kids in a list, lets the user act on the selected kid, and closes itself
 * when loading fails or no kid exists. onCreateView inflates the layout, wires the toolbar and two
 * buttons, creates the adapter, and then starts the kid-list request whose result fills that
 * adapter. The delete button opens a confirmation dialog, and only its confirm button calls the
 * status update with confirm set to true. The select button calls the same update directly with
 * false. A successful update on either path ends with retryHome(2).
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.edu.mate.view.SafeDialog;

import retrofit.parent.ListKidApi;

public class KidManageFragment extends BaseFragment {

    /**
     * Created in initViews before the list request starts, so the request callbacks and deleteKids
     * can use it without a null check.
     */
    private KidListAdapter adapter;

    @Override
    public
    @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_kid, container, false);

        // A clickable root consumes touches on empty areas instead of letting them reach views
        // behind it.
        view.setClickable(true);
        initViews(view);
        // Must run after initViews, because the success callback writes into the adapter created
        // there.
        finishActivity();

        return view;
    }

    private void finishActivity() {
        // The Pipe delivers the parsed list through handleInput on success and an error string
        // through handleOutput on failure.
        ListKidRequest.listKid(new Pipe<ListKidApi.ListKidApiResult, String>() {
            @Override
            public void handleOutput(String o) {
                onLoadFailed(o);
            }

            @Override
            public void handleInput(ListKidApi.ListKidApiResult o) {
                onKidsLoaded(o);
            }

            public void onKidsLoaded(ListKidApi.ListKidApiResult apiResult) {
                // 没有孩子时跳转去添加孩子
                if (apiResult.data.kid_list.isEmpty()) {
                    // With an empty list the adapter is never filled: the user is routed with code
                    // 2 and this fragment is removed.
                    FragmentRouter.navigateToPermission(getFragmentManager(), 2);
                    handleBackPressed();
                    return;
                }

                // The flag is true only for two or more kids. For example, size 1 gives false and
                // size 3 gives true.
                GuideStore.setManyKid(1 < apiResult.data.kid_list.size());
                adapter.setData(apiResult.data);
            }

            public void onLoadFailed(String error) {
                // Any load failure shows the generic network error and closes the page.
                DialogUtil.showMessage(getActivity(), R.string.net_error);
                handleBackPressed();
            }
        });
    }

    private void initViews(View root) {
        EduToolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setBackOnClick(this::onBackClick);

        ListView listView = root.findViewById(R.id.list_kid);
        root.findViewById(R.id.delete).setOnClickListener(this::onDeleteClick);
        root.findViewById(R.id.selected).setOnClickListener(this::onSelectedClick);

        adapter = new KidListAdapter();
        listView.setAdapter(adapter);
    }

    private void onBackClick(View v) {
        handleBackPressed();
    }

    private void onDeleteClick(View v) {
        handleDelete(true);
    }

    private void onSelectedClick(View v) {
        handleDelete(false);
    }

    /**
     * With true, nothing is sent yet; the update runs only if the dialog's confirm button is
     * pressed.
     */
    private void handleDelete(boolean confirm) {
        if (confirm) {
            showConfirmDialog();
        } else {
            deleteKids(false);
        }
    }

    /**
     * The confirm flag goes both to the update call and to the success branch, and the selected
     * kid is read from the adapter when the call is made.
     */
    private void deleteKids(final boolean confirm) {
        KidRoleUpdater.changeKidStatusWithCallback(new Pipe<String, String>() {
            @Override
            public void handleOutput(String o) {
                onDeleteFailed(o);
            }

            @Override
            public void handleInput(String o) {
                onDeleteSuccess(o);
            }

            public void onDeleteSuccess(String text) {
                // 通过确认删除了最后一个孩子时，清除孩子信息
                if (confirm && adapter.getCount() == 1) {
                    GuideStore.setHasChildren(false);
                    UserConfigStore.setKidName(DialogUtil.getString(R.string.children));
                }

                // Failure does not reach this point; it only shows an error and keeps the page
                // open.
                retryHome(2);
            }

            public void onDeleteFailed(String error) {
                DialogUtil.showMessage(getActivity(), R.string.net_error);
            }
        }, confirm, adapter.getSelectedKid());
    }

    private void showConfirmDialog() {
        FragmentActivity activity = getActivity();
        // getActivity() is null once the fragment is detached, and then no dialog is shown.
        if (null == activity) {
            return;
        }

        SafeDialog dialog = new SafeDialog(activity, R.style.common_dialog);
        dialog.setContentView(R.layout.confirm_dialog);

        // The lambdas capture the dialog so that each button can dismiss it.
        dialog.findViewById(R.id.confirm).setOnClickListener(v -> onConfirmClick(dialog, v));
        dialog.findViewById(R.id.cancel).setOnClickListener(v -> onCancelClick(dialog, v));

        dialog.show();
    }

    private void onConfirmClick(SafeDialog dialog, View v) {
        // The update is started before dismissing; its result arrives later through the Pipe.
        deleteKids(true);
        dialog.dismiss();
    }

    private static void onCancelClick(SafeDialog dialog, View v) {
        dialog.dismiss();
    }

    @Override
    public boolean handleBackPressed() {
        // Removes itself and returns true, so back presses end here whatever state the page is in.
        removeFragment(getFragmentManager());
        return true;
    }
}
