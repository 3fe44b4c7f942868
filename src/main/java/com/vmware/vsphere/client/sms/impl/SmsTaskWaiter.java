/*
 * Polls an SMS task's info every 500 ms until its state is success or error, then returns that
 * final info. One method waits without limit; the other stops at an absolute deadline. Each poll
 * sends queryInfo through a new BlockingFuture and blocks on it, so a failed query reaches the
 * caller as ExecutionException. The waiter holds only the task and keeps nothing between calls.
 */
package com.vmware.vsphere.client.sms.impl;

import com.vmware.vim.binding.sms.Task;
import com.vmware.vim.binding.sms.TaskInfo;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Polls an SMS task until it ends in success or error.
 */
public class SmsTaskWaiter {

   /**
    * Gap between polls; the bounded wait cuts its last sleep short so that it ends at the
    * deadline.
    */
   private static final long POLL_INTERVAL_IN_MS = 500L;

   private final Task _task;

   public SmsTaskWaiter(Task task) {
      _task = task;
   }

   /**
    * Waits with no limit.
    */
   public TaskInfo waitTaskToComplete() throws ExecutionException, InterruptedException {
      TaskInfo taskInfo = queryInfo();
      // A task that has already ended at the first query returns without any sleep.
      while (!isCompleted(taskInfo)) {
         Thread.sleep(POLL_INTERVAL_IN_MS);
         taskInfo = queryInfo();
      }
      return taskInfo;
   }

   /**
    * Waits at most timeoutInMs, then throws TimeoutException.
    */
   public TaskInfo waitTaskToComplete(long timeoutInMs)
         throws ExecutionException, InterruptedException, TimeoutException {
      // The deadline is wall-clock time, so the time spent in each query counts too. With
      // timeoutInMs 300: query at about 0, sleep 300, query again, then remaining is about 0 or
      // below and the method throws.
      long deadline = System.currentTimeMillis() + timeoutInMs;
      TaskInfo taskInfo = queryInfo();
      while (!isCompleted(taskInfo)) {
         long remaining = deadline - System.currentTimeMillis();
         // Checked only after a non-final state, so a task that ends at the last poll returns
         // normally even past the deadline.
         if (remaining <= 0) {
            throw new TimeoutException(
                  String.format("The SMS task did not complete in %d ms", timeoutInMs));
         }
         // With 120 ms left it sleeps 120 ms, not 500.
         Thread.sleep(Math.min(POLL_INTERVAL_IN_MS, remaining));
         taskInfo = queryInfo();
      }
      return taskInfo;
   }

   private TaskInfo queryInfo() throws ExecutionException, InterruptedException {
      BlockingFuture<TaskInfo> future = new BlockingFuture<TaskInfo>();
      _task.queryInfo(future);
      return future.get();
   }

   private static boolean isCompleted(TaskInfo taskInfo) {
      // Compares the state string with the enum names, so running or any other state keeps the
      // loop polling; a null state also counts as not completed, because equals is called on the
      // constant.
      return TaskInfo.State.success.name().equals(taskInfo.state)
            || TaskInfo.State.error.name().equals(taskInfo.state);
   }
}
