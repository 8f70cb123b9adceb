/*
 * A short link that never sends anything: start at once reports kEctHttp with code 0 to the
 * listener, which must be set first; stop and setDelegate do nothing.
 */
package app.fragment;

import com.velnetec.platform.zpush.ShortLink;

public class FallbackConnection implements ShortLink {

    private ErrorListener listener;

    @Override
    public void start() {
        listener.onError(ErrorCode.kEctHttp, 0);
    }

    @Override
    public void stop() {

    }

    @Override
    public void setDelegate(ShortLink.Delegate callback) {

    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        this.listener = listener;
    }
}
