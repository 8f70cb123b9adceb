/*
 * Answers cross-process calls in the process that hosts the stores. The what key chooses the
 * operation, clazz names the target class, and Bundle values are encoded and decoded through
 * BundleUtils. Each case resolves the class by name and forwards to the root StoreManager, the
 * dispatcher or the observer proxy. Results come back in a new Bundle. A null return means there
 * is no value, the class was not found, or the operation has no reply.
 */
package com.gardatia.emm.framework.flux;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.support.annotation.NonNull;

import java.util.concurrent.TimeoutException;

import app.fragment.LazyHolder;

/**
 * Runs in the provider, that is in the store host: each call goes to the stores themselves.
 */
public class IpcDispatcher {

    /**
     * Created through LazyHolder's create; it carries a plain Binder under "k_binder" and is
     * returned as a non-null acknowledgement by register and callback calls.
     */
    private static final LazyHolder<Bundle> EMPTY_BUNDLE = new LazyHolder<Bundle>() {
        @Override
        protected Bundle create() {
            return createBundle();
        }

        protected Bundle createBundle() {
            Bundle bundle = new Bundle();
            bundle.putBinder("k_binder", new Binder());
            return bundle;
        }
    };

    private static Bundle obtainEmptyBundle() {
        return EMPTY_BUNDLE.get();
    }

    /**
     * A null what makes the String switch throw a NullPointerException. An unknown key, or any
     * ClassNotFoundException, which is printed, ends with a null return.
     */
    public static Bundle dispatch(@NonNull String what, String clazz, Bundle data) {
        switch (what) {
            case StoreKeys.STORE_STATE:
                try {
                    // The cast is unchecked; a class name that does not belong to a store is not
                    // rejected here.
                    Object state = Flux.getInstance().storeManager.getState((Class<? extends FluxStore>) Class.forName(clazz));
                    // A null state returns null rather than an empty Bundle.
                    if (state != null) {
                        Bundle res = new Bundle();
                        BundleUtils.putValue(res, state);
                        return res;
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case StoreKeys.STORE_DESC:
                try {
                    String desc = Flux.getInstance().storeManager.getStore((Class<? extends FluxStore>) Class.forName(clazz)).dump();
                    if (desc != null) {
                        Bundle res = new Bundle();
                        BundleUtils.putValue(res, desc);
                        return res;
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case StoreKeys.STORE_STATE_SPEC_TYPE:
                try {
                    // The spec is read from data, so data must be non-null here.
                    Object spec = BundleUtils.getValue(data);
                    Object state = Flux.getInstance().storeManager.getStateWithSpec((Class<? extends FluxStore>) Class.forName(clazz), spec);
                    if (state != null) {
                        Bundle res = new Bundle();
                        BundleUtils.putValue(res, state);
                        return res;
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case StoreKeys.STORE_ACTION:
                try {
                    Class<? extends Store> storeCls = (Class<? extends Store>) Class.forName(clazz);
                    Object param = BundleUtils.getValue(data);
                    // Fire-and-forget: the action is handed to the dispatcher and the caller gets
                    // null back.
                    Flux.getDispatcher().sendAction(storeCls, param);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case StoreKeys.STORE_HANDLE_EVENT:
                try {
                    Flux.getInstance().storeManager.dispatchEvent((Class<? extends FluxStore>) Class.forName(clazz), BundleUtils.getValue(data));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case StoreKeys.STORE_HANDLE_FOR_RESULT:
                try {
                    Object result = Flux.getInstance().storeManager.dispatchForResult((Class<? extends FluxStore>) Class.forName(clazz), BundleUtils.getValue(data));
                    Bundle resultBundle = new Bundle();
                    // Unlike the state case, a null result still returns a Bundle.
                    BundleUtils.putValue(resultBundle, result);
                    return resultBundle;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (TimeoutException ignored) {
                    // a timeout reads as a null result, as in Flux.handleForResult
                }
                break;
            case StoreKeys.STORE_HANDLE_IMMEDIATE:
                try {
                    // The store is asked for its Mapper view, and the decoded argument is mapped
                    // synchronously on this call.
                    Object result = Flux.getInstance().storeManager.getStoreInterface((Class<? extends FluxStore>) Class.forName(clazz), Mapper.class).toState(BundleUtils.getValue(data));
                    Bundle resultBundle = new Bundle();
                    BundleUtils.putValue(resultBundle, result);
                    return resultBundle;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case StoreKeys.STORE_CREATE_CANCELLABLE: {
                // The signal object lives in this process. When the caller sends it back under
                // "k_cancel", asInterface resolves it to the local Stub, and fromSignal can
                // recover its Cancellation.
                RemoteCancelSignal remoteCancellationSignal = Cancellation.createSignal();
                Bundle resultBundle = new Bundle();
                BundleUtils.putValue(resultBundle, remoteCancellationSignal);
                return resultBundle;
            }
            case StoreKeys.STORE_REGISTER: {
                // data must carry a Messenger under "k_binder", the store class name under
                // "k_store_clazz" and the boolean under "k_flag".
                Messenger binder = data.getParcelable("k_binder");
                String storeClassName = data.getString("k_store_clazz");
                boolean incarnation = data.getBoolean("k_flag");
                try {
                    Class<? extends FluxStore> storeClazz = (Class<? extends FluxStore>) Class.forName(storeClassName);
                    FluxStore store = Flux.getInstance().storeManager.findStore(storeClazz);
                    Flux.getInstance().getProxy().registerObserver(store.getUri(), incarnation, binder);
                    return obtainEmptyBundle();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
            case StoreKeys.STORE_UNREGISTER: {
                Messenger binder = data.getParcelable("k_binder");
                Flux.getInstance().getProxy().unregisterObserver(binder);
                // Unregistering sends no acknowledgement; it falls through to the null return.
                break;
            }
            case StoreKeys.STORE_HANDLE_FOR_CALLBACK:
                try {
                    Class<? extends FluxStore> storeCls = (Class<? extends FluxStore>) Class.forName(clazz);
                    // Set before any read, so the Bundle can unparcel values whose classes come
                    // from this library's class loader.
                    data.setClassLoader(IpcDispatcher.class.getClassLoader());
                    IBinder binder = data.getBinder("k_binder");
                    RemoteCallbackInterface callback = RemoteCallbackInterface.Stub.asInterface(binder);

                    binder = data.getBinder("k_cancel");
                    RemoteCancelSignal cancelSignal = RemoteCancelSignal.Stub.asInterface(binder);
                    // Null when no cancel binder was sent or when it is not a Signal created in
                    // this process.
                    Cancellation cancellation = Cancellation.fromSignal(cancelSignal);

                    Object param = BundleUtils.getValue(data);
                    Flux.getInstance().storeManager.dispatchCallback(storeCls, callback, param, cancellation);
                    return obtainEmptyBundle();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
        }
        return null;
    }
}
