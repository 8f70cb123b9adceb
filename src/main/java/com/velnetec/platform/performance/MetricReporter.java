package com.velnetec.platform.performance;

/**
 * Sink for metrics and files produced by the monitors; called from their own threads, so
 * implementations must tolerate calls off the main thread.
 */
public interface MetricReporter {
    /**
     * @param key 记录统计项名字
     * @param val 记录统计项long类型值
     */
    void recordLong(String key, long val);


    /**
     * @param key 记录统计项名字
     * @param val 记录统计项double类型值
     */
    void recordDouble(String key, double val);


    /**
     * @param key 记录统计项名字
     * @param min 记录统计项long类型范围最小值
     * @param max 记录统计项long类型范围最大值
     */
    void recordLongRange(String key, long min, long max);

    /**
     * @param key 记录统计项名字
     * @param val 记录统计项String类型值
     */
    void recordString(String key, String val);


    /**
     * @param key 计数统计项名字
     * @param val 计数统计项long类型值
     */
    void recordCount(String key, long val);

    /**
     * @param key 打标项名字
     * @param val 打标项keyvalue内容
     */
    void recordTag(String key, String val);


    /**
     * 用于记录某一个操作的时间
     *
     * @param msCost 耗时 单位ms
     */
    void recordTime(String name, long msCost);

    /**
     * @param key     文件全路径
     * @param content 文件内容
     */
    void reportFile(String key, String content);
}
