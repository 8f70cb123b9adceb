package retrofit;

import java.util.List;

/**
 * The device's rules: status and bind are 1 while a parent has the device bound; the flags are 1
 * for on.
 */
public class CheckUpdateResult {
    public CheckUpdateData data;

    public static class CheckUpdateData {
        public int status;
        public int bind;
        public String kidName;
        public String parentTel;
        public int limitMenu;
        public int strictMode;
        public int maxHour;
        public List<String> appBans;
        public List<AppAllows> appAllows;
        public List<Range> DevBanRange;
        public DeepCfg deepCfg;

        public boolean isBind() {
            return bind == 1;
        }

        public boolean isLimitMenu() {
            return limitMenu == 1;
        }

        public boolean isStrictMode() {
            return strictMode == 1;
        }
    }

    /**
     * A daily window, each part a two-digit string ("08", "30").
     */
    public static class Range {
        public String fromHour;
        public String fromMin;
        public String toHour;
        public String toMin;
    }

    public static class AppAllows {
        public String app;
        public int maxHour;
        public List<Range> allowRange;
    }

    public static class DeepCfg {
        public int admin;
        public int wxpay;
        public int wxgame;
        public int wxapp;
        public int dypay;
        public int dygame;
        public int dylive;

        public boolean hasAdmin() {
            return admin == 1;
        }

        public boolean isAdminWxpay() {
            return wxpay == 1;
        }

        public boolean isAdminWxgame() {
            return wxgame == 1;
        }

        public boolean isAdminWxapp() {
            return wxapp == 1;
        }

        public boolean isAdminDypay() {
            return dypay == 1;
        }

        public boolean isAdminDygame() {
            return dygame == 1;
        }

        public boolean isAdminDylive() {
            return dylive == 1;
        }
    }
}
