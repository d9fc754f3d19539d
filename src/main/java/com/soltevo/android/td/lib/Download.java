/*
 * Runs one HTTP transfer, a download or an upload, split across Downloader threads that each cover
 * one byte range of the same target. start checks storage and the target, builds the downloaders
 * array, sets RUNNING and continues on a StartTask thread, while setConnectionMode probes the
 * length, can preallocate the file and launches the first downloaders. A timer thread running
 * runTimerLoop calls tick, which sums bytes and speed over all downloaders and lets
 * checkDownloaders turn their flags into PAUSED, CANCELED, FAILED or COMPLETED. The onDownloader*
 * callbacks chain further launches or split the largest unread range into a new slot. Every status
 * change passes through setStatus, which stores it via DownloadQueue.store when persistent, shows
 * notifications and hands the download to DownloadQueue.schedule.
 */
package com.soltevo.android.td.lib;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.RemoteViews;

import com.soltevo.android.base.AppUtils;
import com.soltevo.android.base.ImageLoader;
import com.soltevo.android.base.Logger2;
import com.soltevo.android.base.ProgressBinder;
import com.soltevo.android.base.StreamUtils;
import com.soltevo.android.base.Toasts;
import com.soltevo.android.resources.LayoutIds;
import com.soltevo.android.resources.ViewIds;
import com.soltevo.android.td.lib.queue.DownloadQueue;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.DownloadStatus;
import com.soltevo.android.td.prefs.SettingsActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

public class Download
{
	/**
	 * Static and shared by every instance; each constructor call overwrites it in initContext, and
	 * downloaders and settings lookups read it.
	 */
	public static Context appContext;
	public static String LOG_TAG = "Download";
	/**
	 * Chunk layout loaded by restoreState or written by saveChunks; when non-empty, start sizes
	 * downloaders by it and startDownloader resumes slot i from entry i.
	 */
	public ArrayList<Chunk> savedChunks;
	public String username;
	public String password;
	public String sizeText;
	public boolean largeFile;
	public String accountToken;
	public boolean isConnecting;
	public boolean isStalled;
	/**
	 * Chunks of the reading downloaders only, refreshed by tick when segment details are shown.
	 */
	public ArrayList<Chunk> activeChunks;
	/**
	 * True only while allocateFileSpace runs; clearing it through cancelFileCreation makes the
	 * allocation loop return false before its next step.
	 */
	public boolean creatingEmptyFile;
	/**
	 * Bytes allocated so far; while creatingEmptyFile, updateProgress turns it into a percentage
	 * of contentLength.
	 */
	long preallocatedBytes;
	/**
	 * Counts wait-message refreshes; its value modulo 4 gives the number of animated dots.
	 */
	private int animationTick;
	RemoteViews notificationView;
	Notification notification;
	/**
	 * Set by the failure phase of checkDownloaders and cleared at the start of each pass;
	 * showNotification reads it to decide whether a paused download keeps its notification.
	 */
	private boolean failurePending;
	/**
	 * Speed over the current sample window, used as the shown speed when the speed mode setting is
	 * 1.
	 */
	private long smoothedSpeed;
	private int stallCounter;
	/**
	 * True when preallocation was aborted; lets checkDownloaders complete a pause or cancel
	 * without downloaders and keeps stored chunk rows in saveChunks.
	 */
	private boolean allocationAborted;
	/**
	 * True from setConnectionMode until the first downloader is launched, so a pause or cancel
	 * arriving during the length probe still completes.
	 */
	private boolean startingUp;
	public boolean singleConnection;
	public String accountName;
	public String alternateUrl;
	public boolean fileDeleted;
	/**
	 * Notification id in use: the shared id, or seqId when multiple notifications are enabled.
	 */
	public int notifyid;
	public String folderName;
	public String remoteFileName;
	public String folderId;
	public boolean deleted;
	public boolean queueOnly;
	public String thumbnailLink;
	DownloadStatus previousStatus;
	public String md5;
	public boolean shareTransferLink;
	public boolean allDownloadersStarted;
	public boolean autoRetry;
	public boolean inTrash;
	public Handler mainHandler;
	public boolean timerStopped;
	/**
	 * Identifies the current Java timer thread; runTimerLoop exits once it no longer matches, so a
	 * restarted timer ends the old loop.
	 */
	public volatile Thread timerThread;
	public String description;
	public String speedText;
	public double speed;
	public long timeRemaining;
	public long elapsedTime;
	public long pausedDuration;
	public String extraInfo = "";
	public String totalSizeText = "";
	public long startTime = 0;
	public long endTime = 0;
	public DownloadStatus status = DownloadStatus.DOWNLOAD_PENDING;
	/**
	 * Monitor for stopTimer; it guards timerStopped and is notified when the timer stops.
	 */
	public Object timerLock = new Object();
	public boolean nativeTimer = false;
	public String remainingTimeText = "";
	public String elapsedTimeText = "";
	/**
	 * -1 means not yet stored; setStatus inserts the record on the first change of a persistent
	 * download.
	 */
	public int seqId = -1;
	public String fileId = null;
	public boolean queued = false;
	public String errorMessage = null;
	/**
	 * Total bytes across all slots, recomputed on every updateSpeed.
	 */
	public long bytesRead = 0;
	public boolean normalMode = false;
	private int resetRetry = 0;
	public Context context = null;
	public boolean readyToStart = false;
	protected String host = null;
	/**
	 * Fields from here on are plain state; those read by the chunk and timing logic are set by
	 * start, reset and restoreState.
	 */
	private boolean resumedFromDisk = false;
	public boolean notifiedFinished = false;
	public boolean renamePending = false;
	public boolean persistent = false;
	public boolean alreadyNotifiedComplete = false;
	public String downloadLink = null;
	public boolean turboMode = false;
	public boolean resumable = false;
	public boolean deleteFromDriveAfterTransfer = false;
	public boolean notifyOnFinish = false;
	private boolean isPaused = false;
	private long speedSampleStart = 0;
	boolean resumingChunks = false;
	public Hashtable headers = new Hashtable<>();
	public boolean redirected = false;
	public boolean listThumbnailLoaded = false;
	public boolean isUpload = false;
	boolean notifThumbnailLoaded = false;
	public boolean deleteFileWhenDone = false;
	public String responseBody = "";
	public String responseError = "";
	public int autoRetryTrials = 0;
	public StringBuilder debugLogBuffer = new StringBuilder();
	public boolean overwrite = false;
	/**
	 * Offset every upload slot starts from; startDownloader also counts it as already read.
	 */
	public long uploadOffset = 0;
	public String uploadUrl = "EMPTY_URL";
	public long originalLength = 0;
	public boolean stopLaunchingDownloaders = false;
	private long speedBaseBytes = 0;
	public String saveDirectory;
	public String fileName;
	public String displayName;
	public int maxDownloaders;
	public String urlPath;
	public String date;
	/**
	 * One slot per range; onDownloaderCompleted grows it by one for each split, and slots may stay
	 * null until launched.
	 */
	public Downloader[] downloaders;
	/**
	 * Total size in bytes; Long.MAX_VALUE stands for an unknown size and forces a single plain
	 * connection.
	 */
	public long contentLength;
	public int progressPercent;
	public String transferType;
	public boolean finalized = false;
	public boolean restart = false;
	public boolean checkRegistry = false;

	public Download() {
	}

	/**
	 * Fills the transfer fields from the caller; type "U" marks an upload, and contentLength and
	 * originalLength both start at length. turboMode is taken from AppConfig.allowHttps. Then
	 * binds the main-thread handler and reads host credentials.
	 */
	public Download(Context context,
			String localDir,
			String fileBaseName,
			int maxDownloaders,
			String urlPath,
			DownloadStatus status,
			String date,
			int seqid,
			long length,
			int progressPercent,
			boolean normalMode,
			boolean persistent,
			String fileID, String type )
	{
		this.saveDirectory = localDir;
		this.fileName = fileBaseName;
		this.displayName = fileBaseName;
		this.context = context;
		this.maxDownloaders = maxDownloaders;
		this.urlPath = urlPath;
		this.status = status;
		this.date = date;
		this.seqId = seqid;
		this.transferType = type;
		if( type != null && type.equals("U") )
		{
			isUpload = true;
		}
		downloaders = null;
		this.contentLength = length;
		this.originalLength = length;
		this.progressPercent = progressPercent;
		this.normalMode = normalMode;
		this.persistent = persistent;
		this.fileId = fileID;
		turboMode = AppConfig.allowHttps;
		initContext(context);
		prepare();
		loadHostCredentials();
	}

	/**
	 * Stores context as the static appContext and creates mainHandler on its main looper, which
	 * reportError and addError post to.
	 */
	private void initContext(Context context)
	{
		appContext = context;
		mainHandler = new Handler( context.getMainLooper());
	}

	/**
	 * For resumable transfers not yet completed, stores the lowercased URL host and copies
	 * username and password from the LibRegistry.hostCredentials entry under that host when one
	 * exists. A malformed urlPath makes new URI throw; the exception is only logged and the
	 * credentials stay unchanged.
	 */
	private void loadHostCredentials()
	{
		if( resumable && status != DownloadStatus.DOWNLOAD_COMPLETED )
		{
			try{
				URI uri = new URI(urlPath);
				if( uri!=null && uri.getHost()!=null)
				{
					host = uri.getHost().toLowerCase();
				}

				if( LibRegistry.hostCredentials != null && uri != null && uri.getHost()!=null )
				{
					if( LibRegistry.hostCredentials.containsKey(uri.getHost().toLowerCase()))
					{
						HostCredentials hc = (HostCredentials) LibRegistry.hostCredentials.get( uri.getHost().toLowerCase() );
						username = hc.getUsername();
						password = hc.getPassword();
					}
				}
			}catch( Exception ex )
			{
				Logger2.warn(LOG_TAG, "Exception: "+ ex.getMessage() );
			}
		}
	}

	private void prepare()
	{
	}

	/**
	 * Resets per-run error state, builds the downloaders array, checks storage and the target,
	 * then marks the download RUNNING and continues on a low-priority StartTask thread so the
	 * caller is not blocked. When resuming, restoreState must run first, because savedChunks
	 * decides the array size.
	 */
	public void start()
	{
		Logger2.info(LOG_TAG, "start");
		DownloadHelper.init(context);
		// A manual start clears the retry count; an automatic retry keeps counting toward its
		// limit.
		if( !autoRetry )
		{
			autoRetryTrials=0;
		}
		stallCounter=0;
		errorMessage=null;
		allDownloadersStarted = false;
		// One slot per saved chunk when resuming, else maxDownloaders slots; e.g. 3 saved chunks
		// give 3 slots even if maxDownloaders is now 8.
		if( savedChunks != null && savedChunks.size() > 0 )
		{
			downloaders = new Downloader[savedChunks.size()] ;
		}else{
			downloaders = new Downloader[maxDownloaders] ;
		}
		// Pre-builds a Downloader for each saved chunk of a resumed run; startDownloader replaces
		// the object in that slot when it launches the index.
		if( status == DownloadStatus.DOWNLOAD_RESUMED && savedChunks != null )
		{
			for (int i = 0;i<maxDownloaders;i++)
			{
				downloaders[i] = new Downloader(isUpload?uploadUrl:String.valueOf(urlPath), saveDirectory + "/" + fileName, appContext, savedChunks.get(i).startBytes, savedChunks.get(i).endBytes, savedChunks.get(i).totalBytesRead, SettingsActivity.getBufferSizeBytes(appContext), i, savedChunks.get(i).origByteStart, this);
				// Example: origByteStart 0, totalBytesRead 500 and endBytes 500 mean nothing is
				// left to read.
				if( savedChunks.get(i).origByteStart + savedChunks.get(i).totalBytesRead == savedChunks.get(i).endBytes )
				{
					// chunk was already fully read before
					downloaders[i].completed = true;
				}
			}
		}

		// Without mounted external storage the download fails at once and no thread is started.
		if( !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
		{
			reportError("Error: SD card is not mounted");
			setStatus(DownloadStatus.DOWNLOAD_FAILED,true);
			return;
		}
		if( !isUpload)
		{
			if( !ensureDirectory())
			{
				return;
			}
		}else{
			if( !checkUploadReady())
			{
				return;
			}
		}

		// Saved chunks are continued for resumed downloads, and for resumed uploads only with
		// AppConfig.uploadResumeEnabled; startDownloader reads resumingChunks to choose between
		// saved and fresh ranges.
		if( isUpload && status == DownloadStatus.DOWNLOAD_RESUMED && AppConfig.uploadResumeEnabled )
		{
			resumingChunks=true;
		}else{
			if( !isUpload && status == DownloadStatus.DOWNLOAD_RESUMED)
			{
				resumingChunks=true;
			}
			else{
				resumingChunks=false;
			}
		}
		// Keeps the status the run came from, e.g. RESUMED, before it is overwritten with RUNNING.
		previousStatus = status;
		Logger2.info(LOG_TAG,"Update Status to Running");
		setStatus(DownloadStatus.DOWNLOAD_RUNNING,true);
		Thread startThread = new Thread(new StartTask(this));
		startThread.setPriority(Thread.MIN_PRIORITY);
		startThread.start();
	}

	/**
	 * Chooses single or multi connection from settings, starts the progress timer, determines
	 * contentLength, optionally preallocates the file and launches the first downloaders. In
	 * single-connection mode only slot 0 is started here, and onDownloaderStarted launches each
	 * following slot.
	 */
	public void setConnectionMode()
	{
		Logger2.info(LOG_TAG,"Set conn mode");
		if( SettingsActivity.isConnModeDefault(context) )
		{
			singleConnection = true;
		}else{
			singleConnection = false;
		}
		// Cleared so an abort from an earlier run does not let a new pause or cancel finish early.
		allocationAborted =false;

		startingUp=true;
		// The timer starts before the probe and allocation so tick can already show Connecting or
		// Allocating Space.
		startTimer();
		if( !isUpload )
		{
			try{
				// When preallocation is aborted, allocationAborted lets a pending pause or cancel
				// complete without downloaders.
				if( AppConfig.allowPreallocation && SettingsActivity.isPreallocateFileSize(context) && !createEmptyFile())
				{
					allocationAborted = true;
					return;
				}

				if( !AppConfig.nativeDownloads )
				{
					// validates the url
					new URL(String.valueOf(urlPath));
				}

				Logger2.info(LOG_TAG,"setContentLength start");
				// Length is probed only for segmented downloads; normal mode, one connection and
				// single-connection mode keep the stored contentLength.
				if(!normalMode && maxDownloaders!=1 && !singleConnection)
				{
					setContentLength(getContentLength());
				}
				if( contentLength == Long.MAX_VALUE )
				{
					normalMode=true;
					maxDownloaders=1;
				}
				Logger2.info(LOG_TAG,"setContentLength end");
			}catch( Exception ex )
			{
				ex.printStackTrace();
				reportError(fileName + ": Could not get file size: " + ex.getMessage());
				setStatus(DownloadStatus.DOWNLOAD_FAILED,true);
				return;
			}
		}else{
			// For uploads the length is the local file's size; a missing file leaves contentLength
			// as it was.
			File file = new File(getFilePath());
			if( file.exists() )
			{
				setContentLength(file.length());
			}
		}
		Logger2.info(LOG_TAG,"Check contentLength");

		// A multi-range download needs a positive length to divide; uploads and single-connection
		// transfers may start without one.
		if( contentLength > 0 || isUpload || maxDownloaders==1 || singleConnection)
		{
			Logger2.info(LOG_TAG,"Start timing");
			// startTime is the base of elapsedTime and the speed figures computed in updateSpeed.
			startTime = System.currentTimeMillis();
			if( downloaders != null )
			{
				// in single connection mode only the first downloader is started here
				for(int i = 0; i < downloaders.length && (i <= 0 || !singleConnection); i++)
				{
					Logger2.info(LOG_TAG,"Start Downloader: " + i);
					startDownloader(i,-1,-1);
					startingUp=false;
				}
			}
		} else {
			reportError("Invalid file size: " + contentLength);
			setStatus(DownloadStatus.DOWNLOAD_FAILED,true);
		}
	}

	/**
	 * When contentLength is not positive it first asks DownloadHelper.fetchContentDisposition for
	 * a length. With still no length it allocates nothing and returns true, so setConnectionMode
	 * carries on. It returns false only when allocateFileSpace was aborted by cancelFileCreation.
	 */
	public synchronized boolean createEmptyFile() throws IOException
	{
		boolean ready = true;
		if(contentLength<=0)
		{
			Logger2.info(LOG_TAG,"Content Length is zero cannot create empty file");
			FileInfo fileInfo = DownloadHelper.fetchContentDisposition(context, this.urlPath);
			if( fileInfo!=null && fileInfo.length > 0 )
			{
				this.contentLength = fileInfo.length;
			}
		}
		if(contentLength<=0)
		{
			Logger2.warn(LOG_TAG,"Content Length is zero cannot create empty file");
		}else{
			// While this flag is set, tick shows Allocating Space and a cancel or failure can stop
			// the loop.
			creatingEmptyFile= true;
			preallocatedBytes = 0;
			ready = allocateFileSpace();
			creatingEmptyFile= false;
		}
		return ready;
	}

	/**
	 * Grows the target from its current length to contentLength in 50 MB steps, checking
	 * creatingEmptyFile before each step. Example: a 120 MB download on an empty file steps to 50,
	 * 100 and 120 MB. Without native allocation, a file already longer than contentLength is
	 * truncated to it.
	 */
	private boolean allocateFileSpace() throws IOException {
		File saveFile = new File(getFilePath() );
		// Starting from the existing length lets a repeated allocation continue where a partial
		// one stopped.
		preallocatedBytes = saveFile.length();
		RandomAccessFile raw = null;
		if( !AppConfig.nativeAllocation )
		{
			raw = new RandomAccessFile(saveFile, "rw");
		}
		if (preallocatedBytes < contentLength) {
			while (preallocatedBytes < contentLength) {
				if (!creatingEmptyFile) {
					Logger2.info(LOG_TAG, "Creating empty file aborted");
					if (raw != null) {
						raw.close();
					}
					return false;
				}
				// grow the file in steps of 50MB
				long chunkSize = 50 * 1024 * 1024;
				// The last step is clamped, e.g. 100 MB done of 120 MB gives a 20 MB step.
				if (preallocatedBytes + chunkSize > contentLength) {
					chunkSize = contentLength - preallocatedBytes;
				}

				preallocatedBytes += chunkSize;
				Logger2.info(LOG_TAG, "Setting File Length to: " + preallocatedBytes);
				// With AppConfig.nativeAllocation no RandomAccessFile is opened. Each step calls the
				// native allocator with the step size instead.
				if( AppConfig.nativeAllocation )
				{
					int ret = createEmptyFileJNI(getFilePath() , chunkSize);
					Logger2.info(LOG_TAG, "createEmptyFileJNI: ret = " + ret);
					continue;
				}
				if (raw != null) {
					raw.setLength(preallocatedBytes);
				}
			}
		} else if (preallocatedBytes > contentLength && raw != null) {
			raw.setLength(contentLength);
		}
		if (raw != null) {
			raw.close();
		}
		return true;
	}

	private boolean checkUploadReady() {
		return true;
	}

	/**
	 * Creates saveDirectory when missing and returns true only when it then exists as a directory;
	 * a failed mkdirs or a non-directory path sets FAILED.
	 */
	private boolean ensureDirectory()
	{
		if(saveDirectory == null || saveDirectory.equals(""))
		{

		} else{
			File dir = new File(saveDirectory);
			if(!dir.exists())
			{
				if(!dir.mkdirs()){
					reportError("Could not create dir");
					setStatus(DownloadStatus.DOWNLOAD_FAILED,true);
					return false;
				}
				try {
					dir.setWritable(true);
				}catch( NoSuchMethodError ex )
				{
					// setWritable is not available on older platforms
				}
			}

			if(!dir.isDirectory())
			{
				addError("Error: Download directory is not writable!");
				setStatus(DownloadStatus.DOWNLOAD_FAILED,true);
			} else{
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds and starts the Downloader thread for slot index. With parentIndex >= 0 the new slot
	 * takes the tail of the parent's range; otherwise it gets an equal share of contentLength,
	 * saved chunks override that when resuming, and uploads always start at uploadOffset. Does
	 * nothing unless status is RUNNING. synchronized like the onDownloader* callbacks, so slot
	 * setup does not interleave with them.
	 */
	private synchronized void startDownloader(int index, int parentIndex, int callerIndex)
	{
		Logger2.info(LOG_TAG + ":" + Downloader.TAG + "(" + callerIndex + ")", "startDownloader index = " + index + ", parentIndex = " + parentIndex);
		if( status != DownloadStatus.DOWNLOAD_RUNNING )
		{
			Logger2.info(LOG_TAG + ":" + Downloader.TAG + "(" + index + ")", "startDownloader Status is not running = " + status);
			return;
		}
		int bufferSize = SettingsActivity.getBufferSizeBytes(appContext);
		long rangeStart;
		// Example for a parent that has not fallen back: range 0..1000 with 200 read leaves 800,
		// so the child starts at 1000 - 400 = 600.
		if( parentIndex >= 0 )
		{
			// A fallen back parent is not read further, so the child begins right after the bytes
			// it already read; e.g. rangeStart 0 with 400 read gives 401.
			if( downloaders[parentIndex].fellBack )
			{
				rangeStart = downloaders[parentIndex].rangeStart + downloaders[parentIndex].getTotalBytesRead() + 1L;
				Logger2.info(LOG_TAG + ":" + Downloader.TAG + "(" + callerIndex + ")", "startDownloader index = " + index + ", parentIndex = " + parentIndex + ", aborted = true, byteStart =" + rangeStart);
			}else{
				// take over the second half of what is left of the parent chunk
				rangeStart = downloaders[parentIndex].byteEnd - (downloaders[parentIndex].byteEnd - downloaders[parentIndex].rangeStart - downloaders[parentIndex].getTotalBytesRead()) / 2L;
				Logger2.info(LOG_TAG + ":" + Downloader.TAG + "(" + callerIndex + ")", "startDownloader index = " + index + ", parentIndex = " + parentIndex + ", aborted = false, byteStart =" + rangeStart);
			}
		}else{
			// Equal share without a parent: with contentLength 1000 and 4 slots, index 1 starts at
			// 1 * 1000 / 4 = 250.
			rangeStart = index * contentLength / downloaders.length;
			Logger2.info(LOG_TAG + ":" + Downloader.TAG + "(" + callerIndex + ")", "startDownloader index = " + index + ", parentIndex = " + parentIndex + ", No parent, byteStart =" + rangeStart);
		}
		long byteEnd;
		if( parentIndex >= 0 )
		{
			// A child always ends where its parent ends; the parent's own end is not changed here.
			byteEnd = downloaders[parentIndex].byteEnd;
		}else{
			// Each range ends where the next one starts (250, 500, 750 in the example above), since
			// byteEnd is exclusive. The last index ends at contentLength itself.
			byteEnd = (index + 1) * contentLength / downloaders.length;
			if( index == downloaders.length - 1 )
			{
				byteEnd = contentLength;
			}
		}
		long totalBytesRead = 0L;
		long byteStart;
		if( !isUpload )
		{
			// Saved chunks only apply to the first launch of each index (parentIndex -1) in a
			// resumed download. Example: origByteStart 250, totalBytesRead 100 and endBytes 500
			// resume reading at 350 with 100 already counted.
			if( savedChunks != null && savedChunks.size() > 0 && index < savedChunks.size() && resumingChunks && parentIndex == -1 )
			{
				Chunk chunk = savedChunks.get(index);
				if( chunk != null )
				{
					byteStart = chunk.totalBytesRead + chunk.origByteStart;
					byteEnd = chunk.endBytes;
					totalBytesRead = chunk.totalBytesRead;
					rangeStart = chunk.origByteStart;
					Logger2.info(LOG_TAG + ":" + Downloader.TAG + "(" + callerIndex + ")", "Resuming Download: (" + index + "): " + rangeStart + "<" + (rangeStart + totalBytesRead) + "<" + byteEnd);
				}else{
					byteStart = rangeStart;
				}
			}else{
				Logger2.info(LOG_TAG + ":" + Downloader.TAG + "(" + callerIndex + ")", "Starting: (" + index + "): " + rangeStart + "<" + rangeStart + "<" + byteEnd);
				byteStart = rangeStart;
			}
		}else{
			// Uploads ignore chunks and splits: each slot continues at uploadOffset, counts it as
			// already read and uses rangeStart 0.
			byteStart = uploadOffset;
			totalBytesRead = uploadOffset;
			rangeStart = 0L;
			Logger2.info(LOG_TAG + ":" + Downloader.TAG + "(" + callerIndex + ")", "Starting/Resuming Upload: (" + index + "): 0<" + totalBytesRead + "<" + byteEnd);
		}
		// A fresh single-connection slot without a parent reads to the end of the file instead of
		// its share; e.g. index 1 of 4 on 1000 bytes covers 250..1000.
		if( singleConnection && parentIndex == -1 && !resumingChunks )
		{
			byteEnd = contentLength;
		}
		// OkHttp is used when enabled for this direction and the connection type setting is 2;
		// otherwise the plain Downloader. Both receive the same range and buffer arguments.
		if( (SettingsActivity.isOkHttpDownloads(context) && !isUpload || SettingsActivity.isOkHttpUploads(context) && isUpload)
				&& SettingsActivity.getOkHttpConnectionType(context) == 2 )
		{
			Logger2.info(LOG_TAG, "Enabling OkHttpDownloader");
			downloaders[index] = new OkHttpDownloader(isUpload?uploadUrl:String.valueOf(urlPath), saveDirectory + "/" + fileName, appContext, byteStart, byteEnd, totalBytesRead, bufferSize, index, rangeStart, this);
		}else{
			Logger2.info(LOG_TAG, "Enabling HttpUrlConnection");
			downloaders[index] = new Downloader(isUpload?uploadUrl:String.valueOf(urlPath), saveDirectory + "/" + fileName, appContext, byteStart, byteEnd, totalBytesRead, bufferSize, index, rangeStart, this);
		}
		// A resumed chunk that was already fully read is marked completed, so the completion check
		// in checkDownloaders counts it.
		if( downloaders[index].rangeStart + downloaders[index].getTotalBytesRead() == downloaders[index].byteEnd && resumingChunks )
		{
			downloaders[index].completed = true;
		}
		downloaders[index].parentIndex = parentIndex;
		downloaders[index].setName("Downloader:" + fileName + "(" + index + ")");
		// Setting values 1, 2 and 3 map to minimum, normal and maximum thread priority; any other
		// value keeps the default.
		if( SettingsActivity.getPrioPref(context) == 1 )
		{
			Logger2.info(LOG_TAG + ":" + Downloader.TAG + "(" + callerIndex + ")", "Setting Low Priority for downloader: " + index);
			downloaders[index].setPriority(Thread.MIN_PRIORITY);
		}else if( SettingsActivity.getPrioPref(context) == 2 )
		{
			Logger2.info(LOG_TAG + ":" + Downloader.TAG + "(" + callerIndex + ")", "Setting Norm Priority for downloader: " + index);
			downloaders[index].setPriority(Thread.NORM_PRIORITY);
		}else if( SettingsActivity.getPrioPref(context) == 3 )
		{
			Logger2.info(LOG_TAG + ":" + Downloader.TAG + "(" + callerIndex + ")", "Setting High Priority for downloader: " + index);
			downloaders[index].setPriority(Thread.MAX_PRIORITY);
		}
		// With saved chunks, an empty or already consumed range is marked done and finished
		// without starting its thread, so pause and completion checks treat it as over.
		if( savedChunks != null && downloaders[index].byteStart >= downloaders[index].byteEnd )
		{
			downloaders[index].done = true;
			downloaders[index].finished = true;
		}else{
			downloaders[index].start();
		}
	}

	/**
	 * Stores this download through DownloadQueue.store and keeps the returned id as seqId. Throws
	 * when not persistent; checked store exceptions leave unchecked through sneakyThrow.
	 */
	public void insertRecord()
	{
		try {
			if( !persistent )
				throw new Exception("Persistence is not enabled");

			this.seqId = DownloadQueue.store.insert(this);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Also writes the new length to the store at once for persistent downloads.
	 */
	void setContentLength(long length)
	{
		this.contentLength = length;
		if( this.persistent )
			DownloadQueue.store.update(this);
	}

	/**
	 * Snapshots the current layout with getChunks(false) into savedChunks and, when it is
	 * non-empty, replaces the stored chunk rows and updates the record. Throws
	 * UnsupportedOperationException when not persistent, so callers check persistent first or
	 * catch.
	 */
	void saveChunks()
	{
		if( !persistent )
		{
			throw new UnsupportedOperationException("Persistent Mode not enabled");
		}
		savedChunks = getChunks(false);
		if( savedChunks != null && savedChunks.size() > 0)
		{
			// After an aborted allocation, the stored chunk rows are kept and only the record is
			// updated.
			if( !allocationAborted)
			{
				DownloadQueue.store.clearChunks(this.seqId);
				DownloadQueue.store.saveChunks(this.seqId, savedChunks);
			}
			DownloadQueue.store.update(this);
		}
	}

	/**
	 * Records error as errorMessage (appended with a LOG_TAG prefix in debug mode, replaced
	 * otherwise), logs it and posts a LogCountRunnable to the main thread. Passing null keeps the
	 * stored message and only logs and posts it again, as checkDownloaders does when a failure
	 * begins.
	 */
	public void reportError(String error)
	{
		this.renamePending=false;
		if( error != null )
		{
			if( AppConfig.debugMode )
			{
				errorMessage = (errorMessage == null ? "" : errorMessage + "\n") + LOG_TAG + ":" + error;
			}else{
				errorMessage = error;
			}
		}

		if( errorMessage != null ){
			Logger2.warn(LOG_TAG, errorMessage );
		}
		if( mainHandler != null )
		{
			mainHandler.post(new LogCountRunnable(this));
		}
	}

	/**
	 * Called by tick and onDownloaderFailed; turns downloader flags into state changes in a fixed
	 * order: failure detection, pause completion, cancel completion, then completion. A pause
	 * caused by a failure ends as PAUSED and then FAILED in the same pass once all started
	 * downloaders have finished.
	 */
	private void checkDownloaders()
	{
		failurePending=false;
		if( downloaders != null )
		{
			// Phase one: the first downloader with an error switches the download to FAILING,
			// stops file allocation, pauses every downloader and re-announces the stored error.
			// failurePending records this so that phase two finishes with FAILED.
			for(int i = 0; i < downloaders.length; i++)
			{
				if( downloaders != null && downloaders[i]!= null && downloaders[i].hasError() && status != DownloadStatus.DOWNLOAD_FAILING )
				{
					failurePending=true;
					if( status != DownloadStatus.DOWNLOAD_PAUSING )
					{
						setStatus(DownloadStatus.DOWNLOAD_FAILING,true);
						cancelFileCreation();
						pause();
						reportError(null);
					}
					break;
				}
			}
		}

		// A pause completes once no started downloader is still unfinished; slots never started do
		// not block it.
		if( status == DownloadStatus.DOWNLOAD_PAUSING )
		{
			boolean success = false;
			for(int i = 0; i < downloaders.length; i++)
			{
				if( downloaders != null && downloaders[i]!=null)
				{
					if( !downloaders[i].finished && downloaders[i].startedNext )
					{
						return;
					}
					success=true;
				}
			}
			// allocationAborted and startingUp let a pause complete even when no downloader ever
			// ran, for example when preallocation was aborted.
			if( success || allocationAborted || startingUp)
			{
				stopTimer();
				Logger2.info(LOG_TAG,"Saving Download Chunks");
				// Chunk positions are saved before PAUSED is set, so a resume finds them in the
				// store.
				if( persistent )
				{
					try{
						saveChunks();
					}catch(Exception ex )
					{
						Logger2.warn(LOG_TAG,"Error while saving state: " + ex.getMessage());
					}
				}
				Logger2.info(LOG_TAG,"Download is Paused!");
				setStatus(DownloadStatus.DOWNLOAD_PAUSED,true);
			}
			// failurePending is only set again while a downloader still reports an error, so an
			// ordinary pause skips this.
			if( failurePending)
			{
				stopTimer();
				Logger2.info(LOG_TAG,"Download is Failed so we update Status!");
				setStatus(DownloadStatus.DOWNLOAD_FAILED, true );
			}
		}
		// A cancel completes only when every existing slot is finished, marked cancelling and free
		// of errors; then the partial file is deleted and reset clears chunks, counters and the
		// downloaders array.
		if( status == DownloadStatus.DOWNLOAD_CANCELING )
		{
			boolean allCanceled = false;
			if( downloaders != null )
			{
				for(int i = 0; i < downloaders.length; i++)
				{
					if( downloaders != null && downloaders[i]!=null)
					{
						// One slot failing any of these tests keeps the status CANCELING until a
						// later pass.
						if( !downloaders[i].finished || !downloaders[i].cancelling || downloaders[i].error )
						{
							allCanceled = false;
							break;
						}
						allCanceled = true;
					}
				}
			}
			if( allCanceled || allocationAborted || startingUp )
			{
				Logger2.info(LOG_TAG,"Checking Download is Canceled");
				endTime = System.currentTimeMillis();
				Logger2.info(LOG_TAG,"Stop timing");
				stopTimer();

				// Runs before the status change so the notification shows Inf for an unknown size.
				markInfiniteSize();
				SettingsActivity.setLastDir(appContext, saveDirectory);
				Logger2.info(LOG_TAG,"Download " + fileName + " is Canceled!");
				setStatus(DownloadStatus.DOWNLOAD_CANCELED, true );
				StreamUtils.deleteFile(getFilePath());
				reset();
				return;
			}
		}
		// allCompleted is true only when at least one counted slot exists and every counted slot
		// reports isCompleted.
		boolean allCompleted = false;
		if( downloaders != null )
		{
			for(int i = 0; i < downloaders.length; i++)
			{
				// fallen back downloaders only count once they are reading
				if( downloaders != null && downloaders[i]!=null && (!downloaders[i].fellBack || downloaders[i].reading) )
				{
					if( !(downloaders[i].isCompleted()) )
					{
						allCompleted= false;
						break;
					}
					allCompleted=true;
				}
			}
		}
		// Completion fires only from an active status; FINALIZE is excluded, and the statuses set
		// below keep later passes out, so it runs once.
		if (allCompleted
				&& status != DownloadStatus.DOWNLOAD_PAUSED
				&& status != DownloadStatus.DOWNLOAD_PAUSING
				&& status != DownloadStatus.DOWNLOAD_CANCELED
				&& status != DownloadStatus.DOWNLOAD_CANCELING
				&& status != DownloadStatus.DOWNLOAD_FAILED
				&& status != DownloadStatus.DOWNLOAD_FAILING
				&& status!= DownloadStatus.DOWNLOAD_FINALIZE)
		{
			updateProgress();
			updateSpeed();
			// Uploads switch to FINALIZE without a notification and must be committed through
			// DownloadHelper.instance.commitUpload; an exception or a false result fails the
			// upload.
			if( isUpload)
			{
				setStatus(DownloadStatus.DOWNLOAD_FINALIZE,false);
				boolean ok;
				try {
					ok = DownloadHelper.instance.commitUpload(context, mainHandler, this, overwrite);
				} catch (Exception e) {
					e.printStackTrace();
					addError("Could not commit upload" + e.getMessage());
					Logger2.warn(LOG_TAG, this.errorMessage);
					setStatus(DownloadStatus.DOWNLOAD_FAILED, true );
					return;
				}
				if( !ok )
				{
					addError("Could not commit upload");
					Logger2.warn(LOG_TAG, this.errorMessage);
					setStatus(DownloadStatus.DOWNLOAD_FAILED, true );
					return;
				}
			}
			// With chunk splitting each downloader wrote its own part file, which mergeChunks
			// joins into the target; mergeChunks sets FAILED itself on error, which is checked
			// right after.
			if( SettingsActivity.isChunkSplitting(context) && !isUpload && status != DownloadStatus.DOWNLOAD_FINALIZE )
			{
				setStatus(DownloadStatus.DOWNLOAD_FINALIZE,false);
				mergeChunks();
				if( status == DownloadStatus.DOWNLOAD_FAILED )
				{
					return;
				}
			}
			// An unknown size is replaced by the bytes actually read, e.g. a stream that ended
			// after 3000 bytes reports 3000.
			if( contentLength == Long.MAX_VALUE )
			{
				contentLength = bytesRead;
			}
			sizeText = AppUtils.formatSize(contentLength) + " / " + AppUtils.formatSize(contentLength);
			endTime = System.currentTimeMillis();
			Logger2.info(LOG_TAG,"Stop timing");
			stopTimer();

			markInfiniteSize();
			Logger2.info(LOG_TAG,"Download is Complete!");
			setStatus(DownloadStatus.DOWNLOAD_COMPLETED, true);
			// Media scanning of the finished file happens only with AppConfig.mediaScanDefault.
			if( AppConfig.mediaScanDefault )
			{
				StreamUtils.scanFile(context, getFilePath());
			}
		}else{
			// While running and moving, chunk positions are saved on each tick when
			// AppConfig.saveChunksEveryTick is set. A save error is only printed.
			if (!allCompleted && status == DownloadStatus.DOWNLOAD_RUNNING && speed!=0 && AppConfig.saveChunksEveryTick ) {
				try {
					saveChunks();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Makes a running allocateFileSpace return false before its next 50 MB step.
	 */
	public void cancelFileCreation()
	{
		creatingEmptyFile= false;
	}

	/**
	 * Stops any earlier timer before starting a new one. The Java timer runs runTimerLoop on a
	 * fresh low-priority thread; with AppConfig.nativeTimerEnabled DownloadQueue.startNativeTimer
	 * is called instead and no thread is made here.
	 */
	public void startTimer()
	{
		stopTimer();
		// Cleared after stopTimer; an older Java loop still exits because timerThread no longer
		// names its thread.
		timerStopped=false;
		if( AppConfig.nativeTimerEnabled )
		{
			DownloadQueue.startNativeTimer();
		}else{
			timerThread = new Thread(new TimeListenerRunnable(this));
			timerThread.setPriority(Thread.MIN_PRIORITY);
			timerThread.setName("DownloadTimer:" + fileName);
			timerThread.start();
		}
	}

	/**
	 * Sets the total size text to Inf when the size is unknown.
	 */
	private void markInfiniteSize()
	{
		if( contentLength == Long.MAX_VALUE)
		{
			totalSizeText = "Inf";
		}
	}

	/**
	 * Sums bytes read by the slots that are not fallen back into progressPercent and then calls
	 * onUpdate. Fallen back slots are skipped because their bytes now belong to another range.
	 * Empty slots with a saved chunk add that chunk's percentage to currprogress.
	 */
	private void updateProgress()
	{
		int currprogress=0;
		long currentBytesRead = 0;
		if( downloaders != null )
		{
			for(int i = 0; i < downloaders.length; i++)
			{
				if( downloaders != null && downloaders[i] != null && !downloaders[i].fellBack)
				{
					int progress = downloaders[i].getProgress();
					currentBytesRead += downloaders[i].getTotalBytesRead();
					currprogress += progress;
				}else{
					if( downloaders[i] == null && savedChunks != null && i < savedChunks.size() && savedChunks.get(i) != null )
					{
						currprogress += (int)(((double)savedChunks.get(i).totalBytesRead / (double)(savedChunks.get(i).endBytes - savedChunks.get(i).origByteStart)) * 100D);
					}
				}
			}
		}
		// The byte-based percentage below replaces this allocation percentage whenever downloaders
		// exist and contentLength is positive.
		if( creatingEmptyFile )
		{
			progressPercent = (int)((preallocatedBytes * 100) / contentLength);
		}
		if( downloaders != null && contentLength > 0 )
		{
			countActiveChunks();
			// Example: 250 of 1000 bytes read gives 25.
			progressPercent = (int)((currentBytesRead * 100) / contentLength  );
		}
		onUpdate();
	}

	/**
	 * Counts non-null slots that are not fallen back, with a minimum of 1.
	 */
	private int countActiveChunks()
	{
		int count = 0;
		for(int i = 0; i < downloaders.length; i++)
		{
			if( downloaders != null && downloaders[i] != null && !downloaders[i].fellBack)
			{
				count ++;
			}
		}
		count = count==0?1:count;
		return count;
	}

	/**
	 * Empty hook run at the end of each updateProgress; override it to react to progress.
	 */
	public void onUpdate()
	{

	}

	/**
	 * Joins saveDirectory and fileName with one slash; e.g. "dl" and "a.bin" give "dl/a.bin", and
	 * "dl/" is not given a second slash. Returns null when the joined path is only a slash.
	 */
	public String getFilePath()
	{
		String result = saveDirectory;
		if (result != null && !result.endsWith("/"))
			result += "/";
		result += fileName;
		if (result == null || result.trim().equals("/"))
			result = null;
		return result;
	}

	/**
	 * Switches to CANCELING and stops each existing downloader on its own PauseTask thread;
	 * checkDownloaders completes the cancel once all report finished and cancelling. With no
	 * downloaders array nothing happens, not even a status change.
	 */
	public synchronized void cancel(){
		if(downloaders != null) {
			Logger2.info(LOG_TAG,"Stopping Download: " + getFilePath());

			setStatus(DownloadStatus.DOWNLOAD_CANCELING, true);

			progressPercent =0;
			for (int i = 0; i < downloaders.length; i++) {
				if( downloaders[i]!=null)
				{
					new Thread(new PauseTask(this, i)).start();
				}
			}
		}
	}

	/**
	 * Sets PAUSING even when no downloaders exist, then stops each on its own PauseTask thread;
	 * checkDownloaders later saves chunks and sets PAUSED. queued is cleared afterwards.
	 */
	public synchronized void pause(){
		setStatus(DownloadStatus.DOWNLOAD_PAUSING, true);
		if(downloaders != null){
			for(int i = 0; i < downloaders.length; i++){
				if( downloaders[i]!=null)
				{
					new Thread(new PauseTask(this,i)).start();
				}
			}
		}
		queued=false;
	}

	/**
	 * Reloads saved chunks and paused time, marks RESUMED so start and startDownloader continue
	 * the saved chunks, then starts.
	 */
	public void resume()
	{
		restoreState();
		setStatus(DownloadStatus.DOWNLOAD_RESUMED, true);
		start();
	}

	/**
	 * Sets timerStopped under timerLock and wakes waiters on it; runTimerLoop sleeps rather than
	 * waits, so it exits at its next wake.
	 */
	protected void stopTimer()
	{
		synchronized( timerLock)
		{
			Logger2.info(LOG_TAG,"Download Time Listener Stopped");
			timerStopped = true;
			timerLock.notifyAll();
		}
	}

	/**
	 * Body of the Java timer thread: ticks every AppConfig.updateIntervalMs until stopTimer. An
	 * interrupt only cuts one sleep short.
	 */
	public void runTimerLoop()
	{
		// A timer replaced by a restart leaves at its next wake, even though the flag was set again.
		while( !timerStopped && timerThread == Thread.currentThread() )
		{
			tick();
			try {
				Thread.sleep(AppConfig.updateIntervalMs);
			} catch (InterruptedException e) {
				Logger2.info(LOG_TAG,"Could not sleep");
			}
		}
	}

	/**
	 * One refresh pass: progress, speed and stall flags, state changes, notification, then the
	 * optional segment list. checkDownloaders runs after updateSpeed so its per-tick chunk save
	 * sees the current speed.
	 */
	public void tick()
	{
		updateProgress();
		updateSpeed();
		checkDownloaders();
		updateNotification();
		if( AppConfig.trackActiveChunks && SettingsActivity.isShowDownloaderSegmentsDetail(appContext) )
		{
			activeChunks = getChunks(true);
		}
	}

	/**
	 * Posts a notification refresh to the main thread only while running with data read and a
	 * RemoteViews already built by showNotification.
	 */
	private void updateNotification()
	{
		if( status == DownloadStatus.DOWNLOAD_RUNNING && bytesRead > 0 && AppConfig.notificationViewEnabled
				&& SettingsActivity.isNotif(context) && notificationView != null )
		{
			new Handler(context.getMainLooper()).post(new NotificationUpdateRunnable(this));
		}
	}

	/**
	 * Recomputes bytesRead, elapsed time, speed, remaining time and the display texts, and sets
	 * isConnecting and isStalled from downloader flags. Empty slots with a saved chunk still add
	 * their saved bytes, so the total does not drop while a resume is starting.
	 */
	protected void updateSpeed() {
		isConnecting = false;
		isStalled = false;
		long currentBytesRead = 0;
		long currentMillis = System.currentTimeMillis();
		SettingsActivity.getNumChunks(appContext);
		// Rebuilt on every call: one debug line per slot in debug mode plus a 50 character map per
		// slot.
		debugLogBuffer = new StringBuilder();
		int chunks = countActiveDownloaders();
		if( downloaders != null )
		{
			for(int i = 0; i < downloaders.length; i++)
			{
				if( downloaders != null && downloaders[i] != null)
				{
					long thisbytesRead=downloaders[i].getTotalBytesRead();
					currentBytesRead += thisbytesRead;
					if( AppConfig.debugMode )
					{
						String flags = "";
						if( downloaders[i].fellBack )
						{
							flags+="|A";
						}
						if( downloaders[i].error )
						{
							flags+="|E";
						}
						if( downloaders[i].finished )
						{
							flags+="|D";
						}
						if( downloaders[i].reading )
						{
							flags+="|CD";
						}
						if( downloaders[i].connected )
						{
							flags+="|CN";
						}
						if( downloaders[i].done )
						{
							flags+="|F";
						}
						if( downloaders[i].completed )
						{
							flags+="|CM";
						}
						if( downloaders[i].seekComplete )
						{
							flags+="|SC";
						}
						if( downloaders[i].seeking )
						{
							flags+="|S";
						}
						flags +="(" +downloaders[i].parentIndex+")";

						debugLogBuffer.append(i + flags + ": " + downloaders[i].rangeStart + " <<< " + (downloaders[i].rangeStart + thisbytesRead) + " <<< " + downloaders[i].byteEnd +" | " + thisbytesRead);
						debugLogBuffer.append(" ## ");
						debugLogBuffer.append(new SimpleDateFormat("HH:mm:ss:SSS").format( new Date(downloaders[i].startTime)) + " :: " +  new SimpleDateFormat("HH:mm:ss:SSS").format( new Date(downloaders[i].endTime)) );
						debugLogBuffer.append("\n");
					}
					// 50 character map of the part of the file this downloader covers
					StringBuilder trace = new StringBuilder();
					int startColumn=0,endColumn=0;
					// Example: contentLength 1000, rangeStart 250 and 250 read mark columns 12 to
					// 25.
					if( contentLength > 0 )
					{
						startColumn = (int)(((downloaders[i].rangeStart) * 50) / contentLength);
						endColumn = (int)(((downloaders[i].rangeStart + thisbytesRead) * 50) / contentLength );
					}
					for(int pos = 0; pos < 50; pos++)
					{
						if( pos >= startColumn && pos <= endColumn )
						{
							trace.append("-");
						}else{
							trace.append("_");
						}
					}
					debugLogBuffer.append(trace.toString() + "\n");
					// A slot still seeking, not done and without error counts as connecting.
					if( !downloaders[i].done && !downloaders[i].seekComplete && downloaders[i].seeking && !downloaders[i].error )
					{
						isConnecting=true;
					}
					// Connected but not yet reading counts as stalled; in single-connection mode
					// only slot 0 is considered.
					if( ((i==0 && singleConnection ) || !singleConnection)
							&& !downloaders[i].done && downloaders[i].connected && !downloaders[i].reading && !downloaders[i].error )
					{
						isStalled=true;
					}
				}else if(downloaders[i] == null && savedChunks!=null && i < savedChunks.size() && savedChunks.get(i)!=null){
					currentBytesRead+=(savedChunks.get(i).totalBytesRead);
				}
			}
		}

		bytesRead = currentBytesRead;
		Logger2.info(LOG_TAG, "UpdateSpeed, Total Bytes Read: " + bytesRead);

		// Paused time loaded by restoreState is added, so speed covers all runs.
		elapsedTime = (currentMillis - startTime) + pausedDuration;
		elapsedTimeText = AppUtils.formatDuration(elapsedTime, 1.0);

		// Window speed: e.g. 3,000,000 more bytes over 6000 ms give 500,000 bytes per second.
		if( SettingsActivity.getSpeedMode(context) == 1 )
		{
			// speed over the current sample window
			smoothedSpeed = (long)((double)(bytesRead-speedBaseBytes)/(elapsedTime - speedSampleStart)*1000.0);
		}

		// Average over the whole elapsed time: 10,000,000 bytes in 20,000 ms give 500,000 bytes
		// per second.
		speed = (long)((double)bytesRead/elapsedTime*1000.0);

		// The window restarts after 15 seconds, or when elapsed time went below the window start,
		// as after a reset.
		if( elapsedTime - speedSampleStart > 15000L || elapsedTime - speedSampleStart < 0 )
		{
			speedSampleStart = elapsedTime;
			speedBaseBytes = bytesRead;
		}
		// No estimate without speed or when nothing is left.
		if( speed <= 0 || (contentLength - bytesRead <= 0) )
		{
			timeRemaining = 0;
			remainingTimeText="";
		}else if(contentLength  == Long.MAX_VALUE)
		{
			timeRemaining = (long)((contentLength - bytesRead) / speed * 1000.0);
			remainingTimeText = "Indeterminate";
		}else {
			// Example: 5,000,000 bytes left at 500,000 bytes per second give 10,000 ms.
			timeRemaining = (long)((contentLength - bytesRead) / speed * 1000.0);
			remainingTimeText=AppUtils.formatDuration(timeRemaining, 1.0);
		}
		// The remaining time above uses the average speed; only the shown speed switches to the
		// window value.
		if( SettingsActivity.getSpeedMode(context) == 1 )
		{
			speed=smoothedSpeed;
		}
		String speedString = AppUtils.formatSize((long)speed);
		if( speedString.equals("") )
		{
			speedString="0B";
		}
		speedText = speedString + "/sec";
		if( AppConfig.showConnectionCount && chunks > 1 )
		{
			speedText= speedText + " (x" + chunks + ")";
		}
		String stotal= AppUtils.formatSize(contentLength );
		if( contentLength == Long.MAX_VALUE )
		{
			stotal = "Inf";
		}
		sizeText=AppUtils.formatSize(bytesRead) + " / " + stotal;

		// While connecting, stalled, allocating, canceling or pausing, the speed text becomes a
		// wait message with 0 to 3 animated dots.
		if (status ==DownloadStatus.DOWNLOAD_RUNNING && (isConnecting || isStalled || creatingEmptyFile )|| status ==DownloadStatus.DOWNLOAD_CANCELING || status ==DownloadStatus.DOWNLOAD_PAUSING ) {

			// Files of at least 104857600 bytes with a known size get the Large File label.
			if (contentLength >= 104857600L && contentLength != Long.MAX_VALUE) {
				sizeText = "Large File" + "\n" + stotal;
				largeFile = true;
			}
			speedText="Please Wait, ";
			if( status ==DownloadStatus.DOWNLOAD_CANCELING)
			{
				speedText+="Canceling";
				remainingTimeText="--:--";
			}else if(status ==DownloadStatus.DOWNLOAD_PAUSING )
			{
				speedText+="Pausing";
				remainingTimeText="--:--";
			}else if(!creatingEmptyFile){
				Logger2.info(speedString, "Connecting, status" + status);
				speedText +="Connecting";
				remainingTimeText="--:--";
			}else{
				Logger2.info(speedString, "Preparing, status" + status);
				if (largeFile) {
					speedText += "Large File ";
				}
				speedText += "Allocating Space";
				remainingTimeText = "--:--";
			}
			// Example: tick 5 gives 5 % 4 = 1 dot.
			speedText += "...".substring(0, animationTick % 4);
			animationTick++;
		}

		if(AppConfig.debugMode)
		{
			speedText+=" - status " + status ;
		}
	}

	/**
	 * Counts slots that are reading real data: started, not done, without error and not fallen
	 * back. findChunkToSplit and onDownloaderFailed decide on this count.
	 */
	public int countActiveDownloaders()
	{
		int count = 0;
		if( downloaders != null )
		{
			for(int i = 0; i < downloaders.length; i++)
			{
				if( downloaders != null && downloaders[i] != null
						&& !downloaders[i].done && downloaders[i].startedNext && !downloaders[i].error
						&& downloaders[i].reading && !downloaders[i].fellBack )
				{
					count++;
				}
			}
			return count;
		}
		return 0;
	}

	/**
	 * Central state change: counts failures, builds the message prefix, inserts the record on the
	 * first persistent change, stores the new status, notifies, persists, deletes the file when
	 * requested, schedules retries and calls checkNext. DOWNLOAD_NULL only writes the store and
	 * returns before the in-memory status changes.
	 */
	public void setStatus(DownloadStatus status, boolean notify ) {
		String type = "Download ";

		if( isUpload )
		{
			type = "Upload ";
		}

		Logger2.info(LOG_TAG, "Update Status: " + this.fileName  + " from " + this.status + " to " + status);
		String message = "";
		// Each FAILED raises autoRetryTrials and writes it to the TRIALS field, whether or not the
		// download is persistent.
		if( status == DownloadStatus.DOWNLOAD_FAILED )
		{
			autoRetryTrials ++;
			DownloadQueue.store.updateField(this, "TRIALS", autoRetryTrials + "");
		}

		if( status == DownloadStatus.DOWNLOAD_QUEUED )
		{
			message = type + "Queued: ";
			queued=true;
		} else if( status == DownloadStatus.DOWNLOAD_RUNNING )
		{
			message = type + "Started: ";
		} else if( status == DownloadStatus.DOWNLOAD_FAILED || status == DownloadStatus.DOWNLOAD_FAILING)
		{
			message = type + "Failed: ";
		} else if( status == DownloadStatus.DOWNLOAD_RESUMED )
		{
			message = type + "Resume: ";
		} else if( status == DownloadStatus.DOWNLOAD_COMPLETED )
		{
			message = type + "Finished: ";
		} else if( status == DownloadStatus.DOWNLOAD_CANCELED )
		{
			message = type + "Canceled: ";
		} else if( status == DownloadStatus.DOWNLOAD_CANCELING )
		{
			message = type + "Canceling: ";
		}else if( status == DownloadStatus.DOWNLOAD_PAUSED )
		{
			message = type +  "Paused: ";
		} else if( status == DownloadStatus.DOWNLOAD_NULL )
		{
			if( persistent )
			{
				DownloadQueue.store.updateStatus(this, status.ordinal());
			}
			return; // only update the database
		}

		// A failed insert is only printed; the status change goes on with seqId still -1.
		if( seqId == -1 && persistent )
		{
			try {
				insertRecord();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The status is stored before notifying, because showNotification and
		// deleteFileIfDone read this.status.
		this.status = status;
		finalized = status == DownloadStatus.DOWNLOAD_COMPLETED;

		// Running, completed and failed follow the started, completed and failed notification
		// settings: when that setting is off, the notification is shown without sound, vibration
		// or lights. All other statuses use all three.
		if( notify && SettingsActivity.isNotif(context) )
		{
			if( status != DownloadStatus.DOWNLOAD_RUNNING &&
					status != DownloadStatus.DOWNLOAD_COMPLETED &&
					status != DownloadStatus.DOWNLOAD_FAILED)
			{
				showNotification(message, false,true,true,true,true);
			}else if( !SettingsActivity.isNotifStarted(context) && status == DownloadStatus.DOWNLOAD_RUNNING ||
					!SettingsActivity.isNotifCompleted(context) && status == DownloadStatus.DOWNLOAD_COMPLETED ||
					!SettingsActivity.isNotifFailed(context) && status == DownloadStatus.DOWNLOAD_FAILED )
			{
				showNotification(message, false,true,false,false,false);
			}else {
				showNotification(message, false,true,true,true,true);
			}
		}
		if( persistent )
		{
			DownloadQueue.store.updateStatus(this, status.ordinal());
		}
		deleteFileIfDone();
		// With flash messages on, a failure, or a pause or queueing when the setting includes
		// them, schedules the retry alarm.
		if( SettingsActivity.isFlashMsgEnabled(context) )
		{
			if( (status == DownloadStatus.DOWNLOAD_PAUSED || status == DownloadStatus.DOWNLOAD_QUEUED)
					&& SettingsActivity.isAutoRetryIncludePausedAndQueued(context) )
			{
				DownloadHelper.scheduleRetryAlarm(context);
			}else if( status == DownloadStatus.DOWNLOAD_FAILED ){
				DownloadHelper.scheduleRetryAlarm(context);
			}
		}
		checkNext();
	}

	/**
	 * With deleteFileWhenDone, the local file is deleted once the transfer stopped for any reason,
	 * including a pause.
	 */
	private void deleteFileIfDone()
	{
		if( (status == DownloadStatus.DOWNLOAD_FAILED
				|| status == DownloadStatus.DOWNLOAD_CANCELED
				|| status == DownloadStatus.DOWNLOAD_COMPLETED
				|| status == DownloadStatus.DOWNLOAD_PAUSED) && deleteFileWhenDone )
		{
			StreamUtils.deleteFile(getFilePath());
			fileDeleted = true;
		}
	}

	/**
	 * Hands the download to DownloadQueue.schedule once it has stopped or is stopping, passing
	 * autoRetry.
	 */
	protected void checkNext()
	{
		Logger2.info(LOG_TAG, "CheckNext: " + this.fileName + " status = " + this.status );
		if( status == DownloadStatus.DOWNLOAD_FAILED || status == DownloadStatus.DOWNLOAD_CANCELED ||
				status == DownloadStatus.DOWNLOAD_COMPLETED  || status == DownloadStatus.DOWNLOAD_PAUSED
				|| status == DownloadStatus.DOWNLOAD_FAILING || status == DownloadStatus.DOWNLOAD_CANCELING)
		{
			Logger2.info(LOG_TAG, "urlPath = " + urlPath + ", filebasename = "
					+ fileName);
			DownloadQueue.schedule( this, autoRetry );
		}
	}

	/**
	 * Posts a StatusNotifyTask with these flags to the main thread; nothing happens when
	 * mainHandler is null.
	 */
	protected void addError(final String error,final boolean silent,
			final boolean alert, final boolean sound,
			final boolean vibrate, final boolean lights) {
		if( mainHandler != null )
		{
			mainHandler.post(new StatusNotifyTask(this, error, silent, alert, sound, vibrate, lights));
		}
	}

	/**
	 * Builds and posts the status notification for visible statuses. Icons depend on direction and
	 * status, and the RemoteViews layout is created once and rebuilt on resume. Sound, vibration
	 * and lights need both the caller's flag and the user setting for that status. The
	 * notification itself is posted from a low-priority DownloadStarterRunnable thread.
	 */
	protected void showNotification(
			final String message, final boolean silent,final boolean alert, final boolean sound,
			final boolean vibrate, boolean lights
			) {
		if( status == DownloadStatus.DOWNLOAD_RUNNING ||
				status == DownloadStatus.DOWNLOAD_FAILED || status == DownloadStatus.DOWNLOAD_FAILING ||
				status == DownloadStatus.DOWNLOAD_COMPLETED || status == DownloadStatus.DOWNLOAD_CANCELED ||
				status == DownloadStatus.DOWNLOAD_RESUMED || status == DownloadStatus.DOWNLOAD_PAUSED){
			Intent intent = new Intent(appContext, AppConfig.notificationActivityClass);
			notifyid=AppConfig.sharedNotificationId;
			if( SettingsActivity.isMultiNotif(appContext) ){
				notifyid=seqId;
			}
			// finished starts from the multi-notification setting, then is forced false while
			// running and true for completed, failed or canceled.
			boolean finished = SettingsActivity.isMultiNotif(appContext);
			if( status == DownloadStatus.DOWNLOAD_RUNNING || status == DownloadStatus.DOWNLOAD_QUEUED )
			{
				finished=false;
			}else if( status == DownloadStatus.DOWNLOAD_COMPLETED
					|| status == DownloadStatus.DOWNLOAD_FAILED
					|| status == DownloadStatus.DOWNLOAD_FAILING
					|| status == DownloadStatus.DOWNLOAD_CANCELED )
			{
				finished=true;
			}

			String contentText = message + fileName;

			if( status == DownloadStatus.DOWNLOAD_FAILED || status == DownloadStatus.DOWNLOAD_FAILING )
			{
				contentText += ", Error: " + errorMessage;
			}

			// A canceled download, or a paused one without a pending failure, clears its
			// notification instead, unless AppConfig.keepStoppedNotification is set.
			if( status != DownloadStatus.DOWNLOAD_CANCELED
					&& (status != DownloadStatus.DOWNLOAD_PAUSED || failurePending) || AppConfig.keepStoppedNotification )
			{
				// A paused download with a pending failure keeps no new notification here.
				if( status != DownloadStatus.DOWNLOAD_PAUSED || !failurePending )
				{
					int iconId = AppConfig.downloadingIcon;
					int originalIconId = AppConfig.pausedIcon;
					if( isUpload )
					{
						iconId = AppConfig.removedIcon;
						originalIconId = AppConfig.waitingIcon;
					}
					if(status == DownloadStatus.DOWNLOAD_RUNNING ){
						iconId =AppConfig.downloadingIcon;
						originalIconId = AppConfig.pausedIcon;
						if( isUpload )
						{
							iconId = AppConfig.removedIcon;
							originalIconId = AppConfig.waitingIcon;
						}
					} else if (status == DownloadStatus.DOWNLOAD_FAILED || status == DownloadStatus.DOWNLOAD_FAILING){
						iconId = AppConfig.failedIcon;
						originalIconId = AppConfig.cancelledIcon;
						if( isUpload )
						{
							iconId = AppConfig.errorIcon;
							originalIconId = AppConfig.folderIcon;
						}
					} else if( status == DownloadStatus.DOWNLOAD_COMPLETED ){
						iconId = AppConfig.completedIcon;
						originalIconId = AppConfig.queuedIcon;
						if( isUpload )
						{
							iconId = AppConfig.retryIcon;
							originalIconId = AppConfig.linkIcon;
						}
					}
					if( SettingsActivity.isNotif(appContext) )
					{
						if (AppConfig.notificationViewEnabled) {
							// Created once per run and again on resume, so icon and name are set
							// only then.
							if (this.notificationView == null || status == DownloadStatus.DOWNLOAD_RESUMED) {
								int layout_id = LayoutIds.download_notif_row;
								if (isUpload) {
									layout_id = LayoutIds.upload_notif_row;
								}
								notificationView = new RemoteViews(
										context.getPackageName(),
										layout_id
										);
								notificationView.setImageViewResource(ViewIds.FILE_TYPE, originalIconId);
								notificationView.setProgressBar(ViewIds.FILE_PROGRESS, 100, 0, true);
								notificationView.setTextViewText(ViewIds.FILE_NAME, fileName);
								if( SettingsActivity.isPreallocateFileSize(context) )
								{
									notificationView.setTextViewText(ViewIds.FILE_SIZE, "Allocating Space");
								}
								Logger2.info(LOG_TAG, "Generating notif icon");
								String mime = ImageLoader.forContext(context).mimeTypeFor(getFileExtension(), false);
								Drawable drawable = ProgressBinder.getFileIcon(context, new File(saveDirectory + "/" + fileName), mime);
								if (drawable != null) {
									Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
									notificationView.setImageViewBitmap(ViewIds.FILE_ICON, bitmap);
								}
							}
							// On completion the view shows a full bar, the final size, the elapsed
							// time and, when enabled, a thumbnail of an image or video.
							if (status == DownloadStatus.DOWNLOAD_COMPLETED) {
								notificationView.setProgressBar(ViewIds.FILE_PROGRESS, 100, 100, false);
								String ssize = AppUtils.formatSize( contentLength );
								if( contentLength == Long.MAX_VALUE )
								{
									ssize = "Inf";
								}
								notificationView.setTextViewText(ViewIds.FILE_NAME, fileName);
								notificationView.setTextViewText(ViewIds.FILE_SIZE, ssize);
								notificationView.setTextViewText(ViewIds.FILE_TIME, elapsedTimeText);
								notificationView.setImageViewResource(ViewIds.FILE_TYPE, originalIconId);
								Intent intent2 = new Intent(Intent.ACTION_VIEW);
								final File myFile = new File(saveDirectory + "/" + fileName);
								intent2.setDataAndType(Uri.fromFile(myFile), ImageLoader.forContext(context).mimeTypeFor(getFileExtension(), false));
								PendingIntent.getActivity(context, 0, intent2, 0);
								// The view-file intent is kept only with
								// AppConfig.shareLinkDefault and the open setting 2; otherwise
								// tapping opens the notification activity.
								if (SettingsActivity.getNotificationOpen(context) == 1 || !AppConfig.shareLinkDefault
										|| SettingsActivity.getNotificationOpen(context) != 2) {
									intent2 = intent;
								}
								Logger2.info(LOG_TAG, "Generating notif thumbnail");
								ImageLoader.forContext(context).mimeTypeFor(getFileExtension(), false);
								if (SettingsActivity.isEnableThumbnailsNotif(context)
										&& (StreamUtils.isImage(fileName) || StreamUtils.isVideo(fileName))) {
									Bitmap largeIcon = ProgressBinder.loadBitmap(saveDirectory + "/" + fileName, true);
									notificationView.setImageViewBitmap(ViewIds.FILE_ICON, largeIcon);
								}
								intent = intent2;
							} else if (status != DownloadStatus.DOWNLOAD_FAILED && status != DownloadStatus.DOWNLOAD_FAILING) {
								if( status == DownloadStatus.DOWNLOAD_RUNNING )
								{
									notificationView.setImageViewResource(ViewIds.FILE_TYPE, originalIconId);
								}
							} else {
								// Failures keep the last reached progress on a determinate bar.
								notificationView.setImageViewResource(ViewIds.FILE_TYPE, originalIconId);
								notificationView.setProgressBar(ViewIds.FILE_PROGRESS, 100, progressPercent, false);
							}
						}
						boolean isSound = sound && SettingsActivity.isSoundNotif(appContext)
								&& (status == DownloadStatus.DOWNLOAD_COMPLETED && SettingsActivity.isNotifCompleted(appContext)
								|| status == DownloadStatus.DOWNLOAD_FAILED && SettingsActivity.isNotifFailed(appContext)
								|| status == DownloadStatus.DOWNLOAD_RUNNING && SettingsActivity.isNotifStarted(appContext));
						boolean isVibrate = vibrate && SettingsActivity.isVibrationNotif(appContext)
								&& (status == DownloadStatus.DOWNLOAD_COMPLETED && SettingsActivity.isNotifCompleted(appContext)
								|| status == DownloadStatus.DOWNLOAD_FAILED && SettingsActivity.isNotifFailed(appContext)
								|| status == DownloadStatus.DOWNLOAD_RUNNING && SettingsActivity.isNotifStarted(appContext));
						// Color stays blue and lights end up false unless the status and its
						// setting ask for them.
						int color = Color.BLUE;
						if( lights && SettingsActivity.isLightsNotif(appContext)
								&& (status == DownloadStatus.DOWNLOAD_COMPLETED && SettingsActivity.isNotifCompleted(appContext)
								|| status == DownloadStatus.DOWNLOAD_FAILED && SettingsActivity.isNotifFailed(appContext)
								|| status == DownloadStatus.DOWNLOAD_RUNNING && SettingsActivity.isNotifStarted(appContext)) )
						{
							if( status == DownloadStatus.DOWNLOAD_COMPLETED )
							{
								color = Color.BLUE;
								lights = true;
							}else if( status == DownloadStatus.DOWNLOAD_FAILED )
							{
								color = Color.RED;
								lights = true;
							}else if( status == DownloadStatus.DOWNLOAD_RUNNING )
							{
								color = Color.GREEN;
								lights = true;
							}
						}else{
							lights = false;
						}

						Thread t = new Thread(new DownloadStarterRunnable(this, contentText, intent, iconId, isSound, finished, silent, alert, isVibrate, lights, color));
						t.setPriority(Thread.MIN_PRIORITY);
						t.start();
					}
				}
			}else{
				Toasts.clearNotification(appContext, notifyid);
			}
			// A completion toast needs AppConfig.showTransferToast and the show-progress setting.
			if( status == DownloadStatus.DOWNLOAD_COMPLETED && context != null && AppConfig.showTransferToast )
			{
				String extra = "";
				if( isUpload )
				{
					extra = AppConfig.uploadSuffix;
				}
				String text = this.totalSizeText + " transferred in " + AppUtils.formatDuration(endTime - startTime, 1.0) + extra;
				if( SettingsActivity.isShowDownloadProgress(context) )
				{
					Toasts.show(context, text);
				}
			}
		}
	}

	/**
	 * Returns the extension with its dot from the last dot on; e.g. "a.tar.gz" gives ".gz", and a
	 * name without a dot gives an empty string.
	 */
	private String getFileExtension() {
		String ext = "";
		int i = fileName.lastIndexOf(".");
		if (i >= 0) {
			ext = fileName.substring(i);
		}
		return ext;
	}

	/**
	 * Dispatches by direction; the upload variant here always reports -1.
	 */
	protected long getContentLength()
	{
		if( !isUpload )
		{
			return  getContentLengthDownload();
		}else{
			return  getContentLengthUpload();
		}
	}

	protected long getContentLengthUpload() {
		Logger2.info(LOG_TAG, "getContentLengthUpload start");
		return -1;
	}

	/**
	 * Probes the size through DownloadHelper.fetchContentLength and falls back to alternateUrl
	 * when the probe throws (only with AppConfig.enableAltUrl) or reports no length while
	 * alternateUrl is set. Checked exceptions leave through sneakyThrow, so the catch in
	 * setConnectionMode sees them.
	 */
	protected long getContentLengthDownload()
	{
		try{
			Logger2.info(LOG_TAG, "getContentLengthDownload Start");
			Logger2.info(LOG_TAG, "getContentLengthDownload url=" +urlPath);
			long length;
			boolean triedAltUrl;
			try{
				length = DownloadHelper.fetchContentLength( appContext , this);
				triedAltUrl = false;
			}catch( Exception ex )
			{
				ex.printStackTrace();
				// If the probe throws and AppConfig.enableAltUrl is off, the error is rethrown.
				// Otherwise the alternate URL is tried.
				if( !AppConfig.enableAltUrl )
				{
					throw new Exception(ex);
				}
				Logger2.warn(LOG_TAG, "getContentLengthDownload Error: " + ex.getMessage() + " Attempting fresh url");
				length = getContentLengthAlt();
				triedAltUrl = true;
			}
			// Example: a probe returning 0 with alternateUrl set runs a second probe, which
			// returns 0 again when AppConfig.enableAltUrl is off.
			if( !triedAltUrl && length <= 0 && alternateUrl != null && !urlPath.equals("") )
			{
				Logger2.info(LOG_TAG, "getContentLengthDownload Size: " + length + " Attempting fresh url");
				length = getContentLengthAlt();
			}
			Logger2.info(LOG_TAG, "getContentLengthDownload Size=" +length);
			Logger2.info(LOG_TAG, "getContentLengthDownload end");
			return length;
		}catch(Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Errors of the second probe are logged and rethrown wrapped in a new exception.
	 */
	private long getContentLengthAlt()
	{
		try{
			long length = 0;
			Logger2.info(LOG_TAG, "getContentLengthAlt start enable_alt_url = " + AppConfig.enableAltUrl);
			// Only with AppConfig.enableAltUrl. It replaces urlPath with alternateUrl for all
			// later requests. Otherwise it returns 0.
			if( AppConfig.enableAltUrl )
			{
				Logger2.info(LOG_TAG, "getContentLengthAlt urlPathAlt = " +alternateUrl );
				this.urlPath = this.alternateUrl;
				try{
					length = DownloadHelper.fetchContentLength(appContext,this);
				}catch( Exception ex )
				{
					ex.printStackTrace();
					Logger2.warn(LOG_TAG, "getContentLengthAlt Error: " + ex.getMessage());
					throw new Exception(ex);
				}
				Logger2.info(LOG_TAG, "getContentLengthAlt End");
			}
			return length;
		}catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns the download to a fresh state: clears errors, counters, progress, timing and
	 * notification views, deletes stored chunks, recomputes maxDownloaders and saves the record.
	 * The downloaders array is dropped, and start builds a new one.
	 */
	public void reset()
	{
		errorMessage=null;
		stallCounter=0;
		responseError="";
		responseBody="";
		stopLaunchingDownloaders = false;
		allDownloadersStarted = false;
		autoRetryTrials = 0;
		progressPercent = 0;
		savedChunks = null;
		// Stored chunks are cleared whether or not the download is persistent.
		DownloadQueue.store.clearChunks(seqId);
		// Uploads are reset to a single connection unless AppConfig.multiConnectionUploads is set. Downloads take
		// the chunk count from settings again.
		if( isUpload && !AppConfig.multiConnectionUploads )
		{
			normalMode=true;
		}
		if( !normalMode )
		{
			maxDownloaders = SettingsActivity.getNumChunks(appContext);
		}else{
			maxDownloaders = 1;
		}
		downloaders = null;
		elapsedTime=0;
		speedSampleStart=0;
		pausedDuration=0;
		bytesRead=0;
		speedBaseBytes=0;
		notification = null;
		notificationView = null;
		notifThumbnailLoaded = false;
		listThumbnailLoaded = false;
		DownloadQueue.store.save(this);
	}

	/**
	 * For persistent downloads, loads stored chunks and paused time; a paused or failed download
	 * then uses one slot per saved chunk. start must follow, since it sizes downloaders from
	 * savedChunks.
	 */
	public void restoreState(){
		if( persistent )
		{
			this.savedChunks = DownloadQueue.store.loadChunks(this.seqId);
			if( (status == DownloadStatus.DOWNLOAD_PAUSED
					|| status == DownloadStatus.DOWNLOAD_FAILED) && savedChunks != null )
			{
				maxDownloaders = savedChunks.size();
			}

			pausedDuration = DownloadQueue.store.loadPausedDuration(this.seqId);
		}
	}

	/**
	 * Called when a downloader has started. In single-connection mode it launches the next index,
	 * so slots start one after another; otherwise, or at the last slot, allDownloadersStarted is
	 * set, which findChunkToSplit needs before any split. With
	 * AppConfig.enableMultiChunkThreshold, a first range below AppConfig.minChunkBytes ends the
	 * chain once a child has started.
	 */
	public synchronized void onDownloaderStarted(int targetDownloaderIndex,int parentDownloaderIndex)
	{
		Logger2.info(LOG_TAG, "downloaderHasStarted, " + "index= " +targetDownloaderIndex + ", parentDownloaderIndex=" + parentDownloaderIndex);
		if( AppConfig.enableMultiChunkThreshold && targetDownloaderIndex > 0
				&& downloaders[0].byteEnd - downloaders[0].rangeStart < AppConfig.minChunkBytes && parentDownloaderIndex != -1 )
		{
			Logger2.info(LOG_TAG+":"+Downloader.TAG + "("+targetDownloaderIndex+")", "downloaderHasStarted, enableMultiChunkThreshold, " + "All Downloaders Started: " +allDownloadersStarted);
			this.allDownloadersStarted = true;
		}
		else if( targetDownloaderIndex + 1 < maxDownloaders && targetDownloaderIndex + 1 < downloaders.length
				&& singleConnection && !stopLaunchingDownloaders )
		{
			Logger2.info(LOG_TAG+":"+Downloader.TAG + "("+targetDownloaderIndex+")", "downloaderHasStarted, " + "Starting next Downloader: "
					+ (targetDownloaderIndex+1) );
			startDownloader( targetDownloaderIndex + 1,-1,targetDownloaderIndex);
		}else{
			allDownloadersStarted = true;
			Logger2.info(LOG_TAG+":"+Downloader.TAG + "("+targetDownloaderIndex+")", "downloaderHasStarted, " + "All Downloaders Started: " +allDownloadersStarted);
		}
	}

	/**
	 * Makes room for the target's range: other slots whose end lies inside it either stop
	 * entirely, when they start at or after the target's start, or are cut to end where the target
	 * starts.
	 */
	public void trimOverlappingDownloaders(int targetDownloaderIndex)
	{
		for(int i=0;i<downloaders.length;i++)
		{
			// downloaders whose range ends inside the target's range are trimmed or aborted
			if( downloaders[i] != null && i != targetDownloaderIndex
					&& downloaders[i].byteEnd >= downloaders[targetDownloaderIndex].rangeStart
					&& downloaders[i].byteEnd <= downloaders[targetDownloaderIndex].byteEnd )
			{
				// Example: with a target of 600..1000, a slot at 700..1000 starts inside it, so it
				// is fallen back and told to quit.
				if( downloaders[targetDownloaderIndex].rangeStart - 1 < downloaders[i].rangeStart )
				{
					Logger2.info(LOG_TAG+":"+Downloader.TAG + "("+targetDownloaderIndex+")", "setting force abort Downloader" + "(" +i +")");
					downloaders[i].fellBack=true;
					downloaders[i].setQuit(true);
				}else{
					// An overlapping downloader that starts earlier keeps its front part and now
					// ends where the target starts (exclusive). Example: target starts at 600, so a
					// downloader at 0..1000 is trimmed to 0..600.
					downloaders[i].setByteEnd(downloaders[targetDownloaderIndex].rangeStart);
					Logger2.info(LOG_TAG+":"+Downloader.TAG + "("+targetDownloaderIndex+")", "setting bytesEnd of Downloader" + "(" + i +") = " + downloaders[i].byteEnd );
					// A fallen back slot that already read past its new end counts as completed.
					if( downloaders[i].fellBack && downloaders[i].rangeStart + downloaders[i].getTotalBytesRead() >= downloaders[i].byteEnd )
					{
						downloaders[i].completed=true;
					}
				}
			}
		}
	}

	/**
	 * When a downloader finishes, grows the array by one slot and starts a downloader there for
	 * the tail of the range chosen by findChunkToSplit; with no suitable range nothing happens.
	 * synchronized with startDownloader and the other callbacks.
	 */
	public synchronized void onDownloaderCompleted(int targetDownloaderIndex)
	{
		Logger2.info(LOG_TAG+":"+Downloader.TAG + "("+targetDownloaderIndex+")", "downloaderHasCompleted index = " + targetDownloaderIndex);
		int currDownloaders = countActiveDownloaders();

		Logger2.info(LOG_TAG+":"+Downloader.TAG + "("+targetDownloaderIndex+")", "downloaderHasCompleted currDownloaders = " + currDownloaders);

		Logger2.info(LOG_TAG+":"+Downloader.TAG + "("+targetDownloaderIndex+")", " allDownloadersStarted = " + allDownloadersStarted + ", TurboMode = " + SettingsActivity.isTurboMode(appContext) );

		int chunkToSplit = findChunkToSplit(targetDownloaderIndex);

		Logger2.info(LOG_TAG+":"+Downloader.TAG + "("+targetDownloaderIndex+")", "downloaderHasCompleted chunkToSplit = " + chunkToSplit);

		if( chunkToSplit < 0 ){
			Logger2.info(LOG_TAG+":"+Downloader.TAG + "("+targetDownloaderIndex+")", "downloaderHasCompleted exiting chunkToSplit = " + chunkToSplit);
			return;
		}
		boolean success=false;
		// Example: 4 slots become 5 and the new downloader takes index 4.
		downloaders = (Downloader[]) AppUtils.resizeArray(downloaders, downloaders.length + 1);
		Logger2.info(LOG_TAG+":"+Downloader.TAG + "("+targetDownloaderIndex+")", "downloaderHasCompleted increasing Downloaders size to = " + downloaders.length);
		int newDownloaderIndex = downloaders.length - 1;
		Logger2.info(LOG_TAG+":"+Downloader.TAG + "("+targetDownloaderIndex+")", "downloaderHasCompleted Creating new Downloader: " + newDownloaderIndex);
		if( newDownloaderIndex > -1 )
		{
			success=true;
		}
		if( success )
		{
			startDownloader(newDownloaderIndex, chunkToSplit, targetDownloaderIndex);
		}
	}

	/**
	 * Joins the part files of all downloaders into the target path: the target is deleted first,
	 * then each part is appended through StreamUtils.appendRange and deleted. A failed delete of
	 * the target is only logged.
	 */
	public void mergeChunks() {
		if( downloaders != null )
		{
			ArrayList<Downloader> downloaderList = new ArrayList<Downloader>();
			for(int i2 = 0; i2 < downloaders.length; i2++)
			{
				if( downloaders[i2]!=null)
				{
					downloaderList.add(downloaders[i2]);
				}
			}

			// Parts are appended in comparator order after the target file is deleted. A failed
			// part fails the download.
			Collections.sort(downloaderList, new DownloaderOrderComparator());

			Iterator<Downloader> downloaderIt = downloaderList.iterator();

			File saveFile = new File(getFilePath() );
			if( !saveFile.delete())
			{
				Logger2.warn(LOG_TAG, "Could not delete file:" + getFilePath());
			}
			long ti = System.currentTimeMillis();

			while( downloaderIt.hasNext() )
			{
				Downloader d = downloaderIt.next();
				try {
					Logger2.info(LOG_TAG, "Merging File: " + d.filePath);
					StreamUtils.appendRange(d.filePath, 0, d.bytesDone + 1, this.getFilePath());
					StreamUtils.deleteFile(d.filePath);
				} catch (IOException e) {
					e.printStackTrace();
					addError("Could not merge " + d.filePath + ": " + e.getMessage());
					setStatus(DownloadStatus.DOWNLOAD_FAILED, true);
					return;
				}
			}
			String strTime = AppUtils.formatDuration( System.currentTimeMillis() - ti, 1.0);

			Logger2.info(LOG_TAG , "Time to Merge files: " + strTime);
		}
	}

	/**
	 * Converts downloaders, sorted by DownloaderOrderComparator, into Chunk records for saving or
	 * display; active keeps only reading slots. Empty ranges are skipped, and a finished slot's
	 * bytes and start are carried into the next chunk. Returns null when there is no downloaders
	 * array.
	 */
	public ArrayList<Chunk> getChunks(boolean active) {
		if( downloaders != null )
		{
			ArrayList<Downloader> downloaderList = new ArrayList<Downloader>();
			for(int i2 = 0; i2 < downloaders.length; i2++)
			{
				if( downloaders[i2]!=null && (downloaders[i2].reading || !active) )
				{
					downloaderList.add(downloaders[i2]);
				}
			}

			Collections.sort(downloaderList, new DownloaderOrderComparator());
			ArrayList<Chunk> newChunkList = new ArrayList<Chunk>();
			Iterator<Downloader> downloaderIt = downloaderList.iterator();
			long totalReadSoFar=0;
			long firstRangeStart=-1;
			while (downloaderIt.hasNext()) {
				Downloader d = downloaderIt.next();
				if (d.byteEnd != d.byteStart) {
					long byteStart = d.byteStart;
					long byteEnd = d.byteEnd;
					totalReadSoFar += d.getTotalBytesRead();
					if (firstRangeStart == -1) {
						firstRangeStart = d.rangeStart;
					}
					// finished downloaders are merged into the chunk that follows them
					if (d.done && d.rangeStart + d.getTotalBytesRead() >= d.byteEnd && downloaderIt.hasNext()) {
						continue;
					}
					newChunkList.add(new Chunk(byteStart, byteEnd, totalReadSoFar, firstRangeStart));
					totalReadSoFar=0;
					firstRangeStart=-1;
				}
			}
			return newChunkList;
		}
		return null;
	}

	/**
	 * Picks the slot with the most unread bytes as the split source, or returns -1. Splitting
	 * needs all slots started; without turbo mode it happens only when no slot is reading, with
	 * turbo mode only while fewer than maxDownloaders read. The range left must exceed
	 * AppConfig.maxChunkBytes, or be positive when none is reading; a fallen back slot with bytes
	 * left also qualifies.
	 */
	private synchronized int findChunkToSplit(int targetDownloaderIndex) {
		int chunkToSplit = -1;
		int currDownloaders = countActiveDownloaders();
		if( !allDownloadersStarted )
		{
			Logger2.info(LOG_TAG+":(" + targetDownloaderIndex + ")", "getChunkToSplit" + " Not all downloaders Started, allDownloadersStarted=" + allDownloadersStarted );
		}else if( !SettingsActivity.isTurboMode(appContext) && currDownloaders != 0 )
		{
			Logger2.info(LOG_TAG+":(" + targetDownloaderIndex + ")", "getChunkToSplit" + " Max Turbo disabled, cancel split");
		}else if( SettingsActivity.isTurboMode(appContext) && currDownloaders >= maxDownloaders )
		{
			Logger2.info(LOG_TAG+":(" + targetDownloaderIndex + ")", "getChunkToSplit" + " Max Turbo Enabled but all downloaders in use, cancel split");
		}else{
			long maxRange = AppConfig.maxChunkBytes;
			if( currDownloaders == 0 ){
				Logger2.info(LOG_TAG+":(" + targetDownloaderIndex + ")", "getChunkToSplit" + " Only one downloader active, setting maxRange=0");
				maxRange=0;
			}
			if( downloaders != null && status == DownloadStatus.DOWNLOAD_RUNNING )
			{
				for(int i = 0; i < downloaders.length; i++)
				{
					if( downloaders[i] != null && downloaders[i].reading && !downloaders[i].completed
							&& downloaders[i].byteStart != downloaders[i].byteEnd )
					{
						// Example: range 0..1000 with 300 read leaves 700.
						long rangeLeft = downloaders[i].byteEnd - downloaders[i].rangeStart - downloaders[i].getTotalBytesRead();
						Logger2.info(LOG_TAG+":(" + targetDownloaderIndex + ")", "getChunkToSplit" + ", i=" + i + ", rangeLeft=" + rangeLeft);
						// A child that has not read yet has not trimmed this chunk's end, so splitting
						// it again would start a second child on the same range.
						for(int j = 0; j < downloaders.length; j++)
						{
							if( downloaders[j] != null && downloaders[j].parentIndex == i && !downloaders[j].startedNext && !downloaders[j].finished )
							{
								rangeLeft = 0;
							}
						}
						// maxRange rises to each accepted candidate, so the largest unread range
						// wins and ranges ending at Long.MAX_VALUE are never split.
						if( (rangeLeft > maxRange || rangeLeft > 0 && maxRange == AppConfig.maxChunkBytes && downloaders[i].fellBack)
								&& downloaders[i].byteEnd != Long.MAX_VALUE )
						{
							Logger2.info(LOG_TAG+":(" + targetDownloaderIndex + ")", "getChunkToSplit" + ", Applicable Chunk=" + i + ", rangeLeft=" + rangeLeft);
							maxRange = rangeLeft;
							chunkToSplit=i;
						}
					}else{
						Logger2.info(LOG_TAG+":(" + targetDownloaderIndex + ")", "getChunkToSplit" + " Downloader = " + i + " is not avail for a split");
					}
				}
				Logger2.info(LOG_TAG+":(" + targetDownloaderIndex + ")", "getChunkToSplit" + ", chunk=" + chunkToSplit + ", maxRange=" + maxRange);
				return chunkToSplit;
			}
		}
		return chunkToSplit;
	}

	/**
	 * Runs a state pass first; errorMsg is added to errorMessage only when this call sets FAILED.
	 */
	public synchronized void onDownloaderFailed(int i, String errorMsg) {
		checkDownloaders();
		// The download fails only when no downloader is still active and it has not already
		// completed, paused or failed, so several failing chunks count as one failure.
		if (countActiveDownloaders() == 0 && status != DownloadStatus.DOWNLOAD_COMPLETED && status != DownloadStatus.DOWNLOAD_PAUSED && status != DownloadStatus.DOWNLOAD_FAILED) {
			Logger2.warn(LOG_TAG, "downloaderHasFailed, No more downloaders, Download has failed!");
			if (errorMsg != null) {
				addError(errorMsg);
			}
			setStatus(DownloadStatus.DOWNLOAD_FAILED, true);
		}
	}

	/**
	 * Multi-line dump of identity, status, retry and response fields for logs.
	 */
	@Override
	public String toString()
	{
		String ret = "Account = "+accountName ;
		ret += "\nMaxDownloaders = " +maxDownloaders ;
		ret += "\nnormalMode = " +normalMode ;
		ret += "\nstatus = " +status ;
		ret += "\nfilebasename = " +fileName ;
		ret += "\nlocalDir = " + saveDirectory ;
		ret += "\nurlPath = " + urlPath ;
		ret += "\ncontentLength = " + contentLength;
		ret += "\nseqid = " + seqId ;
		ret += "\nfileID = " +fileId ;
		ret += "\nthumbnailLink = " +thumbnailLink ;
		ret += "\nfolderID = " +folderId ;
		ret += "\nfolderName = " +folderName ;
		ret += "\nremoteFileName = " +remoteFileName ;
		ret += "\nTrashFolder = " +inTrash ;
		ret += "\nDeleted = " +deleted ;
		ret += "\nmd5 = " +md5 ;
		ret += "\nError = " +errorMessage ;
		ret += "\nAuto Retry Trials = " +autoRetryTrials;
		ret += "\nStall Counter = " +stallCounter;
		ret += "\nAuto Retry = " +autoRetry ;
		ret+="\nResponse = " +responseBody ;
		ret+="\nResponse Error = " +responseError ;
		return ret;
	}

	/**
	 * True once slot 0 has read more than AppConfig.minBufferBytes.
	 */
	public boolean hasFirstChunkData() {
		return downloaders != null && downloaders[0]!=null && downloaders[0].getTotalBytesRead() > AppConfig.minBufferBytes;
	}

	/**
	 * Only records the error, without logging or posting: debug mode appends a new line with a
	 * LOG_TAG prefix, otherwise the message is replaced.
	 */
	public void addError(String error)
	{
		if( errorMessage == null)
		{
			this.errorMessage = "";
		}
		if( AppConfig.debugMode )
		{
			this.errorMessage += "\n" + LOG_TAG + ":" + error;
		}else{
			this.errorMessage = error;
		}
	}

	static {
		// Loads the native library named "download", which provides createEmptyFileJNI; the class
		// cannot initialise without it.
		System.loadLibrary("download");
	}

	/**
	 * Called once per allocation step with the step size, not the total length.
	 */
	public native int createEmptyFileJNI(String targetFile, long length);

	/**
	 * Throws any Throwable without declaring it: the cast to T is erased, so checked exceptions
	 * pass through unchanged, and the RuntimeException return type lets callers write throw
	 * sneakyThrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
