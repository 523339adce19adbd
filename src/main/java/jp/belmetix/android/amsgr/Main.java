/*
 * Startup screen. Each time it resumes it either goes straight to the center screen or runs a
 * StartupTask. The task's outcome is read through the started flag and errorMessage, which
 * onStartupFinished uses to pick one of two dialogs or to open the center screen. Pausing cancels
 * the task, so every return to the foreground runs a fresh check.
 */
package jp.belmetix.android.amsgr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import jp.belmetix.android.amsgr.config.AppSettings;

/**
 * アプリケーションのメインアクティビティ。
 */
public class Main extends Activity {
	
	Context appContext;
	/** Error message buffer. */
	StringBuffer errorMessage;
	TextView statusView;
	Handler handler = new Handler();
	StartupTask startupTask;
	/**
	 * Set true by onResume before each run and cleared only by setStartupFailed; onStartupFinished
	 * reads it to pick the failure dialog.
	 */
	boolean started;
	
	/**
	 * Dialog ids shared by onStartupFinished and onCreateDialog. The failure dialog's OK goes to
	 * ExitClickListener and the limit dialog's OK goes to ResetClickListener.
	 */
	private final int startupFailedId = 1;
	private final int startupLimitId = 2;
	
	final void openCenter() {
		// MyService is started only when it is not already running. This activity is then
		// replaced by the center screen.
		if (!AppSettings.isServiceRunning()) {
			AppSettings.startMyService();
		}
		startActivity(new Intent(appContext, CenterActivity.class));
		finish();
	}

	/**
	 * 起動処理が失敗したことを記録する。
	 */
	static void setStartupFailed(Main main) {
		main.started = false;
	}

	/**
	 * 起動処理の結果に応じてダイアログを表示するか、センター画面へ進む。
	 */
	static void onStartupFinished(Main main) {
		// Failure is checked first. With started still true, any text in errorMessage shows the
		// limit dialog instead, and only an empty buffer proceeds.
		if (!main.started) {
			main.showDialog(main.startupFailedId);
		} else if (main.errorMessage.length() > 0) {
			main.showDialog(main.startupLimitId);
		} else {
			// Marked done before leaving, so the next onResume skips the task and calls openCenter
			// directly.
			AppSettings.setStartupDone();
			main.openCenter();
		}
	}

	/**
	 * Initializes this activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		statusView = (TextView) findViewById(R.id.init_status);
		statusView.setVisibility(View.GONE);
		appContext = getApplicationContext();
		DebugLog.initialize(appContext);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case startupFailedId:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.startup_failed_title)
				.setMessage(errorMessage.toString())
				.setPositiveButton(android.R.string.ok,
						new ExitClickListener(this))
				.create();
			break;
		case startupLimitId:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.startup_limit_title)
				.setMessage(errorMessage.toString())
				.setPositiveButton(android.R.string.ok,
						new ResetClickListener(this))
				.create();
			break;
		}
		return dialog;
	}

	@Override
	public void onPause() {
		if (startupTask != null)
			startupTask.cancel();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (AppSettings.isStartupDone()) {
			openCenter();
		} else {
			started = true;
			// A new buffer per run keeps messages from an earlier attempt out of both dialogs.
			errorMessage = new StringBuffer();
			statusView.setVisibility(View.VISIBLE);
			startupTask = new StartupTask(this);
			startupTask.execute("");
		}
	}
}
