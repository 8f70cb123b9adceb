/*
 * Shows the agreement invitation screen, with a parent or child picture chosen by role and a
 * parent-specific button label. Tapping the button goes to the permission screen. onCreateView
 * inflates the layout, then initViews looks up the views, and only then does finishActivity
 * relabel the button, because it uses the field initViews assigns.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.gardatia.cloudphone.R;

public class AgreementInviteFragment extends BaseFragment
{
    private Button inviteButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_agreement_invite, container, false);
        // The root consumes touches, so taps do not fall through to views underneath this
        // fragment.
        view.setClickable(true);

        this.initViews(view);
        this.finishActivity();
        return view;
    }

    private void finishActivity()
    {
        if (RoleStore.isParent())
        {
            inviteButton.setText(R.string.p_login_or_reg);
        }
    }

    private void initViews(View view)
    {
        inviteButton = view.findViewById(R.id.agr_invite_text);
        ImageView imageView = view.findViewById(R.id.agr_invite_img);

        inviteButton.setOnClickListener(this::onInviteClick);

        if (RoleStore.isParent())
        {
            imageView.setImageResource(R.mipmap.agr_invite_img_p);
        }
        else
        {
            imageView.setImageResource(R.mipmap.agr_invite_img_c);
        }
    }

    private void onInviteClick(View v)
    {
        // Passes 1 here. The login checks in the other fragments pass 0 to the same router call.
        FragmentRouter.navigateToPermission(getFragmentManager(), 1);
    }

}
