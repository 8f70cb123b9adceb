/*
 * Base for the app's fragments. It clears the window's fullscreen flag on creation and logs resume
 * and pause with the subclass name. It offers helpers that put this fragment into or take it out
 * of the activity's content container, route onward by finishing the activity or opening the home
 * fragment, and build dialogs that fall back to the home route when no activity is attached.
 * Subclasses override handleBackPressed to report whether they consumed a back press.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.activity.MainActivity;
import com.velnetec.edu.mate.view.SafeDialog;
import com.velnetec.platform.log.ZLog;

public class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";

    protected void showStatusBar() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // setFlags only changes bits inside the mask, which here is FLAG_FULLSCREEN alone. The
            // net effect is that fullscreen is cleared and the status bar shows; hideStatusBar
            // sets that same bit again.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate, so every subclass that calls super.onCreate starts with
        // the status bar shown.
        showStatusBar();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        ZLog.info(TAG, "onResume: " + getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        ZLog.info(TAG, "onPause: " + getClass().getSimpleName());

        super.onPause();
    }


    public void addFragment(FragmentManager fm, Object... args) {
        if (fm != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            // Replaces whatever fragment is already in the content container and tags this one
            // with its class name. commitAllowingStateLoss lets this run even after state has been
            // saved, at the cost of the change being lost if that state is later restored.
            transaction.replace(android.R.id.content, this, this.getClass().getName());
            transaction.commitAllowingStateLoss();
        }
    }

    public void replaceFragment(FragmentManager fragmentManager, Object... args) {
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Adds this fragment on top of the container's existing fragments without removing
            // them.
            transaction.add(android.R.id.content, this, this.getClass().getName());
            transaction.commitAllowingStateLoss();
        }
    }

    public void removeFragment(FragmentManager fm) {
        if (fm != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(this);
            transaction.commitAllowingStateLoss();
        }
    }

    @SuppressLint("StaticFieldLeak")
    protected void showNextFragment() {
        FragmentRouter.showHomeFragment(getFragmentManager(), 0);

        ZLog.info(TAG, "showNextFragment  " + getClass().getSimpleName());
    }

    @SuppressLint("StaticFieldLeak")
    protected void showNextRmFragment() {
        // Finishing is handed to TaskExecutor.post rather than done inline, and then MainActivity
        // chooses the next fragment.
        finishAsync();
        MainActivity.showNextRmFragment();

        ZLog.info(TAG, "showNextRmFragment  " + getClass().getSimpleName());
    }


    public void retryHome(int wait) {
        finishAsync();
        MainActivity.retryHome(wait);

        ZLog.info(TAG, "retryHome  " + wait);
    }


    protected void hideStatusBar() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


    protected void finishAsync() {
        TaskExecutor.getInstance().post(this::finishActivity);
    }

    private void finishActivity() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    protected SafeDialog createDialog() {
        // No dialog can be built without an activity, so this routes home and returns null;
        // callers must check the result for null.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            showNextFragment();
            return null;
        }

        return new SafeDialog(activity, R.style.common_dialog);
    }

    protected SafeDialog createCancelableDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            showNextFragment();
            return null;
        }

        SafeDialog dialog = new SafeDialog(activity, R.style.common_dialog1);
        // Unlike createDialog, this dialog closes on back and on a touch outside it.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    public boolean handleBackPressed() {
        return false;
    }
}
