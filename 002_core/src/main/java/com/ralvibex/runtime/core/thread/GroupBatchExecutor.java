/*
 * Splits each incoming list by the key that subclasses return from group, and passes each group to
 * the wrapped executor in lists of at most batchCapacity. Exceptions from the wrapped executor are
 * not caught here, so they propagate to the caller.
 */
package com.ralvibex.runtime.core.thread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 分组批处理执行器 根据不同的分组执行
 * 
 */
public abstract class GroupBatchExecutor<T> implements BatchExecutor<T> {

	private AtomicLong totalExecuted = new AtomicLong();

	private int batchCapacity;

	private BatchExecutor<T> batchExecutor;

	/**
	 * @param batchExecutor
	 *            实际的批处理执行器
	 * @param batchCapacity
	 *            批处理容量
	 */
	public GroupBatchExecutor(BatchExecutor<T> batchExecutor, int batchCapacity) {
		if (batchExecutor == null)
			throw new NullPointerException("batchExecutor is null");
		this.batchExecutor = batchExecutor;
		this.batchCapacity = batchCapacity;
	}

	/**
	 * 返回总执行数量
	 * 
	 * @return
	 */
	public long getTotalExecuted() {
		return totalExecuted.get();
	}

	@Override
	public void execute(List<T> t) {
		HashMap<String, List<T>> map = new HashMap<String, List<T>>();
		for (T i : t) {
			String group = group(i);
			List<T> list = map.get(group);
			if (list == null) {
				list = new ArrayList<T>();
				map.put(group, list);
			}
			list.add(i);
			// A full group is sent at once and its list cleared for reuse. For example, with
			// capacity 2 and keys A, B, A, A, the two A items go out on the third item, and the
			// last A and the B wait for the final pass.
			if (list.size() >= batchCapacity) {
				doExecute(list);
				totalExecuted.addAndGet(list.size());
				list.clear();
			}
		}

		for (List<T> list : map.values()) {
			if (list.size() > 0) {
				doExecute(list);
				totalExecuted.addAndGet(list.size());
			}
		}
	}

	/**
	 * 返回分组名
	 * 
	 * @param t
	 * @return
	 */
	protected abstract String group(T t);

	private void doExecute(List<T> list) {
		batchExecutor.execute(list);
	}

}
