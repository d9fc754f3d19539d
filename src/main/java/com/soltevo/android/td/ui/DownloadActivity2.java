/*
 * Entry screen for a download request. onCreate and onNewIntent pass the intent's data or extras
 * to handleIntentData, which fills the shared download object, may start ContentDispositionTask on
 * a worker thread, and calls prepareDownload. prepareDownload either validates and starts at once
 * or shows DownloadDialog. The dialog binds its views into this activity's public fields through
 * bindViews, and its listener classes call back into validateAndStart, openFileManager,
 * showSettings and quitApp. Folder picker and settings results return through onActivityResult.
 */
package com.soltevo.android.td.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevo.android.base.BaseActivity;
import com.soltevo.android.base.BaseDownloaderActivity;
import com.soltevo.android.base.FileNameParser;
import com.soltevo.android.base.LicenseDialog;
import com.soltevo.android.base.Logger2;
import com.soltevo.android.common.AppInfo;
import com.soltevo.android.resources.DrawableId;
import com.soltevo.android.resources.LayoutIds;
import com.soltevo.android.resources.StyleIds;
import com.soltevo.android.resources.ViewIds;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.RequestCode;
import com.soltevo.android.td.prefs.SettingsActivity;

import java.io.File;

public class DownloadActivity2 extends BaseActivity {

	public static String tag="NewActivity";
	
	protected static View rootView;
	protected RelativeLayout rootLayout;
	protected TextView chunksMaxText;
	protected DownloadDialog dialog=null;
	/**
	 * The single download request shared by the dialog, its listeners and ContentDispositionTask;
	 * each new intent resets fileName before filling it again.
	 */
	public Download download=new Download();
	
	/**
	 * Intent data and extras held back by onCreate when Logger2.isVersionNew returns true;
	 * MessageHandler passes them to handleIntentData on a type 10 message.
	 */
	Bundle pendingExtras=null;
	Uri pendingData=null;

	public EditText urlField;
	public ImageButton settingsButton;
	public EditText localPathField;
	public ImageButton browseButton;
	public CheckBox dontShowAgainCheckBox;
	public Button okButton;
	public Button cancelButton;	
	public ImageButton connsButton;
	/**
	 * Written by ContentDispositionTask on its worker thread; it stays null until that task finds
	 * a name.
	 */
	protected String contentName;
	
	
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onDestroy() {
		// Dismissing here keeps the dialog's window from outliving the activity.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
	/**
	 * Passed to the license dialog by MessageHandler.
	 */
	String appTitle="TURBOD";
	
	@Override
	public void setUp() {
		// This handler is given to LicenseDialog.show, startDownloadAndNotify and the rename
		// dialog, and its messages drive the deferred intent handling.
		handler=new MessageHandler(this);
	}
	@Override
	public void bindActivity() {
		// activity is the Context used throughout this class and by the listener classes.
		activity=this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Configuration is initialized before super.onCreate, and requestWindowFeature runs before
		// any content is set, as the window requires.
		com.soltevo.android.tdbeta.config.AppConfig.initialize(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		bindActivity();
		LicenseDialog.show(activity,handler,true);
		Uri data=this.getIntent().getData();
		Bundle extras=getIntent().getExtras();
		download.fileName="";
		// When isVersionNew is false the intent is handled at once; otherwise it waits in the
		// pending fields for MessageHandler.
		if (!Logger2.isVersionNew(activity, "v1.2")) {
			handleIntentData(data,extras);
			DownloadHelper.handleIntentUri(data,activity,false);
		} else {
			this.pendingData=data;
			this.pendingExtras=extras;
		}		
	}
	

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
		Uri data=intent.getData();
	    Bundle extras=intent.getExtras();
		LicenseDialog.show(activity,handler,true);
		// Both values are reset so nothing carries over from the previous request; a new intent
		// always starts outside normal mode.
		download.fileName="";
		download.normalMode=false;
		// The intent is handled here only once the agreement is accepted, as in onCreate.
		if (Logger2.hasSeenVersion(activity, AppInfo.VERSION_KEY)) {
			this.handleIntentData(data, extras);
			DownloadHelper.handleIntentUri(data,activity,false);
		}
	}

	/**
	 * Returns an intent for AppConfig.folderPickerClass. openFileManager starts it with
	 * request code 10001.
	 */
	public Intent createFolderPickerIntent() {
		return new Intent(this,AppConfig.folderPickerClass);
	}

	public Intent createSettingsIntent() {
		return new Intent(getBaseContext(), AppConfig.settingsActivityClass);
	}

	protected void startDownload(Download download) {
		// A null, empty or blank URL only shows a hint and leaves the activity open; e.g. " "
		// trims to "".
		if (download.urlPath==null || download.urlPath.trim().equals("")) {
			Toast.makeText(this.getApplicationContext(), "Use your browser or paste a Url to download",Toast.LENGTH_LONG).show();
		} else {
			DownloadHelper.startDownloadAndNotify(activity, download,handler, false);
			if (SettingsActivity.isShowDownloadProgress(activity)) {
				// These flags are set before openHelpActivity, so they are in place when that
				// activity opens.
				TabbedActivity.tabSetupPending=true;
				DownloadListActivity.refreshPending=true;
				DownloadHelper.openHelpActivity(activity);			
			}
			// The activity finishes once the download is handed off, whether or not the progress
			// screen was opened.
			quitApp();
		}		
	}

	/**
	 * Dismisses the download dialog, removes the root view from its layout and
	 * finishes the activity. Errors while dismissing the dialog are logged.
	 */
	@Override
	public void quitApp() {
		if (dialog!=null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				Logger2.logError(tag, "Error: " + e.getMessage());
			}
		}
		if (rootLayout!=null) {
			rootLayout.removeView(rootView);
		}
		finishCount++;
		finish();
	}
	private int finishCount=0;
	
	public void prepareDownload() {
		// With prompting off and a URL present, the dialog is skipped and validateAndStart runs
		// directly; otherwise the dialog is shown so the user can confirm.
		if (!SettingsActivity.isPrompt(this) && download.urlPath!=null && !download.urlPath.equals("")) {
			if (download.urlPath!=null) {

				if (!SettingsActivity.isPrompt(this)) {  
					validateAndStart();
				}
			}
		} else {
			showDownloadDialog();
		}

	}
	
	/**
	 * Creates and shows the download dialog with the Transparent style, in place of any dialog
	 * already shown.
	 */
	public void showDownloadDialog() 
	{
		if (dialog!=null) dialog.dismiss();
		dialog=new DownloadDialog(this,this,StyleIds.Transparent);
		dialog.show();
	}

	
	/**
	 * Fills download from the intent data, or from the extras when there is no data; a call with
	 * both null changes only hasBasename. Either branch then starts the background name lookup and
	 * goes on into prepareDownload without waiting for it.
	 */
	public void handleIntentData(Uri data, Bundle extras) {
		hasBasename=false;
		if (data!=null) {
			download.urlPath=data.toString();
			download.saveDirectory=SettingsActivity.getLastDir(activity);
			download.fileName=FileNameParser.parseName(download.urlPath);
			download.displayName=download.fileName;
			checkContentDisposition();
			prepareDownload();
		}
		else if (extras!=null) {
			download.urlPath=extras.getString("url");
			// The "url" extra takes priority; an empty or missing one falls back to EXTRA_TEXT,
			// and a URL that is still missing becomes "".
			if (download.urlPath==null || download.urlPath.equals("")) download.urlPath=extras.getString(Intent.EXTRA_TEXT);
			if (download.urlPath==null) download.urlPath="";
			extras.getString("from");
			download.fileName=extras.getString("basename");
			if (download.fileName!=null) {
				// Slashes and colons are removed from the supplied name, e.g. "a/b:c.zip" becomes
				// "abc.zip".
				download.fileName=download.fileName.replaceAll("/","");
				download.fileName=download.fileName.replaceAll(":","");
				hasBasename=true;
			}
			download.displayName=download.fileName;
			download.saveDirectory=SettingsActivity.getLastDir(activity);
			// Without a usable basename, the name is parsed from the URL, as in the data branch.
			if ((download.fileName==null || download.fileName.equals("")) ) {
				download.fileName=FileNameParser.parseName(download.urlPath);
			}
			download.displayName=download.fileName;
			checkContentDisposition();
			prepareDownload();

		}
	}
	/**
	 * True only when the last extras handled carried a basename.
	 */
	boolean hasBasename=false;
	private void checkContentDisposition() {
		// The lookup runs only when the always-resolve setting is on, and it runs on a named,
		// low-priority thread.
		if (SettingsActivity.isAlwaysResolveInfo(this)) {
			Thread t=new Thread(new ContentDispositionTask(this));
			t.setName("checkContentDisposition");
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}
	
	/**
	 * The order of checks decides the layout: showNotificationsDefault picks the ads layout when a
	 * URL is present and the nosave layout otherwise. Only when that flag is off do lastFlag and
	 * normal mode choose between the turbo and normal layouts.
	 */
	public int getLayoutId() {
	     Logger2.logDebug(tag, "Url Path: "+download.urlPath);		
	     if (AppConfig.showNotificationsDefault && download.urlPath!=null && !download.urlPath.equals("")) {
	    	 return LayoutIds.new_download_dialog_turbo_ads;
	     }
		if (AppConfig.showNotificationsDefault) return LayoutIds.new_download_dialog_turbo_nosave;
		
		if (AppConfig.lastFlag && !download.normalMode) {
			return LayoutIds.new_download_dialog_turbo;
		}
		return LayoutIds.new_download_dialog_normal;
	}

	public void showSettings() {
		// onActivityResult does not check the request code; it reacts to RESULT_FOLDER_CHOSEN from
		// any started activity and then redraws the thread count.
		startActivityForResult(createSettingsIntent(), RequestCode.REQUEST_FOLDER_PICKER);
	}
	
	protected void showThreadCount(int threadCnt) {
		// Each count from 1 to 10 has its own image; any other count, such as 0 or 11, leaves the
		// background as it was.
		if (threadCnt == 1) connsButton.setBackgroundResource(DrawableId.num1);
		else if (threadCnt == 2) connsButton.setBackgroundResource(DrawableId.num2);
		else if (threadCnt == 3) connsButton.setBackgroundResource(DrawableId.num3);
		else if (threadCnt == 4) connsButton.setBackgroundResource(DrawableId.num4);
		else if (threadCnt == 5) connsButton.setBackgroundResource(DrawableId.num5);
		else if (threadCnt == 6) connsButton.setBackgroundResource(DrawableId.num6);
		else if (threadCnt == 7) connsButton.setBackgroundResource(DrawableId.num7);
		else if (threadCnt == 8) connsButton.setBackgroundResource(DrawableId.num8);
		else if (threadCnt == 9) connsButton.setBackgroundResource(DrawableId.num9);
		else if (threadCnt == 10) connsButton.setBackgroundResource(DrawableId.num10);

	}
	
	/**
	 * Initializes UI control references from the inflated dialog layout.
	 *
	 * <p>Binds the URL field, local path field, buttons and checkbox. If
	 * {@code AppConfig.lastFlag} is true and the download is not in normal mode,
	 * additionally binds the thread-count button ({@code ViewIds.conns}) and its label,
	 * then displays the current thread count.
	 *
	 * @param dialogView the inflated dialog containing all control views
	 */
	public void bindViews(DownloadDialog dialogView) {
		this.urlField=(EditText)dialogView.findViewById(ViewIds.urlpath);
		settingsButton=(ImageButton)dialogView.findViewById(ViewIds.settings);
		localPathField=(EditText)dialogView.findViewById(ViewIds.localpath);
		browseButton=(ImageButton)dialogView.findViewById(ViewIds.browse);
		dontShowAgainCheckBox=(CheckBox)dialogView.findViewById(ViewIds.dontshowagain);
		okButton=(Button)dialogView.findViewById(ViewIds.OK);
		cancelButton=(Button)dialogView.findViewById(ViewIds.CANCEL);
		
		// TURBO mode controls
		if (AppConfig.lastFlag && !download.normalMode) {
			this.chunksMaxText=(TextView)dialogView.findViewById(ViewIds.downloadchunksmaxstr);
			connsButton=(ImageButton)dialogView.findViewById(ViewIds.conns);
			showThreadCount(SettingsActivity.getNumChunks(activity));
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		quitApp();
	}

	/**
	 * Hook called at the end of DownloadDialog.populateFields; it is empty here.
	 */
	public void onDialogCreated(DownloadDialog dialog) {}

	public void onSettingChanged(boolean flag) {}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode  == BaseDownloaderActivity.RESULT_FOLDER_CHOSEN) {
	        Bundle extras = intent.getExtras();
        	String currDir=extras.getString("currDir");
        	if (currDir!=null && !currDir.equals("")) {
        		download.saveDirectory=currDir;
        		// A null file name becomes "" before the path is built. The setText that follows
        		// fires LocalPathWatcher, which splits the text back into directory and name and
        		// stores the last directory.
        		if (download.fileName==null) download.fileName="";
        		localPathField.setText(download.getFilePath());
        		SettingsActivity.setLastDir(this, currDir);
        	}
		} 
		afterActivityResult();
		// Redrawn after every result, because the settings screen can change the count. Only the
		// turbo layouts hold the button (bindViews).
		if (connsButton != null) showThreadCount(SettingsActivity.getNumChunks(activity));
	}

	/**
	 * Hook run after each activity result, before the thread count is redrawn; it is empty here.
	 */
	public void afterActivityResult() {}

	/**
	 * Returns true once the save directory exists as a directory, whether the download then starts
	 * or a rename dialog is shown. Every earlier failure returns false, and the storage and
	 * directory failures also quit the activity. OkClickListener dismisses the dialog only when
	 * this returns true.
	 */
	public boolean validateAndStart() {
		boolean downloadStarted = false;
		// The URL check needs the dialog's field, so a start from prepareDownload with no dialog
		// goes straight to the storage checks.
		if (urlField != null && (("" + urlField.getText()).equals("")
				|| !DownloadHelper.checkUrlSupported(getApplicationContext(), "" + urlField.getText()))) {

			// HTTPS URLs with showHttpsNotice set get an install offer. Every other invalid URL
			// gets the usage message.
			if (("" + urlField.getText()).toUpperCase().startsWith("HTTPS")
					&& AppConfig.showHttpsNotice) {
				InstallLinkClickListener posListener = new InstallLinkClickListener(this);
				NoOpClickListener negListener = new NoOpClickListener();
				Logger2.showChoiceDialog("HTTPS links Not Supported", new SpannableString(AppConfig.getHttpsNotice()),
						activity, "Install " + AppConfig.defaultUserAgent, posListener, "Cancel",
						negListener, true);

			} else {
				Logger2.showMessage("URL is empty or invalid", AppConfig.getUsageText(), activity);
			}
		} else if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			Toast.makeText(getApplicationContext(),
					"Error: SD card is not mounted", Toast.LENGTH_LONG).show();
			quitApp();
		} else {
			// A download that arrived without a directory falls back to the last one used.
			if (download.saveDirectory == null) {
				download.saveDirectory = SettingsActivity
						.getLastDir(activity);
			}
			File dir = new File(download.saveDirectory);
			// A missing directory is created along with its parents; if that fails, the activity
			// quits and false is returned.
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					Logger2.logError(tag,
							"Could not create dir");
					quitApp();
					return downloadStarted;
				}

				try {
					dir.setWritable(true);
				} catch (NoSuchMethodError nse) {
					// setWritable is missing on old platform versions
				}
			}
			if (!dir.isDirectory()) {
				Toast.makeText(
						getApplicationContext(),
						"Error: Download directory is not writable!",
						Toast.LENGTH_LONG).show();
				quitApp();
			} else {
				// The target joins directory and name with "/", e.g. "/sdcard/dl" and "a.zip" give
				// "/sdcard/dl/a.zip".
				File file = new File(download.saveDirectory + "/"
						+ download.fileName);
				// preference 1 asks for a new name if the file exists, 4 always asks,
				// 3 tries a unique name first
				if ((file.exists() && SettingsActivity
						.getOverwrite(activity) == 1)
						|| SettingsActivity.getOverwrite(activity) == 4) {
					DownloadHelper.showRenameDialog(download, activity, null, true, true, handler, false);
				}else if (file.exists() && SettingsActivity
						.getOverwrite(activity) == 3) {
					// If no unique name can be assigned, the user is asked to rename the file
					// instead.
					if (DownloadHelper.assignUniqueFileName(download,null)) {
						startDownload(download);
					} else {
						DownloadHelper.showRenameDialog(download, activity, null, true, true, handler, false);
					}
					
				} else {
					startDownload(download);
				}
				downloadStarted = true;
			}
		}
		return downloadStarted;
	}
	
	/**
	 * Requires mounted external storage; otherwise only an error toast appears. The picker
	 * receives the last directory as its "lastDir" extra, onBrowseStarting runs just before
	 * launch, and a failure to start is logged rather than thrown.
	 */
	public void openFileManager(final Activity context, final Intent intent) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Logger2.showErrorToast(this.getApplicationContext(),"Error: SD card is not mounted");
		} else {
			String lastDir=SettingsActivity.getLastDir(this);
			try {
				Intent pickerIntent=createFolderPickerIntent();
				Bundle extras=new Bundle();
				extras.putString("lastDir", lastDir);
				this.onBrowseStarting();
				pickerIntent.putExtras(extras);

				startActivityForResult(pickerIntent, DownloadHelper.CHOOSE_FILE_REQUESTCODE);
			} catch (Exception e) {
				Logger2.logError(tag, "Error while starting Filemanager: " + e.getMessage());
			}
		}
	}

	/**
	 * Hook run just before the folder picker starts; it is empty here.
	 */
	public void onBrowseStarting() {}
	
}
