/*
 * Shows a fixed notice layout with no logic; MineFragment opens it instead of the parental page on
 * devices below API 23.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardatia.cloudphone.R;

public class NoticeFragment extends BaseFragment {

    @Override
    public
    @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notice, container, false);
        // Consumes touches so they do not reach views underneath.
        view.setClickable(true);
        return view;
    }
}
