/*
 * Blocks the calling thread until the given object is released. It absorbs any interrupt that
 * arrives during the wait and sets it again on the thread afterward.
 */
package com.dalbenex.eltatec.utils;

import androidx.heifwriter.HeifWriter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class CloseUtils {
    // Closes the writer, or shuts down an executor service and waits for it to terminate
    public static void closeAndAwaitTermination(HeifWriter heifWriter) throws Exception {
        if (heifWriter instanceof AutoCloseable) {
            heifWriter.close();
            return;
        }
        // Anything that is neither AutoCloseable nor an ExecutorService is rejected with an
        // IllegalArgumentException.
        if (!((Object) heifWriter instanceof ExecutorService)) {
            throw new IllegalArgumentException();
        }
        ExecutorService executorService = (ExecutorService) (Object) heifWriter;
        // The common pool is skipped because shutting it down has no effect, so waiting on it
        // would not end. A service that has already terminated needs no work.
        if (executorService == ForkJoinPool.commonPool() || executorService.isTerminated()) {
            return;
        }
        executorService.shutdown();
        boolean terminated = false;
        boolean interrupted = false;
        while (!terminated) {
            try {
                // Waits up to a day per round and keeps looping until awaitTermination returns
                // true.
                terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
            } catch (InterruptedException unused) {
                // Only the first interrupt cancels running tasks through shutdownNow. Later
                // interrupts just go back to waiting.
                if (!interrupted) {
                    executorService.shutdownNow();
                    interrupted = true;
                }
            }
        }
        // Sets the interrupt status again so that callers still see the interrupt that was
        // absorbed.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
