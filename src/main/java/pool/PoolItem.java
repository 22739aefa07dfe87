package pool;

/**
 * 持有两个对象引用的基类
 * Base class holding two object references
 */
public abstract class PoolItem {

    /**
     * 第一个对象引用
     * First held object
     */
    public Object first;

    /**
     * 第二个对象引用
     * Second held object
     */
    public Object second;
}
