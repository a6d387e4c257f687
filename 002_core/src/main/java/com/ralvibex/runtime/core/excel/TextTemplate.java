/*
 * Lets a text template take items through accept and be finished through close, as both
 * implementations do.
 */
package com.ralvibex.runtime.core.excel;

import com.ralvibex.runtime.Consumer;

import java.io.Closeable;

public interface TextTemplate extends Consumer<Object>, Closeable  {

}
