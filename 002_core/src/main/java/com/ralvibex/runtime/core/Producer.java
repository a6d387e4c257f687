package com.ralvibex.runtime.core;

/**
 * 产生器接口，主要在做对象初始已经对象值的获取
 */
public interface Producer<T> {

    /**
     * 产生T类型的对象
     * @return T 类型的对象
     */
    T produce();
}
