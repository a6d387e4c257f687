/*
 * Callback interface that receives one value of type T and returns nothing.
 */
package com.ralvibex.runtime;

public interface Consumer<T> {
    void accept(T t);
}
