/*
 * Builds the download prompt in its constructor, in an order each step depends on. Window flags
 * and the no-title feature come before setContentView, and setContentView comes before bindViews
 * so that findViewById finds the layout's views. bindViews comes before bindListeners because the
 * listeners attach to the activity fields it fills, and populateFields runs last so its setText
 * calls reach the watchers. The dialog keeps no state of its own; listeners reach everything
 * through activity and its shared download.
 */
package com.soltevo.android.td.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.soltevo.android.base.Logger2;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.SettingsActivity;

import java.util.ArrayList;

public class DownloadDialog extends Dialog {

	final DownloadActivity2 activity;

	public DownloadDialog(DownloadActivity2 activity, Context context, int theme) {
		super(context,theme);
		this.activity = activity;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(activity.getLayoutId());

		activity.bindViews(this);

		// The label is bound only in turbo mode, hence the null check.
		if (!activity.download.normalMode && activity.chunksMaxText != null) {
			activity.chunksMaxText.setText("Threads/Speed");
		}

		bindListeners();
		populateFields(this);
		// With a single thread configured, a speed hint is shown each time the dialog is built
		// outside normal mode.
		if (!activity.download.normalMode && SettingsActivity.getNumChunks(activity.activity) == 1)
			Logger2.showToast(activity.activity, "See \"Settings\" Menu for Increasing Speed");

	}

	@Override
	public void onBackPressed() {
		// Back dismisses the dialog and quits instead of running the default cancel, so
		// DialogCancelListener is not used on this path.
		if (activity.dialog != null) {
			activity.dialog.dismiss();
		}
		activity.quitApp();
	}

	public void showThreadsDialog() {
		ArrayList<String> list = new ArrayList<String>();
		int max = Runtime.getRuntime().availableProcessors() + 2;
		max = max > AppConfig.maxChunks ? AppConfig.maxChunks : max;
		max = AppConfig.maxChunks;
		// Item i is the string form of i, from "1" up to max; e.g. max 8 gives eight choices.
		for (int i = 1; i <= max; i++) {
			list.add(i + "");
		}
		CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity.activity);
		builder.setTitle("Threads/Speed");
		// The checked index is the thread count minus one, e.g. 4 threads checks the fourth item;
		// ThreadCountClickListener adds the one back.
		builder.setSingleChoiceItems(items, SettingsActivity.getNumChunks(activity.activity) - 1, new ThreadCountClickListener(this));

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void bindListeners() {
		setOnCancelListener(new DialogCancelListener(this));

		activity.settingsButton.setOnClickListener(new SettingsClickListener(this));

		activity.cancelButton.setOnClickListener(new CancelClickListener(this));

		activity.okButton.setOnClickListener(new OkClickListener(this));

		activity.browseButton.setOnClickListener(new BrowseClickListener(this));

		// Uses the same condition under which bindViews binds connsButton.
		if (!activity.download.normalMode && AppConfig.lastFlag) {
			activity.connsButton.setOnClickListener(new ThreadsClickListener(this));
		}
		if (activity.dontShowAgainCheckBox != null) {
			activity.dontShowAgainCheckBox.setOnCheckedChangeListener(new DontShowAgainListener(this));
		}
		if (activity.urlField != null) {
			activity.urlField.addTextChangedListener(new UrlTextWatcher(this));
		}
		activity.localPathField.addTextChangedListener(new LocalPathWatcher(this));
	}


	private void populateFields(DownloadDialog d) {
		if (activity.urlField != null) {
			activity.urlField.setText(activity.download.urlPath);
		}
		// The path field shows the full file path when there is one and the last directory
		// otherwise.
		if (activity.download.getFilePath() != null && !activity.download.getFilePath().equals("")) {
			activity.localPathField.setText(activity.download.getFilePath());
		} else
			activity.localPathField.setText(SettingsActivity.getLastDir(activity));
		activity.onDialogCreated(d);
	}

}
