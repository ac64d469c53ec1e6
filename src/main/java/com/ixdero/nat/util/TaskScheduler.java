package com.ixdero.nat.util;

import java.util.concurrent.Executor;

/**
 * Interface for {@link Executor} implementations that are capable of scheduling future tasks.
 */
public interface TaskScheduler extends Executor {

  /**
   * Schedules the task for delayed execution.
   *
   * @param task        the task to schedule
   * @param delayMillis the delay in milliseconds before execution starts
   */
  void scheduleTask(Runnable task, int delayMillis);

}
