package app.fragment;

import com.gardatia.emm.framework.flux.Store;

/**
 * The action that tells the stores to refresh their base data (preloaded apps, hint times).
 */
public class BaseStore extends Store<Object> {
}
