package com.gardatia.emm.framework.flux;

/**
 * 映射接口。将一类型的数据映射成另一类
 */

public interface Mapper {
    /**
     * 映射状态对应的类
     */
    Class<? extends FluxStore> stateClass();

    /**
     * 将当前状态(state)映射成目标对象
     */
    Object toState(Object state);
}
