/*
 * Turns traffic reports into TransferRecord objects for an UploadListener. A success copies both
 * request and response fields; a failure copies only the request fields.
 */
package app.fragment;

import java.io.IOException;

public class CallbackReporter implements TrafficReporter {

    private UploadListener listener;

    public CallbackReporter(UploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(RequestInfo req, ResponseInfo resp) {
        // A report missing either its request or its response is dropped, so the listener hears
        // nothing about it.
        if (req != null && resp != null) {
            TransferRecord record = new TransferRecord(resp.getId());
            record.url = req.getUrl();
            record.method = req.getMethod();
            record.host = req.getHost();
            record.requestBytes = req.getBytes();
            record.responseBytes = resp.getBodyBytes();
            record.code = resp.getCode();
            record.startTime = resp.getStartTime();
            record.endTime = resp.getEndTime();
            listener.onSuccess(record);
        }
    }

    @Override
    public void onFailure(RequestInfo req, IOException e) {
        if (req != null) {
            // The response fields stay at their defaults here, so the code, response bytes and
            // times are all 0.
            TransferRecord record = new TransferRecord(req.getId());
            record.url = req.getUrl();
            record.method = req.getMethod();
            record.host = req.getHost();
            record.requestBytes = req.getBytes();
            listener.onFailure(record, e);
        }
    }
}
