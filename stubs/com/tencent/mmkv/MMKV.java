package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Tencent's MMKV key-value store, whose native library the JVM host cannot load. Each
 * id is one file under {@code <files dir>/mmkv}; every write goes to that file at once, so values
 * survive a restart of the app. An instance opened in MULTI_PROCESS_MODE reads the file again when
 * another process has changed it. Only the members the app calls are here.
 */
public class MMKV {

    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static String rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final File file;
    private final int mode;
    private final Properties values = new Properties();
    private final ReentrantLock lock = new ReentrantLock();
    private long loadedStamp = -1;
    private boolean lastWriteOk = true;

    private MMKV(File file, int mode) {
        this.file = file;
        this.mode = mode;
        load();
    }

    /**
     * Sets the folder of the stores; instances opened before are dropped, so the next open reads
     * what the files hold.
     */
    public static synchronized String initialize(Context context) {
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        rootDir = dir.getAbsolutePath();
        instances.clear();
        return rootDir;
    }

    public static synchronized MMKV mmkvWithID(String mmapID, int mode) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        MMKV kv = instances.get(mmapID);
        if (kv == null) {
            kv = new MMKV(new File(rootDir, mmapID), mode);
            instances.put(mmapID, kv);
        }
        return kv;
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    /** Writes are on disk as soon as encode returns; this reports whether the last one was. */
    public boolean commit() {
        return lastWriteOk;
    }

    public synchronized void clearAll() {
        values.clear();
        save();
    }

    public boolean encode(String key, String value) {
        return put(key, value);
    }

    public boolean encode(String key, boolean value) {
        return put(key, String.valueOf(value));
    }

    public boolean encode(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public boolean encode(String key, long value) {
        return put(key, String.valueOf(value));
    }

    public boolean decodeBool(String key) {
        return decodeBool(key, false);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v);
    }

    public int decodeInt(String key) {
        return decodeInt(key, 0);
    }

    public int decodeInt(String key, int defaultValue) {
        try {
            String v = get(key);
            return v == null ? defaultValue : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long decodeLong(String key) {
        try {
            String v = get(key);
            return v == null ? 0L : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String decodeString(String key) {
        return decodeString(key, null);
    }

    public String decodeString(String key, String defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : v;
    }

    private synchronized String get(String key) {
        if (mode == MULTI_PROCESS_MODE && stamp() != loadedStamp) {
            load();
        }
        return values.getProperty(key);
    }

    /** A null value removes the key, as MMKV does. */
    private synchronized boolean put(String key, String value) {
        if (mode == MULTI_PROCESS_MODE && stamp() != loadedStamp) {
            load();
        }
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
        return save();
    }

    private long stamp() {
        return file.exists() ? file.lastModified() * 31 + file.length() : -1;
    }

    private void load() {
        values.clear();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                values.clear();
            }
        }
        loadedStamp = stamp();
    }

    /** Written to a side file first and renamed, so a reader never sees half a file. */
    private boolean save() {
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            values.store(out, null);
            lastWriteOk = true;
        } catch (IOException e) {
            lastWriteOk = false;
        }
        lastWriteOk = lastWriteOk && tmp.renameTo(file);
        loadedStamp = stamp();
        return lastWriteOk;
    }
}
