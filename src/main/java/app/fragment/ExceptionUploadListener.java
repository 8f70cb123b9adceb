/*
 * Receives finished transfers, and failed ones together with their Exception.
 */
package app.fragment;

public interface ExceptionUploadListener {

    void onSuccess(TransferRecord record);

    void onFailure(TransferRecord record, Exception e);
}
