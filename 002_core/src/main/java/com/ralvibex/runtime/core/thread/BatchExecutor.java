/*
 * Contract for processing a list of items as one batch.
 */
package com.ralvibex.runtime.core.thread;

import java.util.List;

/**
 * 批处理执行器
 * 
 * 
 */
public interface BatchExecutor<T> {

	public void execute(List<T> t);

}
