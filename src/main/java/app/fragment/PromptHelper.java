package app.fragment;

import android.support.v4.app.FragmentManager;

public class PromptHelper {

    /**
     * Both branches record the current time only after success, pushing back the next prompt; on
     * error nothing is recorded.
     */
    public static void promptIfNeeded(final FragmentManager fm) {
        if (fm == null) {
            return;
        }

        if (GuideStore.isParentLogin()) {
            QueryKidRequest.queryKid(new Pipe<String, String>() {
                @Override
                public void handleOutput(String msg) {

                }

                @Override
                public void handleInput(String kidID) {
                    FragmentRouter.refreshFragments(fm);

                    // 推迟弹层
                    GuideStore.setQueryKid(Clock.now());
                }
            });
        } else {
            PermissionAdaptManager.getInstance().loadConfig(new Pipe<Void, Void>() {
                @Override
                public void handleOutput(Void aVoid) {

                }

                @Override
                public void handleInput(Void aVoid) {
                    // In the non-parent branch the refresh runs on the task executor, not the
                    // calling thread.
                    TaskExecutor.getInstance().execute(() -> refreshUi(fm));

                    // 推迟弹层
                    GuideStore.setQueryKid(Clock.now());
                }
            });
        }
    }

    private static void refreshUi(FragmentManager fm) {
        FragmentRouter.refreshFragments(fm);
    }

    /**
     * Due once at least Clock.INTERVAL_MS has passed since the last recorded query; a stored 0
     * makes it due at once.
     */
    public static boolean isReminderDue() {
        long queryKid = GuideStore.getQueryKid();
        return Clock.now() - queryKid >= Clock.INTERVAL_MS;
    }

    /**
     * Same interval test, measured from the stored upgrade time.
     */
    public static boolean isEnforceDue() {
        long upgrade = GuideStore.getQueryUpgrade();
        return Clock.now() - upgrade >= Clock.INTERVAL_MS;
    }
}
