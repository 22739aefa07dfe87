package pool;

/**
 * 通用对象池接口
 * Generic object pool
 */
public interface ObjectPool {

    // 释放一个对象回对象池
    // Release an object back to object pool
    boolean release(Object object);

    // 从对象池中获取一个对象
    // Acquire object from pool
    Object acquire();
}
