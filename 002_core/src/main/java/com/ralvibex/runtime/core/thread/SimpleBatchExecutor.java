/*
 * Buffers items in a queue the caller supplies, and on the calling thread hands them to the
 * wrapped executor in lists of at most batchCapacity. No timer runs, so items stay queued until
 * execute brings the queue up to batchCapacity or flush is called.
 */
package com.ralvibex.runtime.core.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单的批处理执行器 需要手动flush
 * 
 * 
 */
public class SimpleBatchExecutor<T> implements BatchExecutor<T> {

    private final Logger logger = LoggerFactory.getLogger(SimpleBatchExecutor.class);

    private AtomicLong totalExecuted = new AtomicLong();

    private int batchCapacity;

    private BlockingQueue<T> queue;

    private BatchExecutor<T> batchExecutor;

    /**
     * 构造器
     * 
     * @param batchExecutor
     *            实际的批处理执行器
     * @param queue
     *            批处理队列
     * @param batchCapacity
     *            批处理容量
     */
    public SimpleBatchExecutor(BatchExecutor<T> batchExecutor, BlockingQueue<T> queue, int batchCapacity) {
        if (batchExecutor == null)
            throw new NullPointerException("batchExecutor is null");
        if (queue == null)
            throw new NullPointerException("queue is null");
        this.batchExecutor = batchExecutor;
        this.queue = queue;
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

    /**
     * 刷新批量执行
     */
    public void flush() {
        // Drains everything queued. For example, capacity 100 and 250 items give calls of 100, 100
        // and 50, and items that other threads add during the drain are picked up by the same
        // loop.
        List<T> list = new ArrayList<T>();
        T t = null;
        while ((t = queue.poll()) != null) {
            list.add(t);
            if (list.size() >= batchCapacity) {
                doExecute(list);
                list.clear();
            }
        }
        if (list.size() > 0) {
            doExecute(list);
        }
    }

    public void execute(T t) {
        queue.add(t);
        // The threshold compares the whole queue size, and flush runs synchronously within this
        // call.
        if (queue.size() >= batchCapacity) {
            flush();
        }
    }

    @Override
    public void execute(List<T> t) {
        queue.addAll(t);
        if (queue.size() >= batchCapacity) {
            flush();
        }
    }

    private void doExecute(List<T> list) {
        try {
            batchExecutor.execute(list);
        } catch (Exception e) {
            logger.info(e.getMessage(), e);
        } finally {
            // Counting in finally adds items to the total even when their batch threw; the
            // exception itself is only logged.
            totalExecuted.addAndGet(list.size());
        }
    }

}
