/*
 * Shows an audit QR code for an app, with the app's label, and closes on confirm. The app's
 * package string comes in as the first addFragment argument and is stored in content before the
 * view is built. finishActivity then turns it into a QR bitmap and a label; it must run after
 * initViews has assigned the views. If no argument is given, content stays null and is passed as
 * null to both helpers.
 */
package app.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.devices_apps.AppPkgInfoUtils;

public class AppAudioFragment extends BaseFragment
{
    private ImageView qrImage;
    private Button confirmButton;
    private TextView appNameView;
    private String content;

    @Override
    public void addFragment(@NonNull FragmentManager fm, Object... args)
    {
        super.addFragment(fm, args);

        // Arguments are optional; a non-String first argument would fail on the cast.
        if (args.length > 0)
        {
            this.content = (String) args[0];
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Hides the status bar as soon as the fragment is created, before its view exists.
        this.hideStatusBar();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_app_audio, container, false);
        view.setClickable(true);

        this.initViews(view);
        this.finishActivity();
        return view;
    }

    protected void finishActivity()
    {
        Bitmap bitmap = UnlockUtils.createAuditQrCode(content);
        qrImage.setImageBitmap(bitmap);
        confirmButton.setOnClickListener(this::onConfirmClick);
        appNameView.setText(AppPkgInfoUtils.getAppLabel(this.content));
    }

    private void onConfirmClick(View v)
    {
        // Closes any dialog that DialogUtil is showing before finishing this screen
        // asynchronously.
        DialogUtil.dismissDialog();
        finishAsync();
    }

    private void initViews(View view)
    {
        qrImage = view.findViewById(R.id.qr_app_audio);
        confirmButton = view.findViewById(R.id.app_audio_determine);
        appNameView = view.findViewById(R.id.audio_app_name);
    }

}
