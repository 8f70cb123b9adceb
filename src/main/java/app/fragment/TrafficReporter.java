/*
 * Receives request and response details once a transfer completes or fails. The nested interfaces
 * expose the id shared by a request and its response, along with sizes, times and status.
 */
package app.fragment;

import java.io.IOException;

import okhttp3.ResponseBody;

public interface TrafficReporter {

    void onSuccess(RequestInfo req, ResponseInfo resp);

    void onFailure(RequestInfo req, IOException e);

    interface ResponseInfo {
        int getId();

        int getCode();

        long getBodyBytes();

        long getStartTime();

        long getEndTime();

        ResponseBody getBody();
    }

    interface RequestInfo {
        int getId();

        String getUrl();

        String getMethod();

        long getBytes();

        String getHost();
    }
}
