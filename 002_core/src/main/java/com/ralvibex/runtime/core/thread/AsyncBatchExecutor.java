/*
 * Collects items in a bounded in-memory queue and hands them to the wrapped BatchExecutor in lists
 * of at most batchCapacity, using a scheduled thread pool. The Worker drains the queue at three
 * points: on a timer every period seconds after a one-second delay, when execute brings the queue
 * up to batchCapacity, and on flush. Worker runs may overlap on pool threads, and each one polls
 * the same shared queue. Calling shutdown stops the timer and drains what remains on the calling
 * thread.
 */
package com.ralvibex.runtime.core.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步批处理执行器
 * 
 */
public class AsyncBatchExecutor<T> implements BatchExecutor<T> {
	
	private final Logger logger = LoggerFactory.getLogger(AsyncBatchExecutor.class);
    
    /**
     * Counts items passed to the wrapped executor, including items in batches whose call threw,
     * because doExecute catches and logs the failure.
     */
    private AtomicLong totalExecuted = new AtomicLong();
	
	private int batchCapacity;
	
	private LinkedBlockingQueue<T> queue;
	
	private ScheduledExecutorService executorService;
	
	private BatchExecutor<T> batchExecutor;
	
	private Worker worker;
	
	/**
	 * @param batchExecutor 实际的批处理执行器
	 * @param period 批处理执行间隔(秒)
	 * @param batchCapacity 批处理容量
	 * @param corePoolSize 线程池大小
	 */
	public AsyncBatchExecutor(BatchExecutor<T> batchExecutor, long period, int batchCapacity, int corePoolSize) {
		if(batchExecutor == null) throw new NullPointerException("batchExecutor is null");
		this.batchExecutor = batchExecutor;
		this.batchCapacity = batchCapacity;
		worker = new Worker();
		// Holds up to 1,000,000 items; LinkedBlockingQueue.add throws IllegalStateException once
		// the queue is full.
		queue = new LinkedBlockingQueue<T>(10000 * 100);
		executorService = Executors.newScheduledThreadPool(corePoolSize);
		executorService.scheduleAtFixedRate(worker, 1, period, TimeUnit.SECONDS);
	}
	
	/**
	 * 返回总执行数量
	 * @return
	 */
	public long getTotalExecuted(){
	    return totalExecuted.get();
	}
	
	/**
	 * 安全关闭执行器
	 * @param await 等待时间(秒)
	 * @throws InterruptedException
	 */
	public void shutdown(long await) throws InterruptedException{
		executorService.shutdown();
		executorService.awaitTermination(await, TimeUnit.SECONDS);
		// The timed run is cancelled by shutdown, so a last run here drains what is still queued.
		worker.run();
	}
	
	/**
	 * 刷新批量执行
	 */
	public void flush(){
		executorService.execute(worker);
	}
	
	public void execute(T t){
		queue.add(t);
		// Reaching the threshold only submits a Worker run, so the batch is handed over later on a
		// pool thread, not inside this call.
		if(queue.size() >= batchCapacity){
			executorService.execute(worker);
		}
	}
	
	@Override
	public void execute(List<T> t){
		queue.addAll(t);
		if(queue.size() >= batchCapacity){
			executorService.execute(worker);
		}
	}
	
	private void doExecute(List<T> list){
		try{
			batchExecutor.execute(list);
		}catch (Exception e){
			logger.info(e.getMessage() ,e);
		}
	}
	
	class Worker implements Runnable{

		@Override
		public void run() {
			List<T> list = new ArrayList<T>();
			T t = null;
			while((t = queue.poll()) != null){
				list.add(t);
				if(list.size() >= batchCapacity){
					doExecute(list);
					totalExecuted.addAndGet(list.size()) ;
					list = new ArrayList<T>();
				}
			}
			if(list.size() > 0){
				doExecute(list);
				totalExecuted.addAndGet(list.size()) ;
			}
		}

	}

}
