package app.fragment;

import com.gardatia.emm.framework.flux.Store;

import retrofit.CheckUpdateResult;

/**
 * The action that carries the server config (chkupd) to the stores that subscribe to it.
 */
public class CheckUpdateStore extends Store<CheckUpdateResult> {
}
