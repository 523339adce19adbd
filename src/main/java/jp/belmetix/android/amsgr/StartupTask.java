/*
 * Background startup sequence for Main: it loads preferences, prepares the data directory, opens
 * the log database, loads keys, reads network info and checks that the ports are free. Each stage
 * publishes a label and then a result, which onProgressUpdate appends to the status view, and
 * failures add text to the activity's errorMessage. Only network and port failures also mark
 * startup as failed. When the task has not been cancelled, it posts StartupFinishRunnable to the
 * activity's handler afterwards.
 */
package jp.belmetix.android.amsgr;

import android.os.AsyncTask;

import jp.belmetix.android.amsgr.config.AppSettings;

final class StartupTask extends AsyncTask<Object, String, Object> {
  final Main activity;
  /**
   * Volatile because cancel() runs on another thread. It is checked only between stages, so a
   * stage that has started always completes.
   */
  private volatile boolean running = true;

  StartupTask(final Main activity) {
    this.activity = activity;
  }

  /**
   * Only clears the flag; the AsyncTask itself is not cancelled, so onPostExecute still runs but
   * skips the finish callback.
   */
  public final void cancel() {
    this.running = false;
  }

  @Override
  protected final Object doInBackground(Object... params) {
    boolean completed = false;
    // Each publishProgress string is appended in order, so a label followed by "OK\n" forms one
    // status line.
    publishProgress(activity.getString(R.string.startup_init_msg).concat("\n"));

    // 設定読み込み
    if (running) {
      publishProgress(activity.getString(R.string.startup_init_setting_msg).concat(" \uff65\uff65\uff65 "));
      AppSettings.loadPreferences();
      publishProgress("Done\n");
    }

    // ファイルディレクトリ準備
    if (running) {
      publishProgress(activity.getString(R.string.startup_init_storage_msg).concat(" \uff65\uff65\uff65 "));
      // A failure here is recorded in errorMessage but startup continues.
      if (AppSettings.prepareDataDirectory()) {
        publishProgress("OK\n");
      } else {
        publishProgress("NG\n");
        activity.errorMessage.append(activity.getString(R.string.startup_failed_log_msg)
            + "\n" + activity.getString(R.string.startup_failed_attach_msg)
            + "\n");
      }
    }

    // ログDB準備
    if (running) {
      publishProgress(activity.getString(R.string.startup_init_log_msg).concat(" \uff65\uff65\uff65 "));
      completed = false;
      boolean skip = false;
      // The directory is checked again; if it is unavailable, the database is reported as "skip"
      // rather than as an error.
      if (AppSettings.prepareDataDirectory()) {
        completed = LogDatabase.open(activity.appContext);
      } else {
        skip = true;
      }
      if (completed || skip) {
        if (skip) {
          publishProgress("skip\n");
        } else {
          publishProgress("OK\n");
        }
      } else {
        publishProgress("NG\n");
        activity.errorMessage.append(activity.getString(R.string.startup_failed_log_msg)
            + "\n");
      }
    }

    // 暗号初期化
    if (running) {
      publishProgress(activity.getString(R.string.startup_init_encrypt_msg).concat(" \uff65\uff65\uff65 "));
      if (AppSettings.loadKeys()) {
        publishProgress("OK\n");
      } else {
        publishProgress("NG\n");
        activity.errorMessage.append(activity.getString(R.string.startup_failed_encrypt_msg)
            + "\n");
      }
    }

    // ネットワーク情報読み込み
    if (running) {
      publishProgress(activity.getString(R.string.startup_init_network_msg).concat(" \uff65\uff65\uff65 "));
      if (AppSettings.loadNetworkInfo()) {
        publishProgress("OK\n");
        publishProgress(activity.getString(R.string.startup_init_port_msg).concat(" \uff65\uff65\uff65 "));
        // Both ports are tested even when the first is busy.
        boolean udp = NetworkUtil.isUdpPortFree();
        boolean tcp = NetworkUtil.isTcpPortFree();
        if (udp && tcp) {
          publishProgress("OK\n");
        } else {
          publishProgress("NG\n");
          // Only network and port failures call setStartupFailed; earlier stages only record a
          // message.
          Main.setStartupFailed(activity);
          activity.errorMessage.append(activity.getString(R.string.startup_failed_port_msg)
              + "\n");
        }
      } else {
        publishProgress("NG\n");
        Main.setStartupFailed(activity);
        activity.errorMessage.append(activity.getString(R.string.startup_failed_network_msg)
            + "\n");
      }
    }

    // The result is not used by onPostExecute.
    return true;
  }

  @Override
  protected final void onPostExecute(Object result) {
    if (running) {
      activity.handler.post(new StartupFinishRunnable(this));
    }
  }

  @Override
  protected final void onPreExecute() {
    // Runs on the UI thread before doInBackground, so AppSettings has its context before
    // loadPreferences.
    AppSettings.setContext(activity.appContext);
  }

  @Override
  protected final void onProgressUpdate(String... values) {
    // Only the first value is appended, since each publishProgress call passes a single string.
    activity.statusView.setText(activity.statusView.getText().toString().concat(values[0]));
  }
}
