/*
 * Tests three batch executors by giving each a Recorder that keeps a copy of every batch it
 * receives, then checking batch sizes, order, contents and getTotalExecuted. SimpleBatchExecutor
 * is checked straight after each call, AsyncBatchExecutor through sleeps, flush and shutdown, and
 * GroupBatchExecutor through a subclass that groups items by first character.
 */
package com.ralvibex.runtime.core.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class BatchExecutorTest {

    static class Recorder implements BatchExecutor<String> {
        final List<List<String>> batches = Collections.synchronizedList(new ArrayList<>());

        public void execute(List<String> batch) {
            // Each batch is copied so that later changes to the list passed in leave the recorded
            // batch as it was.
            batches.add(new ArrayList<>(batch));
        }
    }

    @Test
    void simpleExecutorRunsAtCapacityAndOnFlush() {
        Recorder recorder = new Recorder();
        // Capacity 2 traced: "a" waits, "b" fills the batch and runs [a, b], the list runs [c, d]
        // and then [e] on its own, and flush runs the lone "f".
        SimpleBatchExecutor<String> executor = new SimpleBatchExecutor<>(recorder, new LinkedBlockingQueue<>(), 2);
        executor.execute("a");
        assertEquals(0, recorder.batches.size());
        executor.execute("b");
        executor.execute(Arrays.asList("c", "d", "e"));
        executor.execute("f");
        executor.flush();
        assertEquals(Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("c", "d"), Arrays.asList("e")),
                recorder.batches.subList(0, 3));
        assertEquals(Arrays.asList("f"), recorder.batches.get(3));
        assertEquals(6, executor.getTotalExecuted());
    }

    @Test
    void simpleExecutorCountsFailedBatches() {
        SimpleBatchExecutor<String> executor = new SimpleBatchExecutor<>(batch -> {
            // Every batch fails, yet getTotalExecuted still counts both items, and neither execute
            // nor flush lets the exception out.
            throw new IllegalStateException("down");
        }, new LinkedBlockingQueue<>(), 5);
        executor.execute(Arrays.asList("a", "b"));
        executor.flush();
        assertEquals(2, executor.getTotalExecuted());
    }

    @Test
    void asyncExecutorRunsOnPoolTimerAndFlush() throws Exception {
        Recorder recorder = new Recorder();
        AsyncBatchExecutor<String> executor = new AsyncBatchExecutor<>(recorder, 60, 2, 1);
        executor.execute("a");
        // With no flush, the lone "a" is expected to run by itself within the 1.5 s sleep.
        Thread.sleep(1500);
        assertEquals(Arrays.asList(Arrays.asList("a")), recorder.batches);

        executor.execute(Arrays.asList("b", "c", "d"));
        executor.execute("e");
        executor.flush();
        Thread.sleep(200);
        executor.execute("f");
        // shutdown is expected to run "f" before it returns, since the assertions right after
        // count all six items.
        executor.shutdown(5);
        List<String> all = new ArrayList<>();
        for (List<String> batch : recorder.batches) {
            assertTrue(batch.size() <= 2);
            all.addAll(batch);
        }
        assertEquals(Arrays.asList("a", "b", "c", "d", "e", "f"), all);
        assertEquals(6, executor.getTotalExecuted());
    }

    @Test
    void groupExecutorNeverMixesGroups() {
        Recorder recorder = new Recorder();
        // Capacity 2, grouped by first character: a1, a2, a3 give [a1, a2] and [a3], b1, b2 give
        // [b1, b2], and c1 gives [c1], so four batches with [a1, a2] first.
        GroupBatchExecutor<String> executor = new GroupBatchExecutor<String>(recorder, 2) {
            protected String group(String item) {
                return item.substring(0, 1);
            }
        };
        executor.execute(Arrays.asList("a1", "b1", "a2", "a3", "b2", "c1"));
        for (List<String> batch : recorder.batches) {
            assertTrue(batch.size() <= 2);
            assertTrue(batch.stream().allMatch(item -> item.charAt(0) == batch.get(0).charAt(0)), batch.toString());
        }
        assertEquals(Arrays.asList("a1", "a2"), recorder.batches.get(0));
        assertEquals(4, recorder.batches.size());
        assertEquals(6, executor.getTotalExecuted());
    }
}
