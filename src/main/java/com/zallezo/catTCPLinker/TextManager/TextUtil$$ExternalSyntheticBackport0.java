/*
 * Releases a resource according to its runtime type: an AutoCloseable is closed, an
 * ExecutorService is shut down and awaited, a TypedArray is recycled, and any other object raises
 * IllegalArgumentException. Any Throwable from these steps reaches the caller unchanged, because
 * sneakyThrow rethrows it without wrapping or declaring it.
 */
package com.zallezo.catTCPLinker.TextManager;

import android.content.res.TypedArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class TextUtil$$ExternalSyntheticBackport0 {
  public static void closeResource(Object object) {
    try {
      if (object instanceof AutoCloseable) {
        ((AutoCloseable) object).close();
      }
      else if (object instanceof ExecutorService) {
        shutdownExecutor((ExecutorService)object);
      }
      else if (object instanceof TypedArray) {
        ((TypedArray)object).recycle();
      }
      else {
        rejectUnknown(object);
      }
    } catch (Throwable thrown) {
      // sneakyThrow never returns; its RuntimeException return type only lets the call be written
      // after throw so the method compiles.
      throw sneakyThrow(thrown);
    }
  }
  public static void shutdownExecutor(ExecutorService executor) {
    // The shared common pool is skipped because shutdown does not stop it.
    if(executor != ForkJoinPool.commonPool()) {
      boolean terminated = executor.isTerminated();
      if (!terminated) {
        executor.shutdown();
        boolean interrupted = false;
        while (!terminated) {
          try {
            // Waits in one-day slices until the executor ends; the first interrupt escalates to
            // shutdownNow once, and later interrupts just keep waiting.
            terminated = executor.awaitTermination(1L, TimeUnit.DAYS);
          } catch (InterruptedException e) {
            if (!interrupted) {
              executor.shutdownNow();
              interrupted = true;
            }
          }
        }
        // Restores the interrupt flag that the caught InterruptedException cleared, so callers
        // still see it.
        if (interrupted) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }
  public static void rejectUnknown(Object object) {
    throw new IllegalArgumentException();
  }
  // 검사 예외를 선언 없이 그대로 다시 던짐
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
