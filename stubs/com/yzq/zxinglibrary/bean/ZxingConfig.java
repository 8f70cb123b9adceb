package com.yzq.zxinglibrary.bean;

import java.io.Serializable;

/**
 * Stand-in for the zxing scanner library's config bean (not served by a reachable registry),
 * handed to {@link com.yzq.zxinglibrary.android.CaptureActivity} as the extra "zxingConfig".
 */
public class ZxingConfig implements Serializable {
    private boolean playBeep = true;

    public boolean isPlayBeep() {
        return playBeep;
    }

    public void setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
    }
}
