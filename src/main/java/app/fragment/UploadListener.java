/*
 * Receives finished transfers, and failed ones together with their IOException.
 */
package app.fragment;

import java.io.IOException;

public interface UploadListener {

    void onSuccess(TransferRecord record);

    void onFailure(TransferRecord record, IOException e);
}
