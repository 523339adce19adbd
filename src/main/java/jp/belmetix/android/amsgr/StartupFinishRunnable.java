/*
 * Runnable that StartupTask posts to the activity's handler; it calls Main.onStartupFinished with
 * the task's activity.
 */
package jp.belmetix.android.amsgr;

final class StartupFinishRunnable implements Runnable {
  final StartupTask task;

  StartupFinishRunnable(final StartupTask task) {
    this.task = task;
  }

  @Override
  public final void run() {
    Main.onStartupFinished(task.activity);
  }
}
