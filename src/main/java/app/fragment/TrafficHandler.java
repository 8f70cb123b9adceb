/*
 * Called by TimingInterceptor after each exchange. execute returns the response to pass on, so it
 * can replace it; onError reports a failed exchange.
 */
package app.fragment;

import java.io.IOException;

import okhttp3.Response;

public interface TrafficHandler {

    Response execute(int requestId, TimingInterceptor.Timing consume,
                     TrafficInterceptor.RequestRecord req, TrafficInterceptor.ResponseRecord resp) throws IOException;

    void onError(int requestId, TimingInterceptor.Timing consume,
                 TrafficInterceptor.RequestRecord req, IOException e);
}
