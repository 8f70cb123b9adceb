/*
 * Inflates the agreement layout as a fragment view. The view setup and post-inflation steps it
 * calls are empty, so the screen shows only what the layout itself declares.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardatia.cloudphone.R;

public class AgreementFragment2 extends BaseFragment {

    public AgreementFragment2() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agreement, container, false);
        // A clickable root consumes touches, so taps on blank areas do not reach views lying
        // beneath it.
        view.setClickable(true);
        initViews(view);
        finishActivity();
        return view;
    }

    private void finishActivity() {

    }

    private void initViews(View view) {
    }


}
