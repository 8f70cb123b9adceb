package com.gardatia.emm.framework.flux;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.velnetec.platform.log.ZLog;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.fragment.DeviceInfo;
import app.fragment.ObjectUtils;

/**
 * Base store: the perform* methods time each lifecycle hook, check that super was called and pass
 * the hook on to child stores.
 */
public class FluxStore {
  public static final int MODE_SYNC = 0;
  public static final int MODE_FOR_RESULT = 1;

  private static final Set<Class<? extends FluxStore>> EMPTY_STORE_CLASSES = new HashSet<>();
  protected Context context;
  protected FluxManager dispatcher;
  StoreManager storeManager;
  boolean superCalled;
  protected volatile Handler handler;
  volatile int state = 0;
  StoreManager childStoreManager;
  protected FluxStore parentStore;
  Flux controller;
  private Handler.Callback handlerCallback;
  private Uri uri;
  private Bundle args;
  private Object lastState;

  public FluxStore(Flux controller) {
    this.controller = controller;
    dispatcher = controller.dispatcher;
    context = DeviceInfo.getContext();
  }

  private Bundle getArgs() {
    if (args == null) {
      args = new Bundle();
    }
    return args;
  }

  public void handle(Object arg) {
  }

  public Object handleForResult(Object state) {
    return null;
  }

  public void handleCallback(ReplyWrapper replyWrapper, Object arg) {
  }

  public void handleCallback2(ReplyWrapper replyWrapper, Object arg, int mode) {
    if (replyWrapper == null) {
      handle(arg);
    } else {
      // A reply with the FOR_RESULT bit set is answered right away with the return value of
      // handleForResult. Otherwise handleCallback owns the reply.
      if ((mode & FluxStore.MODE_FOR_RESULT) != 0) {
        Object result = handleForResult(arg);
        replyWrapper.reply(result);
      } else {
        handleCallback(replyWrapper, arg);
      }
    }
  }

  public void sendBackResult(ReplyWrapper reply, Object data) {
    reply.reply(data);
  }

  protected void onCreate() {
    // Both constructors bind the handler to the looper of the thread that calls onCreate.
    if (handlerCallback != null) {
      handler = new Handler(handlerCallback);
    } else {
      handler = new Handler();
    }
    superCalled = true;
  }

  /**
   * Has effect only before onCreate; later calls are logged and ignored.
   */
  public void setCallback(Handler.Callback callback) {
    if (handler != null) {
      ZLog.e("flux",
          "setCallback must be called before handler is  instantiated");
      return;
    }
    handlerCallback = callback;
  }

  protected void onPrepare(boolean firstTime) {
    onPrepareDefault();
  }

  protected void onPrepareDefault() {
    superCalled = true;
  }

  void performPrepare() {
    superCalled = false;
    long start = SystemClock.elapsedRealtime();
    // The first prepare is one made while the lifecycle state is still 0.
    boolean firstTime = controller.lifeCycle.state2 == 0;
    onPrepare(firstTime);
    long elapse = SystemClock.elapsedRealtime() - start;
    // A hook that takes longer than the timeout is only logged; it is not interrupted.
    if (elapse > Flux.TIMEOUT_MS) {
      ZLog.d("flux", "onPrepared anr:" + elapse + "\t" + getClass()
          .getSimpleName());
    }
    // An override that skips super leaves superCalled false and throws here.
    if (!superCalled) {
      throw new IllegalStateException("super onPrepared not called");
    }
    if (childStoreManager != null) {
      childStoreManager.prepare();
    }
  }

  void performCreate() {
    superCalled = false;
    long start = SystemClock.elapsedRealtime();
    onCreate();
    long elapse = SystemClock.elapsedRealtime() - start;
    if (elapse > Flux.TIMEOUT_MS) {
      ZLog.d("flux", "onCreate anr:" + elapse + "\t" + getClass().getSimpleName());
    }
    if (!superCalled) {
      throw new IllegalStateException("super onCreate not called");
    }
    if (childStoreManager != null) {
      childStoreManager.create();
    }
  }

  protected void onUnPrepare() {
    superCalled = true;
  }

  void performUnPrepare() {
    superCalled = false;
    long start = SystemClock.elapsedRealtime();
    onUnPrepare();
    long elapse = SystemClock.elapsedRealtime() - start;
    if (elapse > Flux.TIMEOUT_MS) {
      ZLog.d("flux", "onUnPrepared anr:" + elapse + "\t" + getClass()
          .getSimpleName());
    }
    if (!superCalled) {
      throw new IllegalStateException("super onUnPrepared not called");
    }
    if (childStoreManager != null) {
      childStoreManager.unprepare();
    }
  }

  protected void onClean() {
    superCalled = true;
  }

  void performClean() {
    // The child journal is cleared before this store's own clean, and children are not cleaned
    // from here.
    if (childStoreManager != null) {
      childStoreManager.clean(null);
    }
    superCalled = false;
    long start = SystemClock.elapsedRealtime();
    onClean();
    long elapse = SystemClock.elapsedRealtime() - start;
    if (elapse > Flux.TIMEOUT_MS) {
      ZLog.d("flux", "onClean anr:" + elapse + "\t" + getClass()
          .getSimpleName());
    }
    if (!superCalled) {
      throw new IllegalStateException("super onClean not called:" + getClass().getSimpleName());
    }
  }

  protected void onDestroy() {
    superCalled = true;
    dispatcher.dispatchToAll(this);
  }

  void performDestroy() {
    // Children are destroyed before their parent, the reverse of create and prepare.
    if (childStoreManager != null) {
      childStoreManager.destroy();
    }
    superCalled = false;
    long start = SystemClock.elapsedRealtime();
    onDestroy();
    long elapse = SystemClock.elapsedRealtime() - start;
    if (elapse > Flux.TIMEOUT_MS) {
      ZLog.d("flux", "onDestroy anr:" + elapse + "\t" + getClass()
          .getSimpleName());
    }
    if (!superCalled) {
      throw new IllegalStateException("super onDestroy not called" + String.valueOf(getClass()));
    }
  }

  public void update(Store action, Object arg) {
  }

  public Object getState(Object arg) {
    return null;
  }

  public Object getState() {
    return null;
  }

  public void notifyStateChanged() {
    Object state = getState();
    // Skips notifying when the state equals the last one sent, so repeated calls with no change
    // send nothing.
    if (ObjectUtils.equalsNullSafe(lastState, state)) {
      return;
    }
    lastState = state;
    notifyChanged(lastState);
  }

  public void notifyChanged() {
    notifyChanged(null);
  }

  public void notifyChanged(Object state) {
    if (uri == null) {
      uri = getUri();
    }
    // This one class is left out of the log.
    if (!"ActivityRecordStore".equals(getClass().getSimpleName())) {
      ZLog.c("flux",
          "notifyChanged:" + getClass().getSimpleName() + "\t" + ObjectUtils.toDisplayString(
              getState()));
    }
    // Once the store manager is destroyed, changes are logged but not sent.
    if (!isDestroyed()) {
      controller.getProxy().notifyObservers(uri, null, false, state);
    }
  }

  /**
   * Builds the URI from the content URI plus each ancestor's class name, root first, such as
   * content/Parent/Child.
   */
  private Uri buildUri(FluxStore store) {
    if (store.parentStore != null) {
      return Uri.withAppendedPath(buildUri(store.parentStore), store.getClass().getName());
    } else {
      return Uri.withAppendedPath(Flux.getContentUri(), store.getClass()
          .getName());
    }
  }

  Uri getUri() {
    return buildUri(this);
  }

  public <T extends Mapper> Mapper asInterface() {
    return new StoreProxy();
  }

  public String dump() {
    StringBuilder builder = new StringBuilder();
    builder.append(ObjectUtils.toDisplayString(getState()));
    if (childStoreManager != null) {
      builder.append("\n[\n");
      Iterator<FluxStore> iterator = childStoreManager.snapshotStores().iterator();
      while (iterator.hasNext()) {
        FluxStore child = iterator.next();
        builder.append(child.getClass().getSimpleName());
        builder.append(":\t");
        builder.append(child.dump());
        if (iterator.hasNext()) {
          builder.append("\n\n");
        }
      }
      builder.append("\n]");
    }
    return builder.toString();
  }

  protected Set<Class<? extends FluxStore>> getRequiredStores(Store action) {
    return EMPTY_STORE_CLASSES;
  }

  protected Set<Class<? extends FluxStore>> getOptionalStores(Store action) {
    return EMPTY_STORE_CLASSES;
  }

  public final StoreManager getChildStoreManager() {
    if (childStoreManager == null) {
      createChildStoreManager();
    }
    return childStoreManager;
  }

  void createChildStoreManager() {
    childStoreManager = new StoreManager(controller, this);
  }

  protected Object queryChild(Class<? extends FluxStore> clazz) {
    if (childStoreManager == null) {
      return null;
    }
    return childStoreManager.getState(clazz);
  }

  protected Object queryChildStore(Class<? extends FluxStore> clazz,
                                   Object arg) {
    if (childStoreManager == null) {
      return null;
    }
    return childStoreManager.getStateWithSpec(clazz, arg);
  }

  public Handler getHandler() {
    return handler;
  }

  public Flux getController() {
    return controller;
  }

  public void runOnFluxThread(Runnable runnable) {
    if (runnable == null) {
      throw new IllegalArgumentException();
    }
    // Runs at once on the store's looper; from any other thread the runnable is queued. Throws if
    // called before onCreate, because handler is still null.
    if (Looper.myLooper() == handler.getLooper()) {
      runnable.run();
    } else {
      handler.post(runnable);
    }
  }

  public void postOnFluxThread(Runnable runnable) {
    if (runnable == null) {
      throw new IllegalArgumentException();
    }
    handler.post(runnable);
  }

  public void postOnFluxThreadDelayed(Runnable runnable, long delayMillis) {
    if (runnable == null) {
      throw new IllegalArgumentException();
    }
    handler.postDelayed(runnable, delayMillis);
  }

  public final StoreManager getStoreManager() {
    return storeManager;
  }

  protected class StoreProxy implements Mapper {
    @Override
    public Class<? extends FluxStore> stateClass() {
      return FluxStore.this.getClass();
    }

    @Override
    public Object toState(Object arg) {
      throw new UnsupportedOperationException();
    }
  }

  public boolean isDestroyed() {
    return storeManager.isShutdown();
  }


  /**
   * Each store gets a subfolder named after its simple class name, so two stores with the same
   * simple name share one folder.
   */
  private File getDataDirectory(boolean autoCreate) {
    File parent = storeManager.getDataDir();
    File dir = new File(parent, getClass().getSimpleName());
    // A failed mkdirs is ignored, so the returned directory may not exist.
    if (!dir.isDirectory() && autoCreate) {
      dir.mkdirs();
    }
    return dir;
  }


  public File getDataDir() {
    return getDataDirectory(true);
  }

  private File getExternalDirectory(boolean autoCreate) {
    File parent = storeManager.getExternalDir();
    File dir = new File(parent, getClass().getSimpleName());
    if (!dir.isDirectory() && autoCreate) {
      dir.mkdirs();
    }
    return dir;
  }

  public File getExternalDataDir() {
    return getExternalDirectory(true);
  }
}
