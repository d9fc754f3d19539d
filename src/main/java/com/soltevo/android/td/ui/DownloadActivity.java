/*
 * Runs a one-download screen: a link arrives through the launching intent, a share extra or the
 * URL field, and this activity shows it with its save path and starts, pauses or cancels a single
 * Download held in the static download field. Transfers, dialogs and queue storage go through
 * DownloadHelper and DownloadQueue, while status reaches the views as numbered messages sent to
 * handler2. While a download runs, a low-priority thread loops in runTimeListener, calling
 * refreshDownloadState every AppConfig.updateIntervalMs until timerStopped is set, which onPause
 * and any end state do. Clicks, text edits and dialog buttons are handled by separate listener
 * classes constructed with this activity.
 */
package com.soltevo.android.td.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soltevo.android.common.AppInfo;
import com.soltevo.android.common.MenuAction;
import com.soltevo.android.base.BaseDownloaderActivity;
import com.soltevo.android.base.FormatUtils;
import com.soltevo.android.base.LicenseDialog;
import com.soltevo.android.base.ListDialog;
import com.soltevo.android.base.Logger2;
import com.soltevo.android.base.StreamUtils;
import com.soltevo.android.resources.DrawableId;
import com.soltevo.android.resources.LayoutIds;
import com.soltevo.android.resources.ViewIds;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.DownloadStatus;
import com.soltevo.android.td.prefs.RequestCode;
import com.soltevo.android.td.prefs.SettingsActivity;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.lib.FileNameCheckListener;
import com.soltevo.android.td.lib.SegmentedDownloadProgressBar;
import com.soltevo.android.td.lib.queue.DownloadQueue;

import java.io.File;

public class DownloadActivity extends com.soltevo.android.base.BaseActivity
{
    public ImageButton browseButton;
    /**
     * Two start/stop buttons exist but only one is visible: the middle one in portrait and the
     * right one in landscape, as chosen in findViews and onConfigurationChanged.
     */
    public ImageButton downloadRightButton, downloadMiddleButton,settingsButton ;
    public EditText localPathEdit;
    public TextView openButton;
    /**
     * Name of the file to save, set from the basename share extra with slashes and colons
     * stripped, or from download.displayName after a folder is picked; startSaveDownload uses it
     * for its file-exists check.
     */
    public String fileName;
    public RelativeLayout mainLayout;
    public RelativeLayout bottomLayout;
    public View bannerAdView=null;
    public TextView speedText;
    public TextView sizeText;
    public TextView timeText;
    public SegmentedDownloadProgressBar progressBar;
    private TextView segmentsText;
    public TextView segmentsMiddleText;
    private TextView segmentsRightText;
    /**
     * Directory part of the save path, reloaded from SettingsActivity.getLastDir, replaced by a
     * folder picked in the browser, and in startSaveDownload replaced by the parent of the edited
     * path.
     */
    public String saveDir;

    /**
     * Set by startDownload; onResume uses it to run one refreshDownloadState for a download that
     * completed or failed while the screen was hidden, then clears it.
     */
    private boolean completeOnce=false;
    /**
     * Limits the large-file toast to one per started download; startDownload resets it.
     */
    private boolean largeFileWarned;
    /**
     * A link waiting to become the next download; startNewDownload prefers pendingText over
     * pendingUri.
     */
    private Uri pendingUri;
    private String pendingText;
    /**
     * Registered for AppConfig.ACTION_DOWNLOAD_STARTED in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver downloadReceiver=new DownloadStartedReceiver(this);
    Object syncLock = new Object();
    String pendingFileName;
    private Thread timerThread;
    /**
     * Static, so every instance of this activity shares one value; onCreate replaces it with the
     * first queued entry, and createDownload and DownloadQueue.find can replace it later.
     */
    static public Download download;
    static public boolean active = false;
    /**
     * Volatile so the polling loop sees a write made on another thread, such as onPause on the UI
     * thread.
     */
    volatile boolean timerStopped=true;
    public TextView debugText;
    public TextView urlText;


    public void showHelp()
    {
        // The instructions text goes through DownloadHelper.withSuffix and is shown as the only
        // item of a ListDialog titled Instructions; onInit calls this on every onCreate.
        String dlgText=AppInfo.appName+" is a Download Manager that works with your Android Web Browser to download files faster. ";
        dlgText=DownloadHelper.withSuffix(dlgText);
        new ListDialog(this,
                new String[]{" "+dlgText},
                null,
                0,false,"Instructions").show();

    }
    @Override
    public void onInit()
    { showHelp();

    }
    public void checkLocale()
    {
        // nothing to do for this screen
    }
    /**
     * Swaps which start button and segment label are shown, matching the landscape and portrait
     * branches of findViews; orientation values other than these two leave visibility as it was.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
        downloadMiddleButton.setVisibility(View.GONE);
        segmentsMiddleText.setVisibility(View.GONE);

        downloadRightButton.setVisibility(View.VISIBLE);
        segmentsRightText.setVisibility(View.VISIBLE);
      }
      else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
        downloadMiddleButton.setVisibility(View.VISIBLE);
          segmentsMiddleText.setVisibility(View.VISIBLE);
          downloadRightButton.setVisibility(View.GONE);
          segmentsRightText.setVisibility(View.GONE);
      }

      // Re-sends the current progress, speed and end state to handler2 after the swap.
      refreshDownloadState();

    }
    public String eulaKey="EULA_TDMLITE";
    public String logTag = "TDownloader";
    @Override
    public void bindActivity()
     {
        // Sets the inherited activity field that the rest of the class uses as its Context;
        // onCreate calls this right after super.onCreate, before anything reads activity.
        activity = this;
    }

    /**
     * Receives the numbered status messages; created once by initHandler and handed to the
     * download, the license dialog and the helper dialogs.
     */
    public Handler handler2;
	public int segmentCount = 3;
	    @Override
	    public void onCreate(Bundle savedInstanceState) {


	        super.onCreate(savedInstanceState);
            bindActivity();
            showSettings = true;

            // Paired with unregisterReceiver in onDestroy, which throws if the receiver was never
            // registered, so both calls must stay together.
            registerDownloadReceiver();

           // The queue is loaded only on first use.
           if(DownloadQueue.downloads==null)
                DownloadQueue.load(activity);
            // An empty queue leaves the static download as it was: null on a first start, or the
            // value set by an earlier instance.
            if(DownloadQueue.downloads!= null && !DownloadQueue.downloads.isEmpty()) {
                download = (Download) DownloadQueue.downloads.get(0);
            }


            // handler2 must exist before LicenseDialog.show and before the download receives it as
            // mainHandler below.
            initHandler();

            LicenseDialog.show(activity,handler2,true);

            // Order matters: layout first, then the help dialog, then setupListeners, which calls
            // findViews; every later use of a view field needs this order.
            setContentView();
            onInit();
            checkLocale();
            setupListeners();



            if(download!= null)
            {
                // Points the static appContext and this download's mainHandler at this screen so
                // its messages reach handler2.
                Download.appContext=activity;
                download.mainHandler=handler2;

                this.urlText.setText(download.urlPath);

                // Save directory fallback: the download's own value, then the last directory in
                // settings, then a downloads folder on external storage.
                if(download.saveDirectory==null)
                {
                    download.saveDirectory= SettingsActivity.getLastDir(activity);
                }
                if(download.saveDirectory==null)
                {
                    download.saveDirectory =Environment.getExternalStorageDirectory().getPath()+"/downloads";
                }

                String localPathStr = download.saveDirectory;

                if(download.saveDirectory!= null && download.fileName!= null && !download.fileName.equals(""))
                {
                    if(!localPathStr.endsWith("/"))
                        localPathStr += "/";
                    localPathStr += download.fileName;
                }

            }

            // Controls follow the stored status: running shows the stop icon with opening
            // disabled, completed enables opening only while the queue still has entries, and
            // anything else shows the start icon with opening disabled.
            if(download!= null && download.status==DownloadStatus.DOWNLOAD_RUNNING) {
                showStopState();
                disableOpenButton();
            }
            else if(download!= null && download.status==DownloadStatus.DOWNLOAD_COMPLETED && DownloadQueue.downloads!= null && DownloadQueue.downloads.size()>0)
            {
                showDownloadState();
                enableOpenButton();
            }
            else
            {
                showDownloadState();
                disableOpenButton();
            }

            // The path field is built from the settings' last directory rather than
            // download.saveDirectory; for example, a last directory of /sdcard/dl and a file name
            // of a.zip give /sdcard/dl/a.zip, with the slash added only when missing.
            saveDir= SettingsActivity.getLastDir(activity);
            Logger2.log(logTag + ":onCreate()", "TDLibSettings.getLastDir"+saveDir);

            String localPathStr = saveDir;

            if(download!= null && download.fileName!= null && !download.fileName.equals(""))
            {
                if(!localPathStr.endsWith("/"))
                    localPathStr += "/";
                localPathStr += download.fileName;
            }

            Logger2.log(logTag + ":onCreate()", "this.localPath.setText" + localPathStr);
            this.localPathEdit.setText(localPathStr);

            Uri data = getIntent().getData();
            Bundle bundle = getIntent().getExtras();

            // If handleIntentUri takes the link, the screen closes. Otherwise a data URI is
            // preferred over extras.
            if ((data != null) || (bundle != null)) {
                if (DownloadHelper.handleIntentUri(data,activity,false)) {
                    finish();
                } else if(data!=null) {
                    handleUri(data);
                }
                else if(bundle!=null)
                {
                    handleBundle(bundle);
                }


            }

        }



	 /**
	  * Unless a polling thread is live, a running download restarts polling; a completed or failed
	  * download started from this screen gets one refresh and completeOnce is cleared; every other
	  * case resets the controls to the start state.
	  */
	 @Override

	 public void onResume() {
	     super.onResume();
         Logger2.log(logTag,"On Resume Called");

         Logger2.log(logTag,"On Resume Called, CompleteOnce="+completeOnce);
         if (((timerThread != null) && (!timerStopped)) || (download == null) || (download.status != DownloadStatus.DOWNLOAD_RUNNING)) {
             if ((download != null) && ((download.status == DownloadStatus.DOWNLOAD_COMPLETED) || (download.status == DownloadStatus.DOWNLOAD_FAILED)) && (completeOnce)) {

                 Logger2.log("onResume","Update Notif");
                 refreshDownloadState();
                 completeOnce = false;
                 Logger2.log(logTag,"On Resume Called, Set CompleteOnce="+completeOnce );

             } else {
                 Logger2.log("onResume","Unlock UI");
                 showDownloadState();
             }
         } else {
	         //download in progress
	         Logger2.log("onResume","Time Listener starting");
	         startTimeListener();
	     }
	     // Runs after whichever branch above was taken, so a completed download always ends with
	     // opening enabled and a full bar.
	     if ((download != null) && (download.status == DownloadStatus.DOWNLOAD_COMPLETED)) {
	         enableOpenButton();
	         if(this.progressBar!=null)
	             this.progressBar.setComplete();
	     }
	     // Only settled states (completed, failed, canceled, paused) write the queue here; running
	     // and pending states are not saved.
	     if ((download != null) && 
	         ((download.status == DownloadStatus.DOWNLOAD_COMPLETED) || (download.status == DownloadStatus.DOWNLOAD_FAILED) || (download.status == DownloadStatus.DOWNLOAD_CANCELED) || (download.status == DownloadStatus.DOWNLOAD_PAUSED))) {
	         DownloadQueue.save(false);
	     }
	 }




    /**
     * Called from the polling loop and from onConfigurationChanged; it touches no views itself but
     * sends values to handler2: code 1006 with speed and size text, 1000 with the percent, then
     * 1001, 1011, 1024 or 1023 for completed, failed, paused or canceled, each of which also stops
     * polling.
     */
    private void refreshDownloadState()
    {
        // Uses the queue's own copy of this download when it has one, so the screen reads the
        // object the queue holds.
        Download queued = DownloadQueue.find(download);
        if (queued != null) {
            this.download = queued;
        }
        if (download==null) {
            Logger2.log(logTag, "No download found");
            return;
        }
    	else if(download.largeFile && !largeFileWarned)
    	{
            // Shown once per started download, since startDownload clears largeFileWarned.
            Logger2.showLongToast(activity, "Large File Detected, Preparation might take some time.");
    		largeFileWarned = true;

    	}

    	// Speed and size are sent only once the download has produced speed text.
    	if(download!=null && download.speedText != null)
        {
            Logger2.sendValues(handler2 ,1006,new String[] {"speed","sizeProgress"},new String[] {download.speedText,download.sizeText});
        }

        // The percent is not sent while the status is DOWNLOAD_RESUMED.
        if(download!=null && download.status != DownloadStatus.DOWNLOAD_RESUMED)
        {
            Logger2.sendValue(handler2, 1000, "progress", download.progressPercent);
        }

        if (download!= null )
        {
            // Only these four end states stop polling; running, pending and resumed downloads keep
            // the loop going.
            if(download.status == DownloadStatus.DOWNLOAD_COMPLETED)
            {
            	Logger2.log(logTag, "Download complete");
                Logger2.sendValue(handler2, 1001, "quantity", download.elapsedTimeText);
                stopTimeListener();
            }
          else if(download.status == DownloadStatus.DOWNLOAD_FAILED)
            {
                Logger2.sendValue(handler2, 1011, "errStr", download.errorMessage);
                stopTimeListener();
            }
            else if(download.status == DownloadStatus.DOWNLOAD_PAUSED)
            {
                Logger2.sendMessage(handler2, 1024);
                stopTimeListener();
            }
            else if(download.status == DownloadStatus.DOWNLOAD_CANCELED)
            {
                Logger2.sendMessage(handler2, 1023);
                stopTimeListener();
            }
        }

    }
    /**
     * Only sets timerStopped. The polling thread leaves its loop after the
     * current sleep, so one more refresh can still run.
     */
    public  void stopTimeListener()
    {
        this.timerStopped = true;
    }
    /**
     * Polling loop: refresh, then sleep AppConfig.updateIntervalMs, until timerStopped is set. An
     * interrupt is only logged and the loop continues, so the flag is the only way out.
     */
    public void runTimeListener()
    {
        while(!this.timerStopped)
        {
            refreshDownloadState();
            try {
                Thread.sleep(AppConfig.updateIntervalMs);
            } catch (InterruptedException e) {
            	Logger2.logError(logTag, e.getMessage());
            }
        }
        Logger2.log(logTag, "Time listener stopped");

    }
    /**
     * The flag is cleared before start so the new loop does not exit at once. This does not stop
     * an older thread, and startTimerIfNeeded is the guarded entry.
     */
    public void startTimeListener()
    {
        this.timerStopped = false;
        this.timerThread = new Thread(new MainScreenTimeListenerTask(this));
        // Runs below default priority, and the name UITimer marks the thread in logs and thread
        // dumps.
        this.timerThread.setPriority(Thread.MIN_PRIORITY);
        this.timerThread.setName("UITimer");
        this.timerThread.start();

    }
    @Override
    public void onPause()
    {
        // Stops polling while the screen is hidden; onResume starts it again for a running
        // download.
        super.onPause();

        stopTimeListener();
    }

    /**
     * Detaches each view background drawable from its view so the drawables no longer hold a
     * reference back to it; onDestroy calls this, and each view is null-checked first.
     */
    public void clearBackgroundCallbacks()
    {
        if(progressBar!=null && progressBar.getBackground()!= null)
            progressBar.getBackground().setCallback(null);
        if(sizeText!=null && sizeText.getBackground()!= null)
            sizeText.getBackground().setCallback(null);
        if(downloadRightButton !=null && downloadRightButton.getBackground()!= null)
            downloadRightButton.getBackground().setCallback(null);
        if(downloadMiddleButton !=null && downloadMiddleButton.getBackground()!= null)
            downloadMiddleButton.getBackground().setCallback(null);
        if(settingsButton !=null && settingsButton.getBackground()!= null)
            settingsButton.getBackground().setCallback(null);
        if(openButton !=null && openButton.getBackground()!= null)
            openButton.getBackground().setCallback(null);
        if(bottomLayout !=null && bottomLayout.getBackground()!= null)
            bottomLayout.getBackground().setCallback(null);
        if(mainLayout !=null && mainLayout.getBackground()!= null)
            mainLayout.getBackground().setCallback(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu item ids are MenuAction ordinals; the checksum item runs checkMd5, every item still
        // goes to the base class, and the result is always true.
        if(item.getItemId()== MenuAction.CHECK_MD5_HASH.ordinal())
        {
            checkMd5();
        }
        super.onOptionsItemSelected(item);
        return true;
    }
    private void checkMd5()
    {
        // DownloadHelper.calculateMd5 does the hashing for the current download and reports
        // through handler2.
        DownloadHelper.calculateMd5(download,activity,handler2);
    }

    /**
     * Follows the same routing as the end of onCreate, but first drops the current download unless
     * it is running, paused or failed, so a completed, canceled or pending one is replaced by the
     * new link.
     */
    @Override
    public void onNewIntent(Intent i)
    {
    	Logger2.log(logTag, "onNewIntent");
        Uri data = i.getData();

        Bundle bundle = i.getExtras();
        if ((data != null) || (bundle != null)) {
            if (DownloadHelper.handleIntentUri(data,activity,false)) {
                finish();
            } else {
                if (((data != null) || (bundle != null)))
    			{
                    if (this.download!= null && (this.download.status != DownloadStatus.DOWNLOAD_RUNNING) && (this.download.status != DownloadStatus.DOWNLOAD_PAUSED) && (this.download.status != DownloadStatus.DOWNLOAD_FAILED))
        			{
                    	// Clears the shared static field, so handleUri and handleBundle will treat
                    	// any link as a new download.
                    	this.download = null;
        			}
                }
                if (data != null)
                {
                    handleUri(data);
                }
                else if(bundle != null)
                {
                    handleBundle(bundle);
                }

            }
    	}

    }

    @Override
    public void onDestroy()
    {
        Logger2.log(logTag, "onDestroy()");
        // The ad view's background is released separately because clearBackgroundCallbacks does
        // not cover it.
        if (bannerAdView != null) {
        	if(bannerAdView.getBackground()!=null)
            {
        		Logger2.log(logTag, "Release AdView");
        		bannerAdView.getBackground().setCallback(null);
            }
        }
        clearBackgroundCallbacks();
        unregisterReceiver(downloadReceiver);

        super.onDestroy();
    }


    public void setContentView() {
        // Must come before findViews, which looks up every view field in this layout.
        setContentView(LayoutIds.main_downloader_ads);
        Logger2.log("Layout", "Setting layout");
        mainLayout = (RelativeLayout) findViewById(ViewIds.main_layout);

    }


    /**
     * Builds a fresh Download from the URL field, saveDir, fileName and the configured chunk
     * count, with status DOWNLOAD_PENDING, and gives it handler2; the queue is not changed here.
     */
    public void createDownload()
    {
        // Concatenating with an empty string converts the field's CharSequence to a String.
        String newUrlString=""+urlText.getText();

        download = new Download(activity.getApplicationContext(), saveDir, fileName, SettingsActivity.getNumChunks(activity), newUrlString, DownloadStatus.DOWNLOAD_PENDING, null, -1, 0L, 0, false, AppConfig.enablePersistentState, "","D");
        download.mainHandler=handler2;
    }
    /**
     * Only when the always-resolve setting is on does this run LoadLastDirTask on a
     * minimum-priority background thread; nothing waits for it to finish.
     */
    private void checkContentDisposition() {
        if (SettingsActivity.isAlwaysResolveInfo(this)) {
            Thread thread = new Thread(new LoadLastDirTask(this));
            thread.setName("checkContentDisposition");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }



    /**
     * Puts the link into the URL field and reloads saveDir from settings; when only one chunk is
     * configured, it also shows a tip pointing to Settings.
     */
    public void setNewDownload(String urlPathString)
    {
        Logger2.log("************** setNewDownload", urlPathString);
        int chunks = SettingsActivity.getNumChunks(activity);
        if (chunks == 1) {
            Logger2.showShortToast(activity, "See \"Settings\" Menu for Increasing Speed");
        }

        saveDir= SettingsActivity.getLastDir(this);
        urlText.setText(urlPathString);
    }

    /**
     * The folder browser opens only when external storage reports mounted, starting at the last
     * directory; its answer arrives in onActivityResult, and a failure to start is only logged.
     */
    public void openFileManager() {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Logger2.showToast(getApplicationContext(), "Error: SD card is not mounted");
        }
        else {
            String startDir = SettingsActivity.getLastDir(this);
            try {
                Intent intent = createFileBrowserIntent();
                Bundle reusebundle = new Bundle();
                reusebundle.putString("lastDir", startDir);
                reusebundle.putBoolean("fileShowing", true);
                reusebundle.putBoolean("fileOpening", true);
                reusebundle.putBoolean("enableThumbnails", true);
                reusebundle.putBoolean("enableMimeTypes", true);
                intent.putExtras(reusebundle);

                startActivityForResult(intent, DownloadHelper.CHOOSE_FILE_REQUESTCODE);
            } catch (Exception e) {
                Logger2.logError(logTag, "Error while starting Filemanager: " + e.getMessage());
            }
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        // Only a RESULT_FOLDER_CHOSEN result changes the path, whatever the request code; a result
        // without extras returns before the progress redraw at the end.
        if(resultCode == BaseDownloaderActivity.RESULT_FOLDER_CHOSEN) {
            // status code for file browser
            String localPath = SettingsActivity.getLastDir(this);
            Bundle extras = data.getExtras();
            if (extras == null)
                return;
            String browserStr = extras.getString("currDir");
            if (browserStr != null && !browserStr.trim().equals("")) {
                String localPathStr = browserStr;
                // An empty name falls back to the download's display name. For example, currDir
                // /sdcard/dl with displayName a.zip sets the field to /sdcard/dl/a.zip and
                // download.fileName to a.zip; a null displayName leaves just the directory.
                if(fileName==null)
                    fileName="";
                if ((fileName==null || fileName.equals("")) && download!= null) {
                    fileName=download.displayName;
                }
                    if(fileName!=null){
                    if (!localPathStr.endsWith("/"))
                        localPathStr += "/";
                    localPathStr += fileName;
                    if(download!= null)
                        download.fileName=fileName;

                }
                Logger2.log(logTag + ":onActivityResult()", "this.localPath.setText" + localPathStr);
                this.localPathEdit.setText(localPathStr);

                // saveDir takes the picked folder as-is, without the file name.
                saveDir = browserStr;

            }
        }

        updateProgressView();
    }

    final void updateProgressView()
    {
        // Per-segment drawing is used only when the download has active chunks and both the build
        // flag and the user setting allow it.
        if(download!=null && download.activeChunks!= null && AppConfig.allowSegmentsDetail && (SettingsActivity.isShowDownloaderSegmentsDetail(activity)))
            DownloadHelper.updateProgressBar(download, this.progressBar, this.speedText, true);
        else if(download!= null)
        {
            this.progressBar.setVisibility(View.VISIBLE);
            // In plain mode, a running download that is connecting or stalled is not redrawn, so
            // the bar keeps its last drawn value.
            if ((download.status != DownloadStatus.DOWNLOAD_RUNNING) || ((!download.isConnecting) && (!download.isStalled))) {
                DownloadHelper.updateProgressBar(download, this.progressBar, this.speedText, false);
            }

        }
    }

    /**
     * The menu is rebuilt each time. Checksum appears only for a completed download when
     * allowMd5Check is set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();

    	if(AppConfig.allowMd5Check && download != null && download.status == DownloadStatus.DOWNLOAD_COMPLETED) {
            menu.add(0, MenuAction.CHECK_MD5_HASH.ordinal(), 0, "Checksum")
	    		.setIcon(android.R.drawable.ic_menu_compass);
    	}


        // Called after menu.clear, so whatever the base class adds stays, except the rate item,
        // which is removed when rating is disabled or isRated returns false.
        super.onPrepareOptionsMenu(menu);
    	if(AppInfo.disableRateApp || !SettingsActivity.isRated(activity))
        { menu.removeItem(MenuAction.RATE_APP.ordinal()); }
        return true;
    }

    
    
    /**
     * Takes the parent directory of the edited path as saveDir and creates it if missing. It then
     * asks for a rename when the file exists and the overwrite setting is 1, reports the storage
     * error when checkSdCard fails, and otherwise calls startDownload(false).
     */
    public void startSaveDownload()
    {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Logger2.showErrorToast(getApplicationContext(), "Error: SD card is not mounted");
        }
        else
        {
            String saveDirStr = ""+this.localPathEdit.getText();
            saveDirStr = StreamUtils.normalizedParentPath(saveDirStr);
            this.saveDir = saveDirStr;

            // A null parent means no usable path, so the user is asked for one and nothing starts.
            if (this.saveDir == null)
            {
                Logger2.showErrorToast(getApplicationContext(), "Please Choose/Enter a Save Path");
                return;
            }
            File dir = new File(saveDir);
            if (!dir.exists()){
                if(!dir.mkdirs()){
                    String error = "Error: Could not create dir: "+saveDir+"\n Please make sure it's writable";
                    Logger2.logError(logTag, error);
                    Logger2.showErrorToast(getApplicationContext(), error);
                    return;
                }
                // NoSuchMethodError is caught in case setWritable is missing on the running
                // platform; the directory is used either way.
                try {
                    dir.setWritable(true);
                } catch (NoSuchMethodError e) {
                    // do nothing
                }
            }
            if (!dir.isDirectory())
            {
                Logger2.showErrorToast(getApplicationContext(),"Error: Download directory is not writable!");
            } else {
                // The existence check uses the fileName field, not the name typed at the end of
                // the path field.
                File checkIfExists = new File(saveDir + "/" + this.fileName);
                if ((checkIfExists.exists()) && (SettingsActivity.getOverwrite(activity) == 1)) {
                    // newDownload is false, so the rename dialog shows only the name field.
                    showRenameDialog(download, activity, null, false, true, this.handler2, false);
                }
                else if(!checkSdCard())
                {
                    Logger2.showErrorToast(getApplicationContext(), "Error: SD card is not mounted");
                }
                else
                {
                    startDownload(false);
                }

            }

        }
    }


    public void onDownloadComplete(String msg)
    {
        // The msg argument is overwritten: the toast is rebuilt from contentLength and endTime
        // minus startTime, reading as the formatted size, then "transferred in", then the
        // duration.
        String tfString = FormatUtils.formatSize(download.contentLength);
        String timeString = FormatUtils.formatDuration(download.endTime - download.startTime, 1.0D);
        msg = tfString + " transferred in " + timeString;

        Logger2.showToast(getApplicationContext(), msg);
        enableOpenButton();
        showDownloadState();
    	this.progressBar.setComplete();
    	
        this.sizeText.setText(this.download.sizeText);
        this.timeText.setText("Time: " + this.download.elapsedTimeText);
        this.speedText.setText("Complete");
    }

    public void  onDownloadFailed()
    {
        // The alert shows the download's error message followed by AppConfig.errorSuggestionsHtml,
        // then the controls return to the start state.
        Logger2.showAlert("Download failed", this.download.errorMessage + AppConfig.errorSuggestionsHtml, activity);

        showDownloadState();
        this.speedText.setText("Failed");
    }

    public void onDownloadCanceled()
    {
        // Canceled and paused clear the size and time labels and put their own word in the speed
        // label.
        Logger2.showToast(activity,  "Download canceled");

        showDownloadState();
        if (this.sizeText != null)
            this.sizeText.setText("");
        if (this.timeText  != null)
            this.timeText.setText("");
        if (this.progressBar != null) {
        	this.speedText.setText("Canceled");
            this.progressBar.invalidate();
        }
    }

    public void onDownloadPaused()
    {
        Logger2.showToast(activity,  "Download Paused");


        showDownloadState();

        if (this.sizeText != null)
            this.sizeText.setText("");
        if (this.timeText  != null)
            this.timeText.setText("");
        if (this.progressBar != null) {
        	this.speedText.setText("Paused");
            this.progressBar.invalidate();
        }
    }
    
    /**
     * Called with new speed text; the debug view shows download.debugLogBuffer only with
     * AppConfig.debugMode on, and is otherwise emptied without its visibility changing.
     */
    public void updateSpeedText(String speed)
    {
        if (this.progressBar != null) {
        	this.speedText.setText(speed);
            this.progressBar.invalidate();
            if(this.download!=null && AppConfig.debugMode) {
                this.debugText.setVisibility(View.VISIBLE);
                this.debugText.setText(this.download.debugLogBuffer);
            }
            else
            {
                this.debugText.setText("");
            }
        }
    }

    public void disableOpenButton()
    {
        this.openButton.setEnabled(false);
    }
    
    public void enableOpenButton()
    {
        this.openButton.setEnabled(true);
    }
    
    final void showStopState()
    {
    	// Running look: both buttons get the stop icon, the segment labels are emptied, the URL
    	// and path fields are locked, and browse and settings get the in-progress listeners;
    	// showDownloadState undoes each of these.
    	downloadRightButton.setBackgroundResource(DrawableId.stop_big);
        downloadMiddleButton.setBackgroundResource(DrawableId.stop_big);
        segmentsMiddleText.setText("");
        segmentsRightText.setText("");
        this.urlText.setEnabled(false);
        this.localPathEdit.setEnabled(false);

        setBrowseListener(false);
        setSettingsListener(false);
    }
    final void showDownloadState()
    {
        downloadRightButton.setBackgroundResource(DrawableId.download_big);
        downloadMiddleButton.setBackgroundResource(DrawableId.download_big);
        // Labels read like x3 for three chunks and are read from settings each time, so a changed
        // setting shows up on the next reset.
        segmentsRightText.setText("x"+SettingsActivity.getNumChunks(activity));
        segmentsMiddleText.setText("x" + SettingsActivity.getNumChunks(activity));
        this.localPathEdit.setEnabled(true);
        this.urlText.setEnabled(true);

        setBrowseListener(true);
        setSettingsListener(true);
    }
    
    @Override
    public void openSettings()
    {
        showSettings();
    }
    public void showSettings()
    {
        // Opened for a result with RequestCode.SETTINGS; onActivityResult ends every result with a
        // progress redraw.
        startActivityForResult(createSettingsIntent(), RequestCode.SETTINGS);
    }
    public Intent createSettingsIntent()
    {
        return new Intent(this.getBaseContext(), SettingsActivity.class);
    }
    public Intent createFileBrowserIntent()
    {
        // The folder picker is BaseDownloaderActivity, whose RESULT_FOLDER_CHOSEN code
        // onActivityResult checks.
        return new Intent(this, BaseDownloaderActivity.class);
    }


	@Override
	public void onBackPressed() {
		// The back key does nothing here, so leaving goes through quitApp and its confirmation.
		return;
	}

    @Override
    public void quitApp() {
        confirmCancel(this, true);
    }


    public void confirmCancel(Activity activity,boolean quitOnly)
	{

      // The prompt reads Pause when pausing is enabled and otherwise asks to cancel and exit;
      // whether the current download is active is passed to handleExit.
      new DownloadHelper().handleExit(activity,quitOnly,SettingsActivity.isPauseEnabled(activity)?"Pause":"Cancel download and Exit?",DownloadHelper.isDownloadActive(download));
	}
    
    public void  setupListeners()
    {

        	// Must run before any listener below is attached, because each one targets a view it
        	// looks up.
        	this.findViews();


            setSettingsListener(true);
        if(downloadRightButton!=null)
            downloadRightButton.setOnClickListener(new GoClickListener(this));
        setDownloadMiddleClickListener();
        setBrowseListener(true);
        // The URL field and the path field each get their own text watcher, and both start buttons
        // get a GoClickListener.
        this.urlText.addTextChangedListener(new NameTextWatcher(this));
        this.localPathEdit.addTextChangedListener(new LastDirTextWatcher(this));
        setOpenClickListener();
    }

    /**
     * idle true attaches InvokeClickListener, false attaches InProgressClickListener; nothing
     * changes when the button is absent.
     */
    private void setSettingsListener(boolean idle) {


        if(settingsButton!=null) {
            if(idle)
                settingsButton.setOnClickListener(new InvokeClickListener(this));
            else
                settingsButton.setOnClickListener(new InProgressClickListener(this));
        }
    }
    private void setBrowseListener(boolean idle) {


        // idle true attaches StopClickListener, false attaches InProgressClickListener, so
        // browsing is blocked while a download runs.
        if(idle)
            browseButton.setOnClickListener(new StopClickListener(this));
        else
            browseButton.setOnClickListener(new InProgressClickListener(this));

    }

    /**
     * True only when storage reports mounted and saveDir exists or can be created; a failed mkdirs
     * returns false. saveDir must be non-null, because new File(null) throws.
     */
    public boolean checkSdCard() {
        boolean ready = false;
        if ("mounted".equals(Environment.getExternalStorageState())) {
    	       	    	
        	File dir = new File(this.saveDir);
        	if (!dir.exists()){
        		if(!dir.mkdirs()){
                Logger2.logError(logTag, "Could not create dir");
                    return ready;
               }
        	}
    	ready = true;
    	}

	    return ready;
    }



    public void showPauseConfirm(final Activity activity,final boolean pausable)
    {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

       	
      String action = "Pause";

       	  // The word is Pause unless clipboardWatchDefault is set and the download is not
       	  // pausable, in which case it is Cancel.
       	  if(AppConfig.clipboardWatchDefault && !pausable)
       	 {
       		 action="Cancel";
       	 }

    	dialog.setTitle("Please Confirm");
    	dialog.setMessage(action + " download?");

        AlertDialog alert = dialog.create();
    	// Yes runs StopDownloadClickListener with the pausable flag and No only dismisses;
    	// setButton and setButton2 are the older AlertDialog button setters.
    	final StopDownloadClickListener listenPause = new StopDownloadClickListener(this, pausable, activity);
    	final DismissDialogClickListener listenCancel = new DismissDialogClickListener(alert);
        alert.setButton("Yes, "+action, listenPause);
	      

	      alert.setButton2("No", listenCancel);

   	      alert.show();

    }
    
    /**
     * Validation comes first: an empty or unsupported URL shows a dialog and returns. The HTTPS
     * dialog appears only when showHttpsNotice is set.
     */
    public void onGoClicked()
    {
        // An empty or unsupported URL never gets past this check.
        if (((""+this.urlText.getText()).equals("")) || (!DownloadHelper.checkUrlSupported(getApplicationContext(), ""+this.urlText.getText())))
        {
            if(("" + this.urlText.getText()).toUpperCase().startsWith("HTTPS") && AppConfig.showHttpsNotice) {
                ReportClickListener okListener = new ReportClickListener(this);
                NoOpClickListener cancelListener = new NoOpClickListener();
                String title="HTTPS links Not Supported";
                String msg = AppConfig.getHttpsNotice();
                SpannableString msgSpan = new SpannableString(msg);
                Logger2.showConfirmDialog(title,msgSpan,activity,"Install "+AppConfig.defaultUserAgent ,okListener ,
                        "Cancel", cancelListener,true);
            }
            else {
                String title="URL is empty or invalid";
                String msg = AppConfig.getUsageText();
                Logger2.showMessageDialog(title,msg,activity);
            }
    		return;
        
        }

        // Only the trimmed copy is used from here on.
        String newUrlStr = (""+this.urlText.getText()).trim();
        
        
        // The first press with no download builds one from the URL field; an existing download
        // keeps its own urlPath unless it has none.
        if(download==null)
            createDownload();

        if(download.urlPath== null)
        {
            download.urlPath = newUrlStr;
        }
            

       // Branch order: running asks to pause or cancel depending on the pause setting, pausing or
       // canceling only asks the user to wait, paused or failed with pausing enabled offers the
       // previous download, and anything else goes to startSaveDownload.
       if(newUrlStr.equals("")) {
            Logger2.showToast(getApplicationContext(),"Use your browser or paste a Url to download. For instructions see Help menu" );
        }
        else if ((SettingsActivity.isPauseEnabled(activity)) && (this.download!=null) && (this.download.status == DownloadStatus.DOWNLOAD_RUNNING) )
        {
        	//if progress running, stop it on button click
        	
        	showPauseConfirm(activity,true);
        	

        }
        else if ((!SettingsActivity.isPauseEnabled(activity)) && (this.download!=null) && (this.download.status == DownloadStatus.DOWNLOAD_RUNNING) )
        {
        	//if progress running, stop it on button click
        	

        	showPauseConfirm(activity,false);


        } else if((this.download!=null) && (this.download.status == DownloadStatus.DOWNLOAD_PAUSING))
        {
        	Logger2.showToast(getApplicationContext(), "Pausing in progress, Please wait");
        }
        else if((this.download!=null) && (this.download.status == DownloadStatus.DOWNLOAD_CANCELING))
        {
        	Logger2.showToast(getApplicationContext(), "Canceling in progress, Please wait");
        }
        else if((this.download!=null) && ((this.download.status == DownloadStatus.DOWNLOAD_PAUSED)||(this.download.status == DownloadStatus.DOWNLOAD_FAILED)) && (SettingsActivity.isPauseEnabled(activity)))
        {
        	// A failed download counts as resumable here only with pausing enabled; otherwise it
        	// starts again through startSaveDownload.
        	Logger2.showToast(getApplicationContext(), "Found Previous Download");
        	DownloadHelper.showFoundDownloadDialog(this.download, activity,null, true, true,this.handler2);
        }
        else
        {
            startSaveDownload();
        }

    }




    public void findViews()
    {
        // Every view field is looked up in the layout from setContentView; a missing id gives
        // null, and the setTextColor calls right after would throw.
        this.speedText = ((TextView)findViewById(ViewIds.SPEED));
        this.speedText.setTextColor(Color.GREEN);
        this.timeText = ((TextView)findViewById(ViewIds.TIME));
        this.timeText.setTextColor(Color.GREEN);
        this.browseButton = (ImageButton)findViewById(ViewIds.BROWSE);
        this.downloadRightButton = (ImageButton)findViewById(ViewIds.DOWNLOAD_RIGHT);
        this.downloadMiddleButton = (ImageButton)findViewById(ViewIds.DOWNLOAD_MIDDLE);
        this.segmentsMiddleText = ((TextView)findViewById(ViewIds.SETTINGS_SEGMENTS_MIDDLE));
        this.segmentsMiddleText.setTextColor(Color.WHITE);
        // Segment labels start as x followed by the configured chunk count.
        this.segmentsMiddleText.setText("x"+SettingsActivity.getNumChunks(activity));

        this.segmentsRightText = ((TextView)findViewById(ViewIds.SETTINGS_SEGMENTS_RIGHT));
        this.segmentsRightText.setTextColor(Color.WHITE);
        this.segmentsRightText.setText("x"+SettingsActivity.getNumChunks(activity));


        this.segmentsText = ((TextView)findViewById(ViewIds.SETTINGS_SEGMENTS));
        this.segmentsText.setTextColor(Color.WHITE);


        // Landscape picks the right-hand controls, the same layout as the landscape branch of
        // onConfigurationChanged.
        if(Logger2.getOrientation(activity)==Configuration.ORIENTATION_LANDSCAPE)
        {
            downloadMiddleButton.setVisibility(View.GONE);
            segmentsMiddleText.setVisibility(View.GONE);

            downloadRightButton.setVisibility(View.VISIBLE);
            segmentsRightText.setVisibility(View.VISIBLE);
        }
        else  {
            downloadMiddleButton.setVisibility(View.VISIBLE);
            segmentsMiddleText.setVisibility(View.VISIBLE);
            downloadRightButton.setVisibility(View.GONE);
            segmentsRightText.setVisibility(View.GONE);
        }

        this.sizeText = ((TextView)findViewById(ViewIds.SIZE));
        this.sizeText.setTextColor(Color.GREEN);
        this.settingsButton = ((ImageButton)findViewById(ViewIds.SETTINGS));
        this.progressBar = ((SegmentedDownloadProgressBar)findViewById(ViewIds.PROGRESS));
        this.openButton = ((TextView)findViewById(ViewIds.OPEN));
        this.urlText = ((TextView)findViewById(ViewIds.URL_PATH));
        this.localPathEdit = ((EditText)findViewById(ViewIds.LOCAL_PATH));
        this.debugText= ((TextView)findViewById(ViewIds.DEBUG_TEXT));

    }



    public void setOpenClickListener()
    {
        // The open button's click goes to ActionClickListener, while enableOpenButton and
        // disableOpenButton decide whether it can fire.
        this.openButton.setOnClickListener(new ActionClickListener(this));
    }

    public void openDownloadedFile()
    {
        // Needs a non-null download; the path comes from download.getFilePath.
        StreamUtils.openFile(activity, download.getFilePath());
    }



	public void startDownload(boolean resume) {

        // handler2 receives codes 1004 and 1005 before anything else, then completeOnce is armed
        // for onResume and the large-file toast is allowed again.
        Logger2.sendMessage(handler2 , 1004);
        Logger2.sendMessage(handler2 , 1005);
        completeOnce=true;
        largeFileWarned = false;
        Logger2.log(logTag, "startDownload, CompleteOnce="+completeOnce);
        // A queue that was never loaded is loaded and not cleared; otherwise a fresh start clears
        // it and a resume keeps it.
        if(DownloadQueue.downloads==null)
           DownloadQueue.load(activity);
        else if(!resume)
           DownloadQueue.clear();


        // Only a failed or paused download is actually resumed; resume true with any other status
        // starts from scratch.
        if(resume && (download.status==DownloadStatus.DOWNLOAD_FAILED || download.status==DownloadStatus.DOWNLOAD_PAUSED))
            DownloadHelper.resumeDownload(activity,download,false);
		else
            DownloadHelper.startDownload(activity, download, false);
   }

    private void registerDownloadReceiver()
    {
        registerReceiver(this.downloadReceiver, new IntentFilter(AppConfig.ACTION_DOWNLOAD_STARTED));
    }

    public void startTimerIfNeeded()
    {
        // Starts a polling thread only when none exists or the last one was told to stop.
        if ((this.timerThread == null) || (this.timerStopped))
        {
            Logger2.log("startDownload","Time Listener starting");
            startTimeListener();
        }
    }
  
    public void setDownloadMiddleClickListener()
    {

            // The middle button gets the same GoClickListener as the right one, so both run the
            // same start logic.
            this.downloadMiddleButton.setOnClickListener(new GoClickListener(this));

    }
    
    /**
     * Decides what an incoming link does: the same URL is ignored, a different one while running
     * only shows a toast, a different one while paused or failed with pausing enabled is held in
     * pendingUri behind the found-paused dialog, and otherwise it becomes pendingUri and
     * startNewDownload runs.
     */
    public void handleUri(Uri uri)
    {
        pendingFileName = null;
        // pendingText is cleared because startNewDownload prefers it, and an old shared text would
        // otherwise win over this URI.
        pendingText = null;
        Logger2.log("************** URI", uri.toString());
        if(download!= null && uri!= null && uri.toString().equals(download.urlPath))
        {
            //same download, do nothing

        }
        else if ((download!= null) && (this.download.status == DownloadStatus.DOWNLOAD_RUNNING) && (uri!=null && !(uri.toString().equals(this.download.urlPath))) )
        {

            Logger2.showLongToast(getApplicationContext(), "Another Download is in Progress!");
            // if current download running then exit, do nothing
        }
        else if ((download!= null) && ((this.download.status == DownloadStatus.DOWNLOAD_PAUSED)||(this.download.status == DownloadStatus.DOWNLOAD_FAILED)) && (uri!=null && !uri.toString().equals(this.download.urlPath)) && (SettingsActivity.isPauseEnabled(activity)))
        {
            this.pendingUri=uri;
            DownloadHelper.showFoundPausedDialog(download, activity, null, false, true,this.handler2);

        }
        else if(uri!= null)
        {
            this.pendingUri=uri;

            startNewDownload();
        }

    }
    /**
     * Clears the labels and the bar, fills the URL field and saveDir from the pending link, builds
     * a new Download from the field, and may start the background resolve; nothing here starts the
     * transfer.
     */
    public void startNewDownload()
    {

        disableOpenButton();
        if(timeText!=null)
            timeText.setText("");
        if(sizeText!=null)
            sizeText.setText("");
        if(progressBar!=null) {
            progressBar.reset();
        }


        // pendingText wins when both are set.
        if(pendingText!= null)
            setNewDownload(pendingText);
        else if(pendingUri!=null)
            setNewDownload(pendingUri.toString());

        createDownload();
        checkContentDisposition();

    }

    /**
     * Shared-text counterpart of handleUri: EXTRA_TEXT is the link and the basename extra becomes
     * fileName. Unlike handleUri, a failed download does not lead to the found-paused dialog here.
     */
    public void handleBundle(Bundle bundle)
    {


        String text = bundle.getString(Intent.EXTRA_TEXT);
        Logger2.log("************** Bundle", String.valueOf(text));
        pendingFileName=null;
        fileName=bundle.getString("basename");
        // Slashes and colons are removed, not replaced; for example, dir/a:b.zip becomes
        // dirab.zip.
        if(fileName!=null)
            fileName = fileName.replaceAll("/","").replaceAll(":","");
        if(download!= null && text!=null && text.equals(download.urlPath))
        {
            //same download, do nothing
        }
        else if ((this.download!= null ) && (this.download.status == DownloadStatus.DOWNLOAD_RUNNING) && (text!=null && !text.equals(this.download.urlPath)))
        {
            // if current download running then exit, do nothing
            Logger2.showToast(getApplicationContext(), "Another download is in progress!");
        }
        else if ((this.download!= null) && (this.download.status == DownloadStatus.DOWNLOAD_PAUSED) && (SettingsActivity.isPauseEnabled(activity)) && (text!=null && !text.equals(this.download.urlPath)))
        {
            this.pendingText=text;
             DownloadHelper.showFoundPausedDialog(download, activity, null, false, true,this.handler2);
        }
        else if(text!= null)
        {
            this.pendingText=text;

            startNewDownload();
        }




    }
    private void initHandler()
    {
        // Created only once, so later calls keep the handler that the download and dialogs already
        // hold.
        if(this.handler2 == null)
        {
            handler2=new DownloadProgressHandler(this);
        }

    }


    public void handleMessage(Message msg)
    {

    }

    /**
     * The dialog is prefilled with d.fileName and checked with DownloadHelper.checkFileExists. OK
     * goes to RenameClickListener, Cancel and back-key cancel go to the dismiss listeners with
     * finishOnClose, and Cancel All appears only for a new download.
     */
    public void showRenameDialog(final Download d, Activity callerActivity, SimpleAdapter adapter, boolean finishOnClose, final boolean deleteTemp, Handler handler, boolean newDownload)
    {
        AlertDialog alert = new AlertDialog.Builder(callerActivity).create();
        EditText editText = new EditText(callerActivity);
        RelativeLayout layout = new RelativeLayout(callerActivity);
        // Fixed view ids let the RelativeLayout rules below refer to the views; each setId must
        // stay before any rule that reads that view's getId.
        layout.setId(1005);
        TextView explain = new TextView(callerActivity);
        if(d.isUpload)
            explain.setText("New File");
        else
            explain.setText("Auto-Rename");
        final CheckBox autoRenameCheckBox=new CheckBox(callerActivity);
        TextView applyToAllLabel=new TextView(callerActivity);
        applyToAllLabel.setText("Apply Action to All Files");
        final CheckBox applyToAllCheckBox=new CheckBox(callerActivity);

        // Without newDownload the dialog holds only the name field; with it, an auto-rename
        // checkbox and an apply-to-all checkbox are added under the field, each with its label on
        // the left.
        if(!newDownload) {
            alert.setView(editText);
        }
        else {
            // Padding is 5 pixels on each side.
            int dp5 = 5;

            RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layout.addView(editText, p1);
            editText.setId(1022);

            RelativeLayout.LayoutParams p23 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p23.addRule(RelativeLayout.BELOW, editText.getId());
            p23.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layout.addView(autoRenameCheckBox, p23);
            autoRenameCheckBox.setId(1023);

            RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            p2.addRule(RelativeLayout.ALIGN_BASELINE, autoRenameCheckBox.getId());
            layout.addView(explain, p2);

            RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p3.addRule(RelativeLayout.BELOW, autoRenameCheckBox.getId());
            p3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layout.addView(applyToAllCheckBox, p3);
            applyToAllCheckBox.setId(1015);

            RelativeLayout.LayoutParams p4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            p4.addRule(RelativeLayout.ALIGN_BASELINE, applyToAllCheckBox.getId());
            layout.addView(applyToAllLabel, p4);


            layout.setPadding(dp5,dp5,dp5,dp5);
            alert.setView(layout);
        }
        alert.setTitle("Rename File");

       editText.setText(d.fileName);
        editText.setEnabled(true);
        editText.setVisibility(View.VISIBLE);
        editText.setSingleLine();

        try {

            // Any exception from the existence check is printed and the dialog is still shown.
            DownloadHelper.checkFileExists(editText, d, alert, deleteTemp, null);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The auto-rename checkbox works on the same download and name field as the dialog.
        autoRenameCheckBox.setOnClickListener(new FileNameCheckListener(d, editText));


        editText.addTextChangedListener(new DownloadFieldWatcher(this, editText, d, alert));

       // The OK listener receives the field, deleteTemp, the download, the adapter, the handler
       // and finishOnClose.
       alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new RenameClickListener(this, editText, deleteTemp, d, adapter, handler, finishOnClose, callerActivity));
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel", new DialogDismissOkListener(this, alert, finishOnClose, callerActivity));
        if(newDownload) {
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel All", new DialogDismissConfirmListener(this, alert, finishOnClose, callerActivity));
        }
        alert.setOnCancelListener(new DialogDismissCancelListener(this, alert, finishOnClose, callerActivity));
        // Touching outside the dialog does not close it, so only its buttons or the back key end
        // it.
        alert.setCanceledOnTouchOutside(false);


        alert.show();



    }


}
