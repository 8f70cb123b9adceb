/*
 * Hosts a set of stores in one process and lets any process reach them. The singleton is built on
 * first use in the store host: it creates the dispatcher, a StoreManager, and a LifeCycle backed
 * by a Journal, then builds each configured store class reflectively. init must run before that
 * first use, because construction reads the class list it sets. Each static API method branches on
 * DeviceInfo.isDaemon(): other processes pack arguments with BundleUtils and make a
 * ContentResolver.call on the authority with a fixed method name, while the daemon goes straight
 * to the StoreManager. Store work runs on a lazily started HandlerThread whose first queued task
 * creates the LifeCycle.
 */
package com.gardatia.emm.framework.flux;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.velnetec.platform.log.ZLog;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.fragment.DeviceInfo;
import app.fragment.LazyHolder;
import app.fragment.ObjectUtils;
import app.fragment.ProcessLock;
import app.fragment.TaskExecutor;

/**
 * Hosts the stores in the daemon process; other processes reach them
 * through content provider calls.
 */
public class Flux {
    /**
     * Also used as the name of the lock that createLock returns.
     */
    static final String TAG = "flux";

    /**
     * Journal uses serialize and deserialize to turn the LifeCycle's callback object into text for
     * its data column and back again.
     */
    public interface LifeCallback {
        List<Class<? extends Store>> listStoreClasses();

        boolean isReady();

        void prepare();

        String serialize(Object data);

        public Object deserialize(String data);
    }

    /**
     * This holder class is loaded only on the first getInstance call, so the store host builds the
     * singleton lazily and exactly once.
     */
    private static final class InstanceHolder {
        static final Flux instance = new Flux();
    }

    /**
     * Ten seconds, which is 10000 ms.
     */
    public static final long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(10);
    final FluxManager dispatcher;
    final StoreManager storeManager;
    /**
     * Written by init and read by the private constructor, so it must be set before the singleton
     * exists.
     */
    private volatile static List<Class<? extends FluxStore>> storeClasses;
    private volatile static Uri authority;
    @VisibleForTesting
    LifeCycle lifeCycle;


    /**
     * This field is volatile so the unlocked fast path in getHandler sees a handler that is fully
     * assigned.
     */
    private volatile Handler handler;
    private static Uri contentUri;
    private static volatile boolean providerCreated;

    /**
     * This method only stores its arguments. Stores are built later, when getInstance is first
     * called in the store host.
     */
    public static void init(List<Class<? extends FluxStore>> storeClasses, Uri authority, @NonNull LifeCallback callback) {
        Flux.storeClasses = storeClasses;
        Flux.authority = authority;
        LifeCycle.setLifeCallback(callback);
    }

    /**
     * The process that runs the provider hosts the stores: ":Daemon" on a device, the only
     * process under a one-process host.
     */
    public static void onProviderCreated() {
        // The flag is set before getLooper2 runs, so the host check in getInstance passes in this
        // process.
        providerCreated = true;
        if (storeClasses != null) {
            // init ran first: the host's stores start now
            getLooper2();
        }
    }

    public static boolean isStoreHost() {
        return DeviceInfo.isDaemon() || providerCreated;
    }

    /**
     * Store state lives only in the store host, so reaching the instance from any other
     * process is an error.
     */
    static Flux getInstance() {
        if (!isStoreHost()) {
            throw new IllegalStateException("can only be called on daemon process");
        }
        return InstanceHolder.instance;
    }

    public static FluxManager getDispatcher() {
        return getInstance().dispatcher;
    }

    public static List<Class<? extends FluxStore>> getStoreClasses() {
        return storeClasses;
    }

    public static void clearJournal() {
        Journal.deleteDatabase();
    }

    static Uri getAuthority() {
        return authority;
    }

    /**
     * Order matters: the Journal needs the StoreManager, and attach gives the LifeCycle its
     * manager before any store is registered. Any failure, such as a store class without a public
     * constructor taking Flux, aborts construction of the singleton.
     */
    private Flux() {
        try {
            this.dispatcher = new FluxManager(this);
            this.storeManager = new StoreManager(this, null);
            this.lifeCycle = new LifeCycle(this, new Journal(this.storeManager));
            this.storeManager.attach(lifeCycle);
            registerStores(this);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * This test-only instance has no LifeCycle and no registered stores, so lifeCycle stays null.
     */
    @VisibleForTesting
    public Flux(boolean test) {
        this.dispatcher = new FluxManager(this);
        this.storeManager = new StoreManager(this, null);
    }

    /**
     * The first call starts the handler thread and so queues lifeCycle.performCreate.
     */
    public static Looper getLooper2() {
        return getInstance().getHandler().getLooper();
    }

    /**
     * Each store class needs a public constructor taking Flux. A class listed twice is built
     * twice, but addStore logs the second instance and drops it.
     */
    private void registerStores(Flux flux) throws Exception {
        for (Class<? extends FluxStore> storeClazz : storeClasses) {
            Constructor<? extends FluxStore> constructor = storeClazz.getConstructor(Flux.class);
            FluxStore store = constructor.newInstance(flux);
            storeManager.addStore(store);
        }
    }

    /**
     * Double-checked creation: only the first caller starts the thread and queues
     * lifeCycle.performCreate on it. Later callers get the same handler.
     */
    Handler getHandler() {
        if (handler != null) {
            return handler;
        }
        synchronized (this) {
            if (handler == null) {
                HandlerThread thread = new HandlerThread("emm-daemon-ht");
                thread.start();
                handler = new Handler(thread.getLooper());

                Runnable initializer = new Runnable() {
                    @Override
                    public void run() {
                        lifeCycle.performCreate();
                    }
                };
                handler.post(initializer);
            }
            return handler;
        }
    }

    UriDispatcher getProxy() {
        return ipcHolder.get().getDispatcher();
    }

    /*************************************** IPC functions *******************************************************/

    private static final LazyHolder<ObserverRegistry> ipcHolder = new LazyHolder() {
        @Override
        protected Object create() {
            return newRegistry();
        }

        // The registry is built on first access with the application context. subscribe,
        // unsubscribe and getProxy all share it.
        protected ObserverRegistry newRegistry() {
            return new ObserverRegistry(DeviceInfo.getContext());
        }
    };

    public static void subscribe(Class<?> storeClass, ObserverMessenger observer) {
        // By default, autoReload is true.
        subscribe(storeClass, observer, true);
    }

    public static void subscribe(Class<?> storeClass, ObserverMessenger messenger, boolean autoReload) {
        if (!DeviceInfo.isDaemon()) {
            // cross process
            ipcHolder.get().register(messenger, storeClass.getName(), autoReload);
            return;
        }

        // daemon process
        FluxStore store = getInstance().storeManager.findStore(storeClass);
        // findStore also searches child store managers, so a nested store can be observed by its
        // own URI.
        ipcHolder.get().getDispatcher().registerObserver(store.getUri(), autoReload, messenger.getMessenger());
    }

    public static void unsubscribe(ObserverMessenger observer) {
        if (!DeviceInfo.isDaemon()) {
            ipcHolder.get().unregister(observer);
            return;
        }

        // detachMessenger yields null for an observer that was never registered or was already
        // removed, so a second unsubscribe only logs.
        Messenger messenger = observer.detachMessenger();
        if (messenger == null) {
            ZLog.e(TAG, "never registered or unregistered already");
            return;
        }
        ipcHolder.get().getDispatcher().unregisterObserver(messenger);
    }

    public static Object getState(Class<?> className) {
        if (!DeviceInfo.isDaemon()) {
            // The class name travels as the call argument. A null reply bundle becomes a null
            // state.
            Bundle receive = DeviceInfo.getContext().getContentResolver().call(authority, "storestate_ipc", className.getName(), null);
            if (receive == null) {
                return null;
            }

            return BundleUtils.getValue(receive);
        }
        // In the daemon, StoreManager.getState falls back to asking the enclosing store when the
        // class is nested.
        return getInstance().storeManager.getState((Class<? extends FluxStore>) className);
    }

    public static String dump(Class<?> className) {
        if (!DeviceInfo.isDaemon()) {
            Bundle receive = DeviceInfo.getContext().getContentResolver().call(authority, "storedesc_ipc", className.getName(), null);
            if (receive == null) {
                return null;
            }
            return (String) BundleUtils.getValue(receive);
        }
        return getInstance().storeManager.getStore((Class<? extends FluxStore>) className).dump();
    }

    public static Object getStateWithSpec(Class<?> className, Object spec) {
        if (!DeviceInfo.isDaemon()) {
            Context context = DeviceInfo.getContext();
            Bundle arg = new Bundle();
            BundleUtils.putValue(arg, spec);
            // The spec travels in the extras bundle and the class name in the argument string.
            Bundle receive = context.getContentResolver().call(authority, "storestate_spec_type_ipc", className.getName(), arg);
            if (receive == null) {
                return null;
            }
            return BundleUtils.getValue(receive);
        }
        return getInstance().storeManager.getStateWithSpec((Class<? extends FluxStore>) className, spec);
    }


    /**
     * This is fire-and-forget. From another process, the provider call is moved off the main
     * thread onto TaskExecutor so the UI does not wait on it; from any other thread it runs
     * inline. In the daemon, the event is queued on the dispatcher.
     */
    public static void handleEvent(final Class<? extends FluxStore> storeName, final Object event) {
        if (!DeviceInfo.isDaemon()) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Context context = DeviceInfo.getContext();
                    Bundle arg = new Bundle();
                    BundleUtils.putValue(arg, event);
                    context.getContentResolver().call(authority, "storehandle_event_ipc", storeName.getName(), arg);
                }
            };
            if (DeviceInfo.isMainThread()) {
                TaskExecutor.getInstance().execute(r);
            } else {
                r.run();
            }
            return;
        }
        getInstance().storeManager.dispatchEvent(storeName, event);
    }

    /**
     * This call blocks until the store answers.
     */
    public static Object handleForResult(Class<? extends FluxStore> storeName, Object event) {
        if (!DeviceInfo.isDaemon()) {
            Context context = DeviceInfo.getContext();
            Bundle arg = new Bundle();
            BundleUtils.putValue(arg, event);
            Bundle receive = context.getContentResolver().call(authority, "storehandle_for_result_ipc", storeName.getName(), arg);
            return BundleUtils.getValue(receive);
        }

        Flux flux = getInstance();
        try {
            return flux.storeManager.dispatchForResult(storeName, event);
        } catch (TimeoutException ignored) {
            return null;
        }
    }

    /**
     * static method that can be called from any process
     *
     * @param storeName class of target store
     * @param callback  callback object of caller
     * @param event     event sent to store
     * @return Cancellation object, which allow user cancel task asynchronously
     */
    public static Cancellation handleForCallback(Class<? extends FluxStore> storeName,
                                                 RemoteResultTask callback, Object event) {

        // Two provider calls are made in order. The first obtains a cancellation binder from the
        // daemon and wires it into the caller's cancel signal, so cancelling locally reaches the
        // daemon. The second sends the callback stub, that cancel binder and the event. The reply
        // carries the binder that is then attached to the callback.
        if (!DeviceInfo.isDaemon()) {
            Bundle arg = new Bundle();

            // step -1: send callback object(Binder) to daemon process
            arg.putBinder("k_binder", callback.createStub().asBinder());

            // ask the daemon for a cancellation binder
            Bundle receive = DeviceInfo.getContext().getContentResolver().
                    call(authority, "storecreate_cancellable", null, null);
            IBinder cancelBinder = (IBinder) BundleUtils.getValue(receive);
            arg.putBinder("k_cancel", cancelBinder);
            callback.getCancelSignal().setRemote(RemoteCancelSignal.Stub.asInterface(cancelBinder));

            BundleUtils.putValue(arg, event);
            // step 0: send store and event to daemon process
            receive = DeviceInfo.getContext().getContentResolver().
                    call(authority, "storehandle_for_callback_ipc", storeName.getName(), arg);

            // step 1: receive real callback interface
            receive.setClassLoader(Flux.class.getClassLoader());
            callback.attachBinder(receive.getBinder("k_binder"));
            return callback.getCancelSignal();

        } else {
            // In-process, the stub and cancel signal go to the store directly, with no binder
            // round trip.
            getInstance().storeManager.dispatchCallback(storeName, callback.createStub(), event, callback.getCancelSignal());
            return callback.getCancelSignal();
        }
    }

    /**
     * make RPC call of target store of daemon process
     *
     * @param storeName store want to invoke
     * @param event     event object send to store
     * @return response object from store
     */
    public static Object handleImmediate(Class<? extends FluxStore> storeName, Object event) {
        if (!DeviceInfo.isDaemon()) {
            Context context = DeviceInfo.getContext();
            Bundle arg = null;
            // A null event is sent as null extras rather than as an empty bundle.
            if (event != null) {
                arg = new Bundle();
                BundleUtils.putValue(arg, event);
            }
            Bundle receive = context.getContentResolver().call(authority, "storehandle_immediate_ipc", storeName.getName(), arg);
            return BundleUtils.getValue(receive);
        }
        // In the daemon, toState runs synchronously on the caller's thread, not on the handler
        // thread.
        Mapper store = getInstance().storeManager.getStoreInterface(storeName, Mapper.class);
        return store.toState(event);
    }

    /*************************************** IPC functions *******************************************************/

    public void dumpTo(PrintWriter writer) {
        // The loop iterates a copy, so stores added or removed meanwhile do not disturb it. Each
        // store's display string is written with no separator.
        Iterable<FluxStore> iter = storeManager.snapshotStores();
        for (FluxStore store : iter) {
            writer.write(ObjectUtils.toDisplayString(store));
        }
    }

    public static boolean isAvailable(Object request) {
        // This asks the LifeCycle store for a result. A null answer, including a timeout, means
        // false.
        return Flux.handleForResult(LifeCycle.class, request) != null;
    }

    public static <T extends Mapper> T getStoreInterface(Class<? extends FluxStore> storeClass, Class<T> mapper) {
        // This throws IllegalArgumentException when the store's interface is not assignable to the
        // mapper type.
        return Flux.getInstance().storeManager.getStoreInterface(storeClass, mapper);
    }

    static Uri getContentUri() {
        // Lazy initialisation without a lock: racing threads each parse the same string.
        if (contentUri == null) {
            contentUri = Uri.parse("content://com.gardatia.emm.android.store");
        }
        return contentUri;
    }

    public static ProcessLock createLock() {
        return new ProcessLock(DeviceInfo.getContext(), TAG);
    }
}
