/*
 * Moves one byte range of a shared Download on its own thread: it either fetches the range over
 * HTTP into the file, or sends a slice of the file as an upload, and downloads can also go through
 * native calls. Progress is tracked as rangeStart plus bytesDone against byteEnd. When that sum
 * reaches byteEnd, bytesDone is clamped and completed is set. run picks the upload, the native
 * call or the Java download. Both Java paths first write one buffer at byteStart, may call
 * startNext once to report the start to the Download, then stream the rest until quit or the range
 * end. Errors are recorded on the Download, and in single-connection mode a failing chunk lowers
 * maxDownloaders and reports itself through onDownloaderFailed.
 */
package com.soltevo.android.td.lib;

import android.annotation.SuppressLint;
import android.content.Context;

import com.soltevo.android.base.Logger2;
import com.soltevo.android.base.StreamUtils;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.DownloadStatus;
import com.soltevo.android.td.prefs.SettingsActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class Downloader extends Thread {

    /**
     * Each constructor call adds one, and nothing in this class lowers it.
     */
    public static int instanceCount = 0;
    public String url = "";
    public String filePath = "";
    public Context context = null;
    /**
     * The shared transfer this chunk belongs to. It supplies settings, collects errors and
     * callbacks, and holds the sibling downloaders read by the overtake check in download.
     */
    public Download download;
    public long startTime;
    public long endTime;
    /**
     * Base offset that bytesDone counts from. The chunk is done when rangeStart + bytesDone
     * reaches byteEnd, and getProgress divides by byteEnd - rangeStart.
     */
    public long rangeStart;
    /**
     * Set in the finally block of both Java paths, after the file and connection are closed.
     * setQuit reads it to decide whether it must still close the stream itself.
     */
    public boolean finished;
    /**
     * Set when this chunk gives up in single-connection mode. The completion checks in upload and
     * download all require it to be false, so a fallen-back chunk is not marked complete by them.
     */
    public boolean fellBack;
    /**
     * -1 means no parent. When set, the overtake check watches that downloader instead of the
     * previous chunk.
     */
    public int parentIndex = -1;
    public String logTag = "Downloader";
    public String uploadTag = "Uploader";
    public boolean done = false;
    public boolean completed = false;
    public boolean error = false;
    /**
     * Becomes true once startNext has run or was judged unneeded. The transfer paths test it
     * first, so startNext runs at most once per instance.
     */
    public boolean startedNext = false;
    /**
     * seeking is true only while the first buffer is written at byteStart, and seekComplete turns
     * true once that write is done.
     */
    public boolean seekComplete = false;
    public boolean seeking = false;
    /**
     * connected is true from just before connect until the first buffer arrives, and reading is
     * true from then on.
     */
    public boolean reading = false;
    public boolean connected = false;
    public int bytesRead;

    /**
     * Counted from rangeStart, not from byteStart. It can start nonzero on a resume, and it is
     * clamped to byteEnd - rangeStart when the range end is reached.
     */
    protected long bytesDone;
    /**
     * Reset at the start of each transfer path, and set again only when setQuit runs while the
     * Download is cancelling.
     */
    protected boolean cancelling = false;
    BufferedInputStream inputStream;
    FileAccessor outputFile;
    HttpURLConnection connection;
    int bufferSize = 32 * 1024;
    public static String TAG = "Downloader";
    public boolean quit = false;
    /**
     * Only read in this class. getTotalBytesRead and setByteEnd skip their native call while it is
     * zero.
     */
    private long nativeHandle;
    /**
     * byteStart is where the first buffer is written or read. byteEnd is the end offset that
     * rangeStart + bytesDone is compared against.
     */
    public long byteStart = 0;
    public long byteEnd = 0;
    int chunkIndex = 0;
    private boolean pendingFlag = false;
    private int progress = 0;

    /**
     * Only stores state, and the thread does nothing until started. The chunk index is appended to
     * the log tag, so chunk 2 logs as Downloader(2).
     */
    public Downloader(String url, String filePath, Context context, long byteStart, long byteEnd, long bytesDone,
                      int bufferSize, int chunkIndex, long rangeStart, Download download) {
        connection = null;
        error = false;
        this.url = url;
        this.filePath = filePath;
        this.context = context;
        this.byteStart = byteStart;
        this.byteEnd = byteEnd;
        this.bytesDone = bytesDone;
        Logger2.info(logTag, "Setting totalBytesRead=" + bytesDone);
        instanceCount++;
        logTag += "(" + chunkIndex + ")";
        this.chunkIndex = chunkIndex;
        this.bufferSize = bufferSize;
        if (SettingsActivity.isOkHttpOverrideBufferSize(context)) {
            Logger2.info(logTag, "Setting  OkHttp Segment.SIZE_DEFAULT=" + bufferSize);
            a.t.a_3 = bufferSize;
        }
        this.rangeStart = rangeStart;
        this.download = download;
    }

    /**
     * In native mode the count is pulled from the native side until the chunk completes. After
     * that, the last cached value is returned unchanged.
     */
    public long getTotalBytesRead() {
        if (AppConfig.nativeDownloads) {
            if (!completed && nativeHandle != 0) {
                bytesDone = getTotalBytesReadJNI(nativeHandle);
            }
        }
        return bytesDone;
    }

    /**
     * Called from another thread to stop this chunk. In the Java path the caller blocks for about
     * seven seconds before returning.
     */
    public void setQuit(boolean quit) {
        Logger2.info(logTag, "Setting Quit = " + quit);
        this.quit = quit;
        // cancelling separates a cancel from a pause, since both arrive here as quit = true.
        if (download.status == DownloadStatus.DOWNLOAD_CANCELING) {
            cancelling = true;
        }
        if (AppConfig.nativeDownloads) {
            Logger2.info(logTag, "Interrupting thread JNI");
            stopDownloadJNI(nativeHandle);
        } else {
            Logger2.info(logTag, "Interrupting thread");
            // Interrupting the thread does not unblock a stream read on a socket. The sleep gives
            // the thread time to notice quit first, and closing the stream afterwards makes a
            // blocked read throw instead.
            interrupt();
            try {
                Thread.sleep(7000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!finished) {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getProgress() {
        // For example, rangeStart 1000, byteEnd 5000 and bytesDone 2000 give 2000 / 4000 * 100 =
        // 50. The result is cached in progress.
        progress = (int) ((double) bytesDone / (double) (byteEnd - rangeStart) * 100);
        return progress;
    }


    @Override
    public void run() {
        // Uploads always take the Java path. Downloads go native when AppConfig.nativeDownloads is
        // on, and otherwise use download().
        if (!download.isUpload) {
            if (AppConfig.nativeDownloads) {
                File file = new File(download.getFilePath());
                // The file is created before the native call so that it exists for the native code
                // to open. A failure is only logged, and the native call still runs.
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger2.error(logTag, "Could not create file before native call");
                    }
                }
                // A stored timeout of -1 means use the default. Any other value is in milliseconds
                // and is passed in seconds, so 15000 becomes 15.
                int timeout = SettingsActivity.getConnTimeout(context) == -1 ? AppConfig.connTimeoutDefault :
                        SettingsActivity.getConnTimeout(context) / 1000;
                int keepAlive = SettingsActivity.isKeepAlive(context) ? 1 : 0;
                // The URL and path come from the Download here, not from this instance's url and
                // filePath fields.
                startDownloadJNI(chunkIndex, download.urlPath, download.getFilePath(), byteStart, byteEnd, bytesDone, rangeStart,
                        bufferSize, timeout, keepAlive);
            } else {
                download();
            }
        } else {
            upload();
        }
    }

    /**
     * Sends bytes of filePath from byteStart up to the range end as the request body, optionally
     * wrapped as a multipart form part, then reads the server reply into download.responseBody.
     */
    public void upload() {
        BufferedOutputStream output = null;
        cancelling = false;
        done = false;
        completed = false;
        finished = false;
        String crlf = "\r\n";
        String disposition = "Content-Disposition: form-data; name=\"file\";" +
                "filename=\"" + download.getFilePath() + "\"" + crlf;
        HttpURLConnection connection = null;
        FileAccessor inputFile = null;

        try {
            Logger2.info(uploadTag, "********* Uploading Chunk " + (chunkIndex + 1) + "/" + download.maxDownloaders + " *********** ");
            URL url = new URL(this.url);
            connection = DownloadHelper.openConnection(Download.appContext, url, download.turboMode, download.resumable,
                    download.checkRegistry, chunkIndex == 0, download.isUpload);
            String fields = DownloadHelper.multipartFields(download);
            String head = "";
            String tail = "";
            // head and tail are only used to compute the body length. The same bytes are written
            // before and after the file data further down, so the declared length matches what is
            // sent.
            if (AppConfig.multipartUpload) {
                head = head + fields;
                head = head + "--*****++++++************++++++++++++\r\n";
                head = head + disposition + crlf;
                tail += crlf;
                tail += "--*****++++++************++++++++++++--";
            }
            if (AppConfig.chunkedUpload) {
                connection.setChunkedStreamingMode(AppConfig.uploadChunkLength);
            } else {
                try {
                    // For example, byteStart 0, byteEnd 1000 and 250 bytes of head plus tail
                    // declare a body of 1250 bytes.
                    connection.setFixedLengthStreamingMode(byteEnd - byteStart + (head + tail).getBytes().length);
                } catch (Error e) {
                    long size = byteEnd - byteStart;
                    connection.setFixedLengthStreamingMode((int) (size + (head + tail).getBytes().length));
                }
            }
            DownloadHelper.instance.configureMultipartRequest(connection, download);
            if (AppConfig.logToFileDefault || AppConfig.vibrateOnFinishDefault)
                DownloadHelper.setRangeHeader(connection, this);
            reading = false;
            connected = true;
            connection.connect();
            output = new BufferedOutputStream(connection.getOutputStream());
            Logger2.info(uploadTag, "Connected");
            if (output != null) {
                Logger2.info(uploadTag, "Got Stream");
                if (AppConfig.multipartUpload) {
                    output.write(fields.getBytes());
                    output.write("--*****++++++************++++++++++++\r\n".getBytes());
                    output.write(disposition.getBytes());
                    output.write(crlf.getBytes());
                }
                File file = new File(filePath);
                inputFile = new FileAccessor(file, "r");
                byte[] buffer = new byte[bufferSize];
                bytesRead = 0;
                Logger2.info(uploadTag, "Byte Start=" + byteStart);
                Logger2.info(uploadTag, "Byte End=" + byteEnd);
                Logger2.info(uploadTag, "Starting: Range = " + rangeStart + "<" + (rangeStart + bytesDone) + "<" + byteEnd);
                // A resumed chunk whose count already covers the range sets quit. The read loop is
                // then skipped, but the multipart tail is still written and the reply is still
                // read.
                if ((rangeStart + bytesDone >= byteEnd) && !fellBack) {
                    Logger2.info(uploadTag, "File Already Uploaded");
                    quit = true;
                }
                if (!quit) {
                    if (!seeking) {
                        Logger2.info(uploadTag, "Seeking to: " + byteStart + " Start");
                        seeking = true;
                        seekComplete = false;
                        if (!quit) {
                            inputFile.seek(byteStart);
                            Logger2.info(uploadTag, "Start Writing Initial Bytes= " + bytesRead);
                            // The read is capped at what is left of the range. With a 32768-byte
                            // buffer, rangeStart 0, byteEnd 50000 and bytesDone 32768, it reads
                            // min(32768, 17232) = 17232 bytes.
                            bytesRead = inputFile.read(buffer, 0, (int) Math.min(bufferSize, byteEnd - rangeStart - bytesDone));
                            output.write(buffer, 0, bytesRead);
                            bytesDone += bytesRead;
                            Logger2.info(uploadTag, "Initial Bytes wrote=" + bytesRead);
                            seeking = false;
                            seekComplete = true;
                            Logger2.info(uploadTag, "Seeking to: " + byteStart + " End");
                        }
                    }

                    // Only single-connection transfers larger than one buffer report the start. In
                    // every other case startedNext is set so the check is not repeated.
                    if (!quit && !startedNext && download.singleConnection && download.contentLength > bufferSize) {
                        Logger2.info(uploadTag, "Defensive Mode, Started Downloading attempt to start next downloader, Bytes Reads=" + bytesRead);
                        startNext();
                    } else {
                        startedNext = true;
                    }
                }
                reading = true;
                connected = false;
                Logger2.info(uploadTag, "Start reading rest of File");
                while (!quit) {
                    // Each pass reads at most the remaining range. A negative result means end of
                    // file and ends the loop.
                    bytesRead = inputFile.read(buffer, 0, (int) Math.min(bufferSize, byteEnd - rangeStart - bytesDone));
                    if (bytesRead < 0) {
                        break;
                    }
                    output.write(buffer, 0, bytesRead);
                    bytesDone += bytesRead;
                    // Clamping keeps bytesDone at exactly the range size, so progress stops at
                    // 100.
                    if ((rangeStart + bytesDone >= byteEnd) && !fellBack) {
                        bytesDone = byteEnd - rangeStart;
                        Logger2.info(TAG, "startUpload(), Setting totalBytesRead=" + bytesDone);
                        quit = true;
                        break;
                    }
                }
                if (AppConfig.multipartUpload) {
                    output.write(crlf.getBytes());
                    output.write("--*****++++++************++++++++++++--".getBytes());
                }
                if (output != null) {
                    output.flush();
                }
                // The reply is read only after the whole body is flushed. It is appended to
                // responseBody with a newline and passed to onDownloadProgress.
                BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
                try {
                    byte[] resBuffer = StreamUtils.readAll(inputStream);
                    String s = new String(resBuffer, "UTF-8");
                    download.responseBody += s;
                    download.responseBody += "\n";
                    DownloadHelper.instance.onDownloadProgress(Download.appContext, this, s);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                if ((rangeStart + bytesDone >= byteEnd) && !fellBack) {
                    bytesDone = byteEnd - rangeStart;
                    Logger2.info(uploadTag, "Complete: Range = " + rangeStart + "<" + (rangeStart + bytesDone) + "<" + byteEnd);
                    completed = true;
                }
                done = true;
                Logger2.info(uploadTag, "Finished: Range = " + rangeStart + "<" + (rangeStart + bytesDone) + "<" + byteEnd);

            } else {
                download.addError("Empty OutputStream");
                Logger2.error(uploadTag, download.errorMessage);
                error = true;
            }
        } catch (SocketTimeoutException e) {
            Logger2.error(uploadTag, "Connection Timeout, could not connect to server" + ": " + e.toString());
            // Chunk 0 of a single-connection upload, or any chunk in default connection mode,
            // fails outright. Other chunks fall back instead: with chunkIndex 3, maxDownloaders
            // becomes 3, so only chunks 0 to 2 remain.
            if ((download.singleConnection && chunkIndex == 0) || SettingsActivity.isConnModeDefault(context)) {
                download.addError("Connection Timeout, could not connect to server" + ": " + e.toString());
                error = true;
            } else {
                Logger2.error(uploadTag, "Defensive mode, falling back to maxDownloaders=" + chunkIndex);
                fellBack = true;
                reading = false;
                connected = false;
                done = true;
                download.maxDownloaders = chunkIndex;
                download.onDownloaderFailed(chunkIndex, "Connection Timeout, could not connect to server" + ": " + e.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                download.addError("Downloader Exception: " + e);
            }
            Logger2.error(uploadTag, download.errorMessage);
            e.printStackTrace();
            if (connection != null) {
                BufferedInputStream errorStream = new BufferedInputStream(connection.getErrorStream());
                try {
                    byte[] resBuffer = StreamUtils.readAll(errorStream);
                    download.responseError += new String(resBuffer, "UTF-8");
                    download.responseError += "\n";
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            error = true;
        } finally {
            try {
                if (connection != null) {
                    Logger2.info(uploadTag, "Closing connection");
                    HttpUtils.disconnect(connection, null, output);
                }
                if (inputFile != null) {
                    Logger2.info(uploadTag, "Closing file");
                    inputFile.close();
                }
            } catch (Exception e) {
                Logger2.error(TAG, "Error: " + e.getMessage());
            }
            // finished is set whatever the outcome, after the connection and file are closed.
            finished = true;
        }

    }


    /**
     * Reports this chunk as started to the Download. Chunks after the first first ask it to trim
     * downloaders whose ranges overlap this one.
     */
    public String startNext() {
        if (chunkIndex > 0) {
            download.trimOverlappingDownloaders(chunkIndex);
        }
        download.onDownloaderStarted(chunkIndex, parentIndex);
        startedNext = true;
        return "Downloader Started";
    }


    /**
     * Fetches the range into filePath in two stages. A single pass writes the first buffer at
     * byteStart and runs the overtake and startNext checks, then a loop appends the rest until
     * quit, the range end or the end of the stream.
     */
    public void download() {
        startTime = System.currentTimeMillis();
        cancelling = false;
        done = false;
        completed = false;
        finished = false;
        inputStream = null;
        outputFile = null;
        try {
            Logger2.info(logTag, "********* Downloading Chunk " + (chunkIndex + 1) + "/" + download.maxDownloaders + " *********** ");
            URL url = new URL(this.url);
            // Only chunk 0 passes true here, and openConnection decides what that flag does.
            boolean skipConnTimeout = (chunkIndex == 0);
            connection = DownloadHelper.openConnection(Download.appContext, url, download.turboMode, download.resumable,
                    download.checkRegistry, skipConnTimeout, download.isUpload);
            // The Range header is left out only on a fresh download with one stream or in normal
            // mode, and only while AppConfig.alwaysSendRange is off. Every other request asks for its byte
            // range. It is set before the request, whose POST body connects.
            if ((download.normalMode || download.maxDownloaders == 1) && (download.previousStatus != DownloadStatus.DOWNLOAD_RESUMED) &&
                    !AppConfig.alwaysSendRange) {

            } else {
                DownloadHelper.setRangeHeader(connection, this);
            }
            DownloadHelper.configureRequest(connection, download);
            reading = false;
            connected = true;
            if (AppConfig.retryForbidden) {
                DownloadHelper.retryConnection(connection, download);
            } else {
                connection.connect();
            }
            // A failed response check records an error but does not stop the method, which still
            // goes on to read the stream.
            if (!DownloadHelper.checkResponse(connection, download, chunkIndex)) {
                download.addError("Could not Connect");
                Logger2.error(logTag, download.errorMessage);
            }
            /*
             * Loop through all the response headers
             */

            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                Logger2.info(TAG, "Response Header Key : " + header.getKey() + " ,Value : " + header.getValue());
            }
            // The length comes from the response headers, then from download.originalLength. If
            // neither gives a positive value, Long.MAX_VALUE marks the size as unknown and no
            // further downloaders are launched.
            long inputLength = DownloadHelper.getRangeLengthHeader(connection);
            if ((inputLength <= 0) && (download.originalLength != 0)) {
                inputLength = download.originalLength;
            }
            if (inputLength <= 0) {
                download.stopLaunchingDownloaders = true;
                inputLength = Long.MAX_VALUE;
            }
            // Only chunk 0 of a fresh transfer with one stream sets the range end from the
            // response. For example, byteStart 0 and a length of 1000000 give byteEnd 1000000,
            // which becomes the content length.
            if ((chunkIndex == 0) && (download.singleConnection || download.normalMode || (download.maxDownloaders == 1)) &&
                    (download.previousStatus != DownloadStatus.DOWNLOAD_RESUMED)) {
                byteEnd = inputLength + byteStart;
                download.setContentLength(byteEnd);
            }
            Logger2.info(logTag, "Connected length = " + byteEnd);
            File file = new File(filePath);
            inputStream = new BufferedInputStream(connection.getInputStream(), bufferSize);
            Logger2.info(logTag, "Got Stream");
            if (inputStream != null) {
                outputFile = new FileAccessor(file, "rw");
                byte[] buf = new byte[bufferSize];
                bytesRead = 0;
                Logger2.info(logTag, "Byte Start=" + byteStart);
                Logger2.info(logTag, "Byte End=" + byteEnd);
                Logger2.info(logTag, "Starting: Range = " + rangeStart + "<" + (rangeStart + bytesDone) + "<" + byteEnd);
                // This loop body runs at most once, because it always ends in break. Math.max
                // turns an end-of-stream -1 into a 0-byte write.
                while (!quit) {
                    if (inputStream.available() >= 0) {
                        bytesRead = Math.max(inputStream.read(buf), 0);
                        Logger2.info(logTag, "First Bytes Read=" + bytesRead);
                        reading = true;
                        connected = false;
                    } else {
                        Logger2.info(logTag, "Input Stream Unavailable");
                        Thread.sleep(100);
                        continue;
                    }
                    if (!seeking) {
                        Logger2.info(logTag, "Seeking to: " + byteStart + " Start");
                        seeking = true;
                        seekComplete = false;
                        if (!quit) {
                            outputFile.seek(byteStart);
                            Logger2.info(logTag, "Start Writing Initial Bytes= " + bytesRead);
                            outputFile.write(buf, 0, bytesRead);
                            bytesDone += bytesRead;
                            Logger2.info(logTag, "Initial Bytes wrote=" + bytesRead);
                            seeking = false;
                            seekComplete = true;
                            Logger2.info(logTag, "Seeking to: " + byteStart + " End");
                        }
                    }
                    // The overtake check compares against the parent split if there is one,
                    // otherwise against the previous chunk. Chunk 0 without a parent has nothing
                    // to compare against.
                    int index = -1;
                    if (parentIndex >= 0) {
                        Logger2.info(logTag, "Checking Parent Split if passed: " + parentIndex);
                        index = parentIndex;
                    } else if (chunkIndex > 0) {
                        Logger2.info(logTag, "Checking Previous if passed: " + (chunkIndex - 1));
                        index = chunkIndex - 1;
                    } else {
                        Logger2.info(logTag, "No Parent or Previous Downloader skipping check");
                    }
                    if ((index >= 0) && download.singleConnection) {
                        // For example, if the previous chunk has rangeStart 0 and bytesDone 600
                        // and this chunk starts at 500, then 600 > 500: its start is already
                        // written, so this chunk ends with an empty range.
                        if (index >= 0 && download.downloaders[index].rangeStart + download.downloaders[index].bytesDone >
                                rangeStart) {
                            Logger2.error(logTag, "Parent/Previous Downloader passed us: " + index);
                            byteEnd = rangeStart;
                            bytesDone = 0;
                            completed = true;
                            throw new DownloadAbortedException("Aborted, Parent/Previous has passed us");
                        }
                    }
                    if (!quit && !startedNext && download.singleConnection && download.contentLength > bufferSize) {
                        Logger2.info(logTag, "Defensive Mode, Started Downloading attempt to start next downloader, Bytes Reads=" + bytesRead);
                        startNext();
                    } else {
                        startedNext = true;
                    }
                    break;
                }
                Logger2.info(logTag, "Start reading rest of InputStream");
                while (!quit) {
                    bytesRead = inputStream.read(buf);
                    if (bytesRead > 0) {
                        outputFile.write(buf, 0, bytesRead);
                        bytesDone += bytesRead;
                        // For example, rangeStart 1000, byteEnd 2000 and bytesDone 900 plus a read
                        // of 300 give 1200, which reaches the end, so bytesDone is clamped to 1000
                        // and the loop stops.
                        if (rangeStart + bytesDone >= byteEnd) {
                            bytesDone = byteEnd - rangeStart;
                            Logger2.info(logTag, "startDownload Loop, Setting totalBytesRead=" + bytesDone);
                            quit = true;
                            break;
                        }
                    } else {
                        // Unknown length: the end of the stream marks the end of the download
                        if (byteEnd == Long.MAX_VALUE) {
                            byteEnd = rangeStart + bytesDone;
                            completed = true;
                        }
                        break;
                    }
                }
                // fellBack is checked so that a chunk that has fallen back does not count as
                // complete here.
                if ((rangeStart + bytesDone >= byteEnd) && !fellBack) {
                    bytesDone = byteEnd - rangeStart;
                    Logger2.info(logTag, "Finished: Range = " + rangeStart + "<" + (rangeStart + bytesDone) + "<" + byteEnd);
                    completed = true;
                }
                done = true;
                Logger2.info(logTag, "Finished: Range = " + rangeStart + "<" + (rangeStart + bytesDone) + "<" + byteEnd);
                // markCompleted sets completed, done and finished and notifies the download. It runs
                // once the range is filled, or once the stream of a download of unknown size ends. A
                // stream that ends short of a known range, with no quit from a pause or cancel, is an
                // error.
                if (completed || !quit && download.contentLength == Long.MAX_VALUE) {
                    markCompleted();
                } else if (!quit) {
                    download.addError("Connection closed at byte " + (rangeStart + bytesDone) + " of " + byteEnd);
                    error = true;
                }
            } else {
                download.addError("Empty Stream");
                Logger2.error(logTag, download.errorMessage);
                error = true;
            }
        } catch (SocketTimeoutException e) {
            if (AppConfig.debugMode) {
                e.printStackTrace();
            }
            String msg = "Connection Timeout, could not connect to server" + e.toString();
            Logger2.error(logTag, msg);
            recover(e.toString());
        } catch (ConnectException e) {
            if (AppConfig.debugMode) {
                e.printStackTrace();
            }
            String msg = "Connection Timeout, could not connect to server" + e.toString();
            Logger2.error(logTag, msg);
            recover(e.toString());
        } catch (DownloadAbortedException e) {
            if (AppConfig.debugMode) {
                e.printStackTrace();
            }
            byteEnd = rangeStart;
            bytesDone = 0;
            completed = true;
        } catch (DownloadStoppedException e) {
            if (AppConfig.debugMode) {
                e.printStackTrace();
            }
            recover(e.toString());
        } catch (Exception e) {
            // Any failure while reading the error body, including a missing connection, is caught
            // and only logged.
            e.printStackTrace();
            download.addError("Downloader Exception: " + e);
            Logger2.error(logTag, download.errorMessage);
            error = true;
            try {
                BufferedInputStream errorStream = new BufferedInputStream(connection.getErrorStream());
                if (errorStream != null) {
                    byte[] resBuffer = StreamUtils.readAll(errorStream);
                    download.responseError += new String(resBuffer, "UTF-8");
                    download.responseError += "\n";
                }
            } catch (Exception ex) {
                Logger2.error(TAG, "Could not get Error from connection");

            }
        } finally {
            try {
                if (outputFile != null) {
                    Logger2.info(logTag, "Closing file");
                    outputFile.close();
                }
                if (connection != null) {
                    Logger2.info(logTag, "Closing connection");
                    HttpUtils.disconnect(connection, inputStream, null);
                }
            } catch (Exception e) {
                Logger2.error(TAG, "Error: " + e.getMessage());
            }
            // This runs on every exit, so an empty range from an abort also ends with completed
            // set here.
            if ((rangeStart + bytesDone >= byteEnd) && !fellBack) {
                bytesDone = byteEnd - rangeStart;
                Logger2.info(logTag, "Finished: Range = " + rangeStart + "<" + (rangeStart + bytesDone) + "<" + byteEnd);
                completed = true;
            }
            finished = true;
            endTime = System.currentTimeMillis();
        }
    }

    /**
     * Synchronized on this instance. In aggressive mode, which is not single-connection, it only
     * records the error. In defensive mode the chunk also steps back and reports the failure.
     */
    public synchronized String recover(String msg) {
        if (!download.singleConnection) {
            download.addError(msg);
            Logger2.info(logTag, "Recover Aggresive Mode ErrStr = " + download.errorMessage);
            error = true;
            return "Recover OK";
        } else {
            download.addError(msg);
            Logger2.info(logTag, "Recover Defensive Mode ErrStr = " + download.errorMessage);
            download.allDownloadersStarted = true;
            fellBack = true;
            // A later chunk that received nothing collapses its range to byteStart. For example,
            // byteStart 4000 makes byteEnd 4000, leaving an empty range.
            if ((chunkIndex != 0) && (bytesDone == 0)) {
                byteEnd = byteStart;
            }
            connected = false;
            done = true;
            completed = false;

            // The downloader count drops by one per failure, but never below 1, one chunk at a time.
            synchronized (download) {
                if (download.maxDownloaders > 1) {
                    download.maxDownloaders--;
                }
            }
            // The message is passed as null because it was already recorded through addError
            // above.
            download.onDownloaderFailed(chunkIndex, null);
            Logger2.error(logTag, "Defensive mode, falling back to maxDownloaders=" + download.maxDownloaders);
            return "Recover OK";
        }
    }

    public boolean hasError() {
        return error;
    }


    /**
     * completed and done are set before onDownloaderCompleted runs, while finished is set only
     * after it returns, so the callback still sees finished as false.
     */
    public String markCompleted() {
        completed = true;
        done = true;
        download.onDownloaderCompleted(chunkIndex);
        finished = true;
        return "downloaderHasCompleted";
    }

    /**
     * The Java field is always updated. The native side is told only in native mode and only once
     * a handle exists.
     */
    public void setByteEnd(long byteEnd) {
        this.byteEnd = byteEnd;
        Logger2.info(logTag, "setByteEnd " + chunkIndex + " = " + byteEnd);
        if (AppConfig.nativeDownloads) {
            if (nativeHandle != 0)
                setByteEndJNI(nativeHandle, this.byteEnd);
        }
    }

    /**
     * The native counterparts of the Java transfer. Unlike the other three methods, this one takes
     * the range values directly rather than a handle.
     */
    public native void startDownloadJNI(int chunkIndex, String url, String filePath, long bytesStart, long byteEnd, long totalBytesRead, long rangeStart,
                                        int bufferSize, int connTimeout, int keepAlive);

    public native void stopDownloadJNI(long nativeHandle);

    private native void setByteEndJNI(long nativeHandle, long byteEnd);

    private native long getTotalBytesReadJNI(long nativeHandle);

}
