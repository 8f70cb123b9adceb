/*
 * Shows the stored kid name with the toolbar hidden; the confirm button only closes the dialog
 * DialogUtil is tracking.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardatia.cloudphone.R;

public class MenuLimitFragment extends BaseFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_menu_limit, container, false);
        root.setClickable(true);

        initViews(root);
        return root;
    }

    private void initViews(View root) {
        View toolbar = root.findViewById(R.id.menu_top);
        toolbar.setVisibility(View.GONE);
        TextView name = (TextView) root.findViewById(R.id.children_name);
        name.setText(UserConfigStore.getKidName());
        View btnMenu = root.findViewById(R.id.menu_determine);
        btnMenu.setOnClickListener(MenuLimitFragment::onConfirmClick);
    }

    /**
     * It is static and touches no fragment state: a tap only closes DialogUtil's current dialog
     * and leaves this fragment in place.
     */
    private static void onConfirmClick(View view) {
        DialogUtil.dismissDialog();
    }
}
