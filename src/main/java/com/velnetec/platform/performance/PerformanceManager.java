/*
 * Builds, from one configuration, a facade that starts and stops independent monitors: ANR, block
 * notification, power, crash, resource sampling and an OkHttp network interceptor. A Builder
 * collects directories, limits, intervals, a launch intent and a MetricReporter, and build()
 * copies them into the manager. toBuilder() copies them back so a variant can be made. Each start
 * method creates its component only when its field is null and then starts it, and each stop
 * method stops it and clears the field, so a second start is ignored and start/stop pairs can
 * repeat. The ANR, power, crash, resource and network components share the one reporter.
 */
package com.velnetec.platform.performance;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.fragment.TimingInterceptor;
import com.velnetec.platform.performance.internal.AnrMonitor;
import com.velnetec.platform.performance.internal.LogPerformanceListener;
import com.velnetec.platform.performance.internal.NetworkRecordWriter;
import com.velnetec.platform.performance.internal.PerformanceReporter;
import com.velnetec.platform.performance.internal.ProcessTracker;
import com.velnetec.platform.performance.internal.Watchdog;
import com.velnetec.platform.performance.internal.crash.CrashMonitor;

import java.io.File;
import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;

public class PerformanceManager {
    public static final String LOG_TAG = "Performance";

    /**
     * Holds an application context: the public Builder constructor converts any other Context, so
     * no Activity context is passed on to the monitors.
     */
    private Context appContext;
    private Executor executor;
    private Looper looper;

    private File anrDir;
    private long anrTimeoutMs;
    private AnrMonitor anrMonitor;

    private File resourceDir;
    private long resourceIntervalMs;
    private Watchdog resourceSampler;

    private Intent launchIntent;
    private int requestCode;
    private PerformanceReporter blockMonitor;

    private File crashDir;
    private CrashMonitor crashMonitor;

    private long cpuTimeLimit;
    private long memoryLimit;
    private long netLimit;
    private double usageRatio;
    private long sampleIntervalMs;
    private File powerDir;
    private ProcessTracker powerMonitor;


    private TimingInterceptor networkInterceptor;

    private PerformanceManager(Builder builder) {
        appContext = builder.appContext;
        executor = builder.executor;
        anrDir = builder.anrDir;
        launchIntent = builder.launchIntent;
        looper = builder.looper;
        requestCode = builder.requestCode;
        resourceDir = builder.resourceDir;
        resourceIntervalMs = builder.resourceIntervalMs;
        anrTimeoutMs = builder.anrTimeoutMs;
        powerDir = builder.powerDir;
        crashDir = builder.crashDir;
        sampleIntervalMs = builder.sampleIntervalMs;
        cpuTimeLimit = builder.cpuTimeLimit;
        memoryLimit = builder.memoryLimit;
        netLimit = builder.netLimit;
        usageRatio = builder.usageRatio;
        // A null reporter is replaced by a LogPerformanceListener, so each component below
        // receives a non-null reporter and toBuilder() never copies a null one.
        reporter = builder.reporter == null ? new LogPerformanceListener() : builder.reporter;
    }

    /**
     * Returns a Builder preloaded with every configured value of this manager, including the
     * resolved reporter; running components are not carried over to a manager built from it.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    private final MetricReporter reporter;

    public void startAnrMonitor() {
        if (anrMonitor == null) {
            // A zero or negative anrTimeoutMs and a null anrDir are accepted here; AnrMonitor
            // substitutes the ten-second default and an anr folder under the external files
            // directory.
            anrMonitor = new AnrMonitor(appContext, anrDir, anrTimeoutMs, reporter);
            anrMonitor.start();
        }
    }

    public void stopAnrMonitor() {
        if (anrMonitor != null) {
            anrMonitor.stop();
            anrMonitor = null;
        }
    }

    public void startBlockMonitor() {
        if (blockMonitor == null) {
            // Uses the application icon and hands over the resource, ANR and crash directories
            // along with the executor; the launch intent is applied before register() is called.
            blockMonitor = new PerformanceReporter(appContext, appContext.getApplicationInfo().icon, resourceDir, anrDir, crashDir, executor);
            blockMonitor.setContentIntent(launchIntent);
            blockMonitor.register();
        }
    }

    public void stopBlockMonitor() {
        if (blockMonitor != null) {
            blockMonitor.unregister();
            blockMonitor = null;
        }
    }

    /**
     * Limits and sample interval are whatever the Builder set; if setPowerLimits was never called
     * they remain 0, because no other default is applied here.
     */
    public void startPowerMonitor() {
        if (powerMonitor != null) {
            return;
        }
        powerMonitor = new ProcessTracker(appContext, powerDir, cpuTimeLimit, netLimit, memoryLimit, usageRatio, sampleIntervalMs, reporter);
        powerMonitor.start();
    }

    public void stopPowerMonitor() {
        if (powerMonitor != null) {
            powerMonitor.stop();
            powerMonitor = null;
        }
    }

    public void startCrashMonitor() {
        if (crashMonitor == null) {
            crashMonitor = new CrashMonitor(appContext, crashDir, reporter);
            crashMonitor.start();
        }
    }

    public void stopCrashMonitor() {
        if (crashMonitor != null) {
            crashMonitor.stop();
            crashMonitor = null;
        }
    }

    /**
     * Relies on setResourceMonitor having supplied the looper, interval and directory; otherwise
     * null and 0 are passed to Watchdog.
     */
    public void startResourceMonitor() {
        if (resourceSampler == null) {
            resourceSampler = new Watchdog(appContext, looper, resourceIntervalMs, resourceDir, reporter);
            resourceSampler.startWatchdog();
        }
    }

    public void stopResourceMonitor() {
        if (resourceSampler != null) {
            resourceSampler.shutdown();
            resourceSampler = null;
        }
    }

    /**
     * The null check covers the whole manager: after one install, a call with a different
     * OkHttpClient.Builder adds nothing until removeInterceptor runs.
     */
    public void installInterceptor(OkHttpClient.Builder builder) {
        if (networkInterceptor != null) {
            return;
        }
        networkInterceptor = NetworkRecordWriter.build(appContext, reporter, executor);
        builder.addInterceptor(networkInterceptor);
    }

    public void removeInterceptor(OkHttpClient.Builder builder) {
        if (networkInterceptor != null) {
            // Removes the stored instance from the builder's interceptor list; the field is
            // cleared even if this builder never received it.
            builder.interceptors().remove(networkInterceptor);
            networkInterceptor = null;
        }
    }

    /**
     * Mutable configuration whose setters return this for chaining; fields that are not set stay
     * at Java defaults (null, 0, 0.0) when build() runs.
     */
    public static class Builder {
        private Context appContext;
        private Executor executor;
        private Looper looper;
        private File anrDir;
        private long anrTimeoutMs;
        private File resourceDir;
        private File powerDir;
        private File crashDir;
        private long resourceIntervalMs;
        private Intent launchIntent;
        private int requestCode;
        private long cpuTimeLimit;
        private long memoryLimit;
        private long netLimit;
        private double usageRatio;
        private long sampleIntervalMs;
        private MetricReporter reporter;

        /**
         * Package-private copy constructor used by toBuilder(); it skips the context normalisation
         * because the source manager already holds an application context.
         */
        Builder(PerformanceManager manager) {
            appContext = manager.appContext;
            executor = manager.executor;
            anrDir = manager.anrDir;
            launchIntent = manager.launchIntent;
            looper = manager.looper;
            requestCode = manager.requestCode;
            resourceDir = manager.resourceDir;
            resourceIntervalMs = manager.resourceIntervalMs;
            anrTimeoutMs = manager.anrTimeoutMs;
            powerDir = manager.powerDir;
            crashDir = manager.crashDir;
            cpuTimeLimit = manager.cpuTimeLimit;
            memoryLimit = manager.memoryLimit;
            netLimit = manager.netLimit;
            usageRatio = manager.usageRatio;
            sampleIntervalMs = manager.sampleIntervalMs;
            reporter = manager.reporter;
        }

        public Builder(Context context, Executor executor) {
            // An Application is already the application context; any other Context, such as an
            // Activity, is replaced by its getApplicationContext().
            if (context instanceof Application) {
                this.appContext = context;
            } else {
                this.appContext = context.getApplicationContext();
            }

            this.executor = executor;
        }

        public Builder setResourceMonitor(Looper looper, File statePath, long interval) {
            this.looper = looper;
            this.resourceDir = statePath;
            this.resourceIntervalMs = interval;

            return this;
        }

        public Builder setAnrConfig(File dropBox, long timeout) {
            this.anrDir = dropBox;
            this.anrTimeoutMs = timeout;

            return this;
        }

        /**
         * A null intent falls back to the package's launch intent from PackageManager; requestCode
         * is stored as given either way.
         */
        public Builder setLaunchIntent(int requestCode, final Intent launchIntent) {
            this.requestCode = requestCode;
            if (launchIntent != null) {
                this.launchIntent = launchIntent;
            } else {
                this.launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
            }

            return this;
        }

        public Builder setCrashDir(File crashDir) {
            this.crashDir = crashDir;
            return this;
        }

        public Builder setPowerLimits(final File powerDir, long cpuTime, long memory, long net, double usage) {
            // Delegates with the thirty-minute DEFAULT_POWER_PERIOD_MS as the sample interval.
            return setPowerLimitsAndPeriod(powerDir, cpuTime, memory, net, usage, PerformanceDefaults.DEFAULT_POWER_PERIOD_MS);
        }

        public Builder setPowerLimitsAndPeriod(final File powerDir, long cpuTime, long memory, long net, double usage, long timeInMs) {
            this.powerDir = powerDir;

            // Any non-positive limit is widened to the type's maximum; for example, memory 0
            // becomes Long.MAX_VALUE and usage -1 becomes Double.MAX_VALUE. timeInMs is stored
            // unchanged, even when it is zero.
            this.cpuTimeLimit = cpuTime <= 0 ? Long.MAX_VALUE : cpuTime;
            this.memoryLimit = memory <= 0 ? Long.MAX_VALUE : memory;
            this.netLimit = net <= 0 ? Long.MAX_VALUE : net;
            this.usageRatio = usage <= 0 ? Double.MAX_VALUE : usage;
            this.sampleIntervalMs = timeInMs;
            return this;
        }

        /**
         * Null is allowed here; the manager constructor then falls back to LogPerformanceListener.
         */
        public Builder setReporter(MetricReporter listener) {
            this.reporter = listener;
            return this;
        }

        public PerformanceManager build() {
            return new PerformanceManager(this);
        }
    }
}
