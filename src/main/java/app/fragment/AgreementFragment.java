/*
 * Lists the user's promises under a header showing how many are in progress and the user's own
 * star count. Data is loaded each time the fragment becomes visible to the user, after a star
 * action succeeds or its failure dialog is closed, and when another fragment calls loadData. Each
 * load starts the list query and the star query together, and the progress bar stays up until the
 * list query answers. Item taps and toolbar buttons open detail, selection or creation pages
 * according to the user's role.
 */
package app.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.EduProgressBar;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.edu.mate.view.SafeDialog;
import com.velnetec.platform.log.ZLog;

import java.util.List;

import retrofit.ListPromiseApi;
import retrofit.QueryPromiseApi;

public class AgreementFragment extends BaseFragment implements AgreementListener  {
    private static final String TAG7 = "AgreementFragment";
    /**
     * Created with this fragment as its listener, so item taps and star results come back to
     * onItemClick and onStarResult.
     */
    private PromiseAdapter adapter = new PromiseAdapter(this);
    private TextView conductCountView;
    private TextView myStarCountView;
    private EduProgressBar progressBar;
    private EduToolbar toolbar;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        ZLog.c(TAG7, "isVisibleToUser: " + isVisibleToUser);
        // Data is fetched again every time the fragment becomes visible, for example as a pager
        // page; loadData returns early if the fragment is not added yet.
        if (isVisibleToUser) {
            loadData();
        }
    }

    @Override
    @android.support.annotation.Nullable
    public View onCreateView(@android.support.annotation.NonNull LayoutInflater inflater, @android.support.annotation.Nullable ViewGroup
            container, @android.support.annotation.Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agreement, container, false);
        view.setClickable(true);
        initViews(view, inflater);

        return view;
    }

    private void initViews(View view, LayoutInflater inflater) {
        toolbar = (EduToolbar) view.findViewById(R.id.toolbar);
        toolbar.setRightIcon(R.mipmap.create_agr);
        progressBar = (EduProgressBar) view.findViewById(R.id.progress_bar);

        // Only parents get this extra button, which opens SelectPromiseFragment.
        if (RoleStore.isParent()) {
            ImageView imageView = (ImageView) view.findViewById(R.id.agr_edutip);
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(v -> onCreateClick(v));
        }

        toolbar.setRightOnclick(v -> onRightClick(v));

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.agreement_list);
        View headView = inflater.inflate(R.layout.fragment_agreement_head1, null, false);
        conductCountView = (TextView) headView.findViewById(R.id.agrConduct);
        myStarCountView = (TextView) headView.findViewById(R.id.myStar);

        // A staggered grid with a single span acts as a plain vertical list.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1,
                StaggeredGridLayoutManager.VERTICAL));
        adapter.setHeaderView(headView);
        recyclerView.setAdapter(adapter);
    }

    private void onCreateClick(@SuppressWarnings("unused") View v) {
        new SelectPromiseFragment().replaceFragment(getFragmentManager(),15);
    }

    /**
     * A parent with children creates through CreateAgrFragment2, and a parent without children is
     * sent to the permission page; any other role creates through CreateAgrFragment1.
     */
    private void onRightClick(@SuppressWarnings("unused") View v) {
        if (RoleStore.isParent()) {
            if(GuideStore.hasChildren()){
                new CreateAgrFragment2().replaceFragment(getFragmentManager());
            }else {
                FragmentRouter.navigateToGeneralPermission(getFragmentManager());
            }

        } else {

            new CreateAgrFragment1().replaceFragment(getFragmentManager());
        }
    }

    @Override
    public void onItemClick(int pos, ListPromiseApi.PromiseResultData data) {
        // The tapped item's data becomes the details page's first param, which that page needs in
        // order to show anything.
        new AgreementDetailsFragment().replaceFragment(getFragmentManager(), data);
    }

    @Override
    public void onStarResult(boolean succ, String message) {
        // On failure the heart dialog shows the server message, or the layout's own text when
        // message is empty, and closing it reloads as well. If createDialog gives null, nothing is
        // shown and no reload happens.
        if (succ) {
            loadData();
        } else {
            SafeDialog ad = createDialog();
            if (ad == null) {
                return;
            }
            ad.setContentView(R.layout.agr_act_heart);
            TextView text = (TextView) ad.findViewById(R.id.give_fabulous);
            if (!TextUtils.isEmpty(message)) {
                text.setText(message);
            }
            ad.findViewById(R.id.agr_act_success_close).setOnClickListener(v -> onHeartCloseClick(ad, v));
            ad.show();
        }
    }


    private void onHeartCloseClick(SafeDialog ad, @SuppressWarnings("unused") View v) {
        loadData();
        ad.dismiss();
    }

    @Override
    public void finishActivity() {
        DialogUtil.showToast(getActivity(), R.string.net_error);
    }

    /**
     * Callable from other fragments, because it returns before touching views when detached. The
     * in-progress count is reset to 0 first and only a non-empty list rewrites it, so a failed or
     * empty load shows 0.
     */
    public void loadData() {
        if(!isAdded()){
            return;
        }
        if (conductCountView != null) {
            conductCountView.setText("0");
        }
        ListPromiseRequest.listPromise(new Pipe<List<ListPromiseApi.PromiseResultData>, String>() {
            @Override
            public void handleOutput(String data) {
                // progressBar may still be unbound if the load started before initViews ran.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                DialogUtil.showToast(getActivity(), R.string.net_error);
            }

            @Override
            public void handleInput(List<ListPromiseApi.PromiseResultData> data) {
                if(!isAdded()){
                    return;
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // The adapter gets the list even when it is null or empty, because this call comes
                // before the early return.
                adapter.setPromises(data);

                if (data == null || data.isEmpty()) {
                    return;
                }

                // Counts the items whose isConduct holds; for example, three items with two in
                // progress show 2.
                int count = 0;
                for (ListPromiseApi.PromiseResultData p :
                        data) {
                    if (p.isConduct()) {
                        count++;
                    }
                }

                conductCountView.setText(String.valueOf(count));
            }
        });
        // Runs in parallel with the list query; a failure is ignored, leaving the previous star
        // count on screen.
        QueryPromiseRequest.queryPromise(new Pipe<QueryPromiseApi.QueryPromiseData, String>() {
            @Override
            public void handleOutput(String data) {

            }

            @Override
            public void handleInput(QueryPromiseApi.QueryPromiseData data) {
                if(!isAdded()){
                    return;
                }
                myStarCountView.setText(String.valueOf(data.star_me));
            }
        }, "star");

        // Shown after both requests have started; only the list query's callbacks hide it.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
