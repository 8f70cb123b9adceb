/*
 * Callbacks the promise list makes to its host: item taps, star-action results, and requests to
 * finish.
 */
package app.fragment;

import retrofit.ListPromiseApi;

public interface AgreementListener {

    void onItemClick(int position, ListPromiseApi.PromiseResultData promise);

    void onStarResult(boolean newStar, String motto);

    void finishActivity();
}
