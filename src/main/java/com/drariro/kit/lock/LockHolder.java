package com.drariro.kit.lock;

/**
 * 描述锁持有者的接口
 */
public interface LockHolder {
    /**
     * 区分持有者的标志
     *
     * @return identify
     */
    String identify();

    /**
     * A holder counts as "none" only when both its tag and its identifier are empty strings. A
     * null in either one does not count.
     */
    default boolean isNoneHolder() {
        return "".equals(tag()) && "".equals(identify());
    }

    /**
     * 持有者的实例标签
     *
     * @return tag
     */
    String tag();
}
