/*
 * Fetches one chunk of a download over HTTP with the shared OkHttp client and writes it into the
 * output file at the chunk's byte offset. download builds the request, which carries a POST body
 * from extraInfo, cookies, custom headers and an open-ended Range header when chunks or resume are
 * in use. It checks the status with checkResponse, sets the chunk's end from Content-Length and
 * may rename the file from Content-Disposition. It then streams bytes into a RandomAccessFile
 * until the range is filled, the stream ends or quit is set. State is shared with the Download and
 * its other downloaders: it reads the parent's or previous chunk's progress, may launch the next
 * downloader, and leaves completed, done, error and finished for callers to read.
 */
package com.soltevo.android.td.lib;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.soltevo.android.base.FileNameParser;
import com.soltevo.android.base.Logger2;
import com.soltevo.android.base.StreamUtils;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.DownloadStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Enumeration;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Downloads one byte range of a Download into the shared output file, using OkHttp.
 */
public class OkHttpDownloader extends Downloader {

	/**
	 * Content type of the form-encoded POST body that setPostBody builds from extraInfo.
	 */
	public static final MediaType FORM_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

	/**
	 * The one client every OkHttp request and connection of the app goes through.
	 */
	static final OkHttpClient CLIENT = new OkHttpClient();


    /**
     * Passes every argument straight to Downloader, which holds the byte range, the progress
     * counters and the chunk position.
     */
    public OkHttpDownloader(String url, String filePath, Context context, long byteStart, long byteEnd, long bytesDone,
    		int bufferSize, int chunkIndex, long rangeStart,Download download)
    {
    	super(url, filePath, context, byteStart, byteEnd, bytesDone, bufferSize,
    			chunkIndex, rangeStart, download);
    }

	/**
	 * Runs synchronously on the calling thread. Each call resets the status flags but not
	 * bytesDone, so progress given to the constructor is counted in the totals below.
	 */
	@Override
    public void download()
    {
    	RandomAccessFile outputStream = null;
    	// The prefix is added on every call, so repeated runs on one instance stack it.
    	logTag = "OkHttp:" + logTag;

		startTime = System.currentTimeMillis();
		cancelling = false;
		done = false;
        completed = false;
        finished = false;
        long rangeLength;
        // All chunks share CLIENT and so share its connection pool.
        OkHttpClient client = CLIENT;
        BufferedInputStream inputStream = null;
        try {

            Logger2.info(logTag,
                    "********* Downloading Chunk "
                            + (chunkIndex + 1) + "/" + download.maxDownloaders + " *********** ");

			Request.Builder requestBuilder = new Request.Builder();


            	configureRequest(requestBuilder,download);
            	// A Range header is sent when the download is split over several downloaders
            	// outside normal mode, when it resumes, or when alwaysSendRange forces it; a
            	// single normal-mode fetch asks for the whole body.
            	if((!download.normalMode && download.maxDownloaders!=1) || download.previousStatus == DownloadStatus.DOWNLOAD_RESUMED || AppConfig.alwaysSendRange){
            		addRangeHeader(requestBuilder, this);
            	}

			Request request = requestBuilder.url(url).build();
            reading = false;
            connected = true;
			// execute the request
			Response response = client.newCall(request).execute();

            // checkResponse throws on status 400 or more, and on a missing 206 for a chunk
            // starting past byte 0; the catch blocks below handle those outcomes.
            if(!checkResponse(response, download, chunkIndex)){
            	download.addError("Could not Connect");
        		Logger2.error (logTag, download.errorMessage);
            }


            // Content-Length of this response, or -1 when it is absent or not a number.
            rangeLength = OkHttpDownloader.getRangeLength(response);

            // Without a usable header, the download's original length is used instead.
            if (rangeLength <= 0 && download.originalLength != 0)
        	{
        		rangeLength = download.originalLength;
        	}

            // some hosts do not reply with content-length, so read until the stream ends
            if (rangeLength <= 0)
            {
                // Long.MAX_VALUE marks an unknown length: the read loop then runs to the end of
                // the stream and sets byteEnd from what it read. No more downloaders are launched,
                // since the file cannot be split.
                download.stopLaunchingDownloaders = true;
            	rangeLength = Long.MAX_VALUE;
            }

            // Only the first chunk of a single-range, non-resumed download takes the response
            // length as the whole file. For example, byteStart 0 and Content-Length 5000 give
            // byteEnd 5000, which becomes the download's content length.
            if (chunkIndex == 0 && (download.singleConnection || download.normalMode || download.maxDownloaders == 1) && download.previousStatus != DownloadStatus.DOWNLOAD_RESUMED)
            {
            	// re-calibrate the end byte to actual file size
            	byteEnd=byteStart+rangeLength;
            	download.setContentLength(byteEnd);
            }
            Logger2.info (logTag, "Connected length = " + byteEnd);

            File f = new File(filePath);

            // A file name in Content-Disposition replaces the download's name and target path.
            // Backslashes become slashes and only the last path segment is kept, so a\..\b.txt
            // becomes b.txt; empty, "null", "." and ".." names are ignored.
            String contentDisposition = getHeader(response, "Content-Disposition");
            if(contentDisposition!=null && !contentDisposition.equals(""))
            {
            	String fnameHeader = FileNameParser.parseFileName(contentDisposition);
            	if(fnameHeader!=null)
            	{
            		fnameHeader = new File(fnameHeader.replace('\\', '/')).getName();
            	}
            	if(fnameHeader!=null && !fnameHeader.equals("") && !fnameHeader.equals("null")
            			&& !fnameHeader.equals(".") && !fnameHeader.equals(".."))
            	{
	    			download.fileName = fnameHeader;
	    			filePath = download.saveDirectory + "/" + download.fileName;
	    			f = new File(filePath);
            	}
            }

           // opens input stream from the HTTP connection
           inputStream = new BufferedInputStream(response.body().byteStream());
           Logger2.info (logTag, "Got Stream");

            if(inputStream==null){
            	download.addError("Empty Stream");
        		Logger2.error (logTag, download.errorMessage);
        		error=true;
        		return;
            }

        	// "rw" creates the file if it is missing and keeps existing content, so each chunk can
        	// write its own region of the same file.
        	outputStream = new RandomAccessFile(f, "rw");

            // The first buffer is read and written at byteStart before the overlap check below. A
            // first read of -1 at end of stream counts as zero bytes.
            byte[] buffer = new byte[bufferSize];
        	bytesRead = 0;
        	Logger2.info (logTag, "Byte Start="+byteStart);
        	Logger2.info (logTag, "Byte End="+byteEnd);
        	Logger2.info (logTag, "Starting: Range = "+rangeStart+"<"+(rangeStart+bytesDone)+"<"+byteEnd);

        	bytesRead = inputStream.read(buffer);
        	if (bytesRead < 0) {
        		bytesRead = 0;
        	}
        	Logger2.info (logTag, "First Bytes Read="+bytesRead);
        	reading = true;
            connected = false;

            // seeking and seekComplete track the initial positioned write; if quit is already set,
            // nothing is written and seekComplete stays false.
            if(!seeking){
            	Logger2.info (logTag, "Seeking to: "+byteStart+" Start");
            	seeking = true;
            	seekComplete = false;
	            if(!quit)
	            {
	            	outputStream.seek(byteStart);
	            	Logger2.info (logTag, "Start Writing Initial Bytes= "+bytesRead);
	            	outputStream.write(buffer,0,bytesRead);
	            	bytesDone += bytesRead;
	            	Logger2.info (logTag, "Initial Bytes wrote="+bytesRead);
	            	seeking=false;
	            	seekComplete = true;
	            	Logger2.info (logTag, "Seeking to: "+byteStart+" End");
	            }
        	}

   			// Picks the downloader whose progress bounds this chunk: the parent it was split from,
   			// otherwise the chunk just before it; chunk 0 with no parent is not checked.
   			int index = -1;
        	if(parentIndex>=0)
        	{
        		Logger2.info (logTag, "Checking Parent Split if passed: " + parentIndex);
        		index = parentIndex;
        	}
        	else if(chunkIndex>0)
        	{
        		Logger2.info (logTag, "Checking Previous if passed: " + (chunkIndex-1));
        		index = chunkIndex-1;
        	}
        	else
        	{
        		Logger2.info (logTag, "No Parent or Previous Downloader skipping check");
        	}

        	// chunks checks
            if(index >= 0 && download.singleConnection)
            {
				// the parent or previous downloader already wrote past our start
				if (index >= 0 && download.downloaders[index].rangeStart
						+ download.downloaders[index].bytesDone >
						rangeStart) {
					// Example: a previous chunk with rangeStart 0 and bytesDone 600, against our
					// rangeStart 500, has already written our bytes. So this chunk empties its
					// range (byteEnd = rangeStart) and aborts; the catch below counts that as
					// completed.
					Logger2.error(logTag, "Parent/Previous Downloader passed us: " + index);
					byteEnd = rangeStart;
					bytesDone = 0;
					completed = true;
					throw new DownloadAbortedException("Aborted, Parent/Previous has passed us");
				}
            }


            // In single-connection mode, with a file larger than one buffer, the next downloader
            // is launched once data is flowing here. Otherwise startedNext is set so that launch
            // is not tried later.
            if(!quit && !startedNext && download.singleConnection && download.contentLength > bufferSize){
            	Logger2.info (logTag, "Defensive Mode, Started Downloading attempt to start next downloader, Bytes Reads="+bytesRead);
            	startNext();
            }
            else{
    			 startedNext = true;
            }

			// stream the rest of the file
            Logger2.info (logTag, "Start reading rest of InputStream");
            // Each write follows the previous one because the file pointer advances. The loop ends
            // on quit, on reaching byteEnd, or at end of stream.
            while (!quit)
            {
            	bytesRead = inputStream.read(buffer);
            	if (bytesRead > 0) {
            		outputStream.write(buffer,0,bytesRead);
            		Logger2.info (logTag, "Bytes wrote="+bytesRead);

            		bytesDone += bytesRead;

            		// bytesDone is clamped to the range, e.g. rangeStart 1000, byteEnd 2000 and
            		// bytesDone reaching 1024 give bytesDone 1000.
            		if(rangeStart + bytesDone >= byteEnd){
    					bytesDone = (byteEnd - rangeStart);
            			Logger2.info (logTag, "startDownload Loop, Setting totalBytesRead="+bytesDone);

            			quit = true;
            		}
            		continue;
            	}
            	// unknown length: the end of the stream marks the end of the file
            	if(byteEnd == Long.MAX_VALUE){
            		// The end of the stream fixes the real length: rangeStart 0 and 7300 bytes
            		// read give byteEnd 7300.
            		byteEnd = rangeStart + bytesDone;
            		completed = true;
            	}
            	break;
            }

    		// A downloader marked fellBack is never set completed by range coverage.
    		if (rangeStart + bytesDone >= byteEnd && !fellBack) {
    			bytesDone = (byteEnd - rangeStart);
    			Logger2.info(logTag, "Finished: Range = " + rangeStart + "<" + (rangeStart + bytesDone)
    					+ "<" + byteEnd);
    			completed = true;
    		}
            done = true;
            Logger2.info (logTag, "Finished: Range = "+rangeStart+"<"+(rangeStart+bytesDone)+"<"+byteEnd);

            // Update Downloaded State once the range is filled, or once the stream of a download of
            // unknown size ends; a stream that ends short of a known range, with no quit from a
            // pause or cancel, is an error.
            if (completed || !quit && download.contentLength == Long.MAX_VALUE) {
                markCompleted();
            } else if (!quit) {
                // E.g. "Connection closed at byte 3000 of 5000" when the server stops early.
                download.addError("Connection closed at byte " + (rangeStart + bytesDone) + " of " + byteEnd);
                error = true;
            }

        }
        catch (SocketTimeoutException to){
    		// Timeouts and refused connections are passed to recover with the exception text
    		// instead of being marked as an error here.
    		if (AppConfig.debugMode) {
				to.printStackTrace();
    		}
			String msg = "Connection Timeout, could not connect to server" + to.toString();
    		Logger2.error(logTag, msg);
    		recover(to.toString());
        }
        catch (ConnectException cex){
    		if (AppConfig.debugMode) {
				cex.printStackTrace();
    		}
			String msg = "Connection Timeout, could not connect to server" + cex.toString();
    		Logger2.error(logTag, msg);
    		recover(cex.toString());
        } catch (DownloadAbortedException dew){
    		if (AppConfig.debugMode) {
				dew.printStackTrace();
    		}
    		// An abort, from an overlapping neighbour or from checkResponse outside chunk resume,
    		// empties this chunk's range and counts it as completed rather than as an error.
    		byteEnd = rangeStart;
    		bytesDone = 0;
    		completed = true;
        }catch (Exception e){
    		boolean responseErrorExists = false;
    		e.printStackTrace();
            // Any other failure, including status 400 or more or a resumingChunks failure from
            // checkResponse, is recorded as an error on the download.
            download.addError("Downloader Exception: " + e);
    		Logger2.error (logTag, download.errorMessage);
    		error=true;

    		if(responseErrorExists){
	            try {
	    			byte[] errorBytes = StreamUtils.readBytes(inputStream);
	    			download.responseError += new String(errorBytes, "UTF-8");
	    			download.responseError += "\n";
	    		} catch (Exception e2) {
	    			Logger2.error(TAG, "Could not get Error from connection");
	    		}
    		}
        } finally {
	    	// Cleanup runs on every path, including the early return. A close failure is only
	    	// logged and does not stop the flags below from being set.
	    	try {
				if (null != outputStream) {
	        		Logger2.info (logTag, "Closing file");
					outputStream.close();
				}
	        	if(client!=null) {
	        		Logger2.info (logTag, "Closing connection");
	        		closeResources(client, inputStream, null);
	        	}
			}
	        catch (IOException ioException) {
	        	Logger2.error(TAG, "Error: " + ioException.getMessage());
			}


		    // Repeats the coverage check so exits through an exception still clamp bytesDone and
		    // set completed when the range is filled. finished and endTime are set last on every
		    // path.
		    if (rangeStart + bytesDone >= byteEnd && !fellBack) {
				bytesDone = (byteEnd - rangeStart);
				Logger2.info(logTag, "Finished: Range = " + rangeStart + "<" + (rangeStart + bytesDone)
						+ "<" + byteEnd);
				completed = true;
			}
		    finished = true;
		    endTime = System.currentTimeMillis();
    	}
    }

	/**
	 * Only the input stream is closed; the shared client stays open for the other chunks.
	 */
	private void closeResources(OkHttpClient client, InputStream inputStream, Object o) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses Content-Length and returns -1 when the header is missing or not a valid long; the
	 * first log line always shows that starting -1.
	 */
	public static long getRangeLength(Response response) {
		long rangeLengthHeader = -1;
		Logger2.info(TAG, "getRangeLengthHeader getContentLength() = " + rangeLengthHeader);
		String strcLength = getHeader(response, "Content-Length");
		if (strcLength != null)
		{
			try {
				rangeLengthHeader = Long.parseLong(strcLength);
			} catch (Exception e) {
				Logger2.error(TAG, "getRangeLengthHeader getHeaderField(Content-Length) = " + e);
			}
		}
		Logger2.info(TAG, "getRangeLengthHeader getHeaderField(Content-Length) = " + rangeLengthHeader);

		return rangeLengthHeader;
	}

	private static String getHeader(Response response, String headerName) {
		return response.header(headerName);
	}

	/**
	 * Turns extraInfo into a form body by dropping double quotes and turning commas into
	 * ampersands, so "a=1","b=2" becomes a=1&b=2.
	 */
	protected static void setPostBody(Request.Builder requestBuilder, Download download) {
		Logger2.info(TAG, "Preparing POST conn");

		String extraValues = download.extraInfo.replaceAll("\"","");
		extraValues = extraValues.replaceAll(",","&");


		requestBuilder.post(RequestBody.create(FORM_TYPE, extraValues));
	}

	/**
	 * A non-empty extraInfo makes a POST, otherwise the builder's default GET is kept. Cookies are
	 * added only once readyToStart is set and before the custom headers; because header() replaces
	 * same-named values, a custom Cookie header wins.
	 */
	private void configureRequest(Request.Builder requestBuilder, Download download) {
		if(download.extraInfo != null && !download.extraInfo.equals(""))
		{
			//set post method and body
			setPostBody(requestBuilder, download);
		}
		else
		{
			Logger2.info(TAG, "Preparing GET conn");
		}
		if(download.readyToStart) {
			addCookies(requestBuilder, download);
		}

		addHeaders(requestBuilder, download);
	}

	protected static void addCookies(Request.Builder requestBuilder, Download download) {
		// Syncs WebView cookies before reading them, so the request carries the cookies stored for
		// the download URL.
		CookieSyncManager.getInstance().sync();
		String cookies = CookieManager.getInstance().getCookie(download.urlPath);
		if(cookies != null && !cookies.equals(""))
		{
			requestBuilder.header("Cookie", cookies);
		}
	}

	/**
	 * Copies each entry of the download's header table and strips a leading + from the name, so
	 * "+Referer" is sent as Referer. If both Referer and +Referer exist, whichever the enumeration
	 * yields last is sent.
	 */
	public static void addHeaders(Request.Builder requestBuilder, Download download) {
		Enumeration<?> keys = download.headers.keys();
		while(keys.hasMoreElements())
		{
			String name = (String)keys.nextElement();
			String value = (String)download.headers.get(name);
			if(name.startsWith("+"))
			{
				requestBuilder.header(name.substring(1),value);
			}
			else
			{
				requestBuilder.header(name,value);
			}
		}
	}

	/**
	 * Requests everything from byteStart to the end of the file, e.g. bytes=1000-. byteEnd is only
	 * logged; the read loop is what stops at byteEnd.
	 */
	public static void addRangeHeader(Request.Builder requestBuilder, Downloader downloader) {
		requestBuilder.header("Range","bytes=" + downloader.byteStart + "-");
		Logger2.info(TAG, "Requesting Range: bytes=" + downloader.byteStart
		+ "<" + "(" + downloader.chunkIndex + ")" + "<"+downloader.byteEnd);
	}

	/**
	 * Status 400 or more throws DownloadStoppedException. A chunk starting past byte 0 must get
	 * 206; any other code stops further downloaders and throws a plain Exception while
	 * resumingChunks, and DownloadAbortedException otherwise. An index below 0 skips that check.
	 * All other codes are appended to responseBody and true is returned.
	 */
	static boolean checkResponse(Response response, Download download, int downloaderIndex) throws Exception {
		int status = response.code();
		String tagSuffix = "";
		if(downloaderIndex>=0)
		{
			tagSuffix = ":" + "Downloader(" + downloaderIndex + ")";
		}
		if (status >= 400)
		{
			Logger2.error(TAG + tagSuffix, "Received Error Code: " + status + " " + response.message());
			download.addError(TAG +tagSuffix + ":" + status + " " + response.message());
			throw new DownloadStoppedException("Error: " + status +  ": " + response.message());
		}
		else if(downloaderIndex>=0 && download.downloaders[downloaderIndex].byteStart>0 && (status) != HttpURLConnection.HTTP_PARTIAL)
		{
			download.responseBody = status + " " + response.message();
			if((AppConfig.debugMode))
				download.addError(TAG +tagSuffix+ "Server doesn't support Multithreaded Connections or Resume."
  			  		+"\nTap on Item and Choose \"Restart (Normal Mode)\"" + ": Expecting code: " + HttpURLConnection.HTTP_PARTIAL + " but Received Code: "+status + " " + response.message());
			if(status != HttpURLConnection.HTTP_PARTIAL)
				download.stopLaunchingDownloaders = true;
			Logger2.error(TAG + tagSuffix, "Server doesn't support Multithreaded Connections or Resume."
			  		+"\nTap on Item and Choose \"Restart (Normal Mode)\"");
			if(download.resumingChunks){
				throw new Exception("Server doesn't support Multithreaded Connections or Resume."
				  		+"\nTap on Item and Choose \"Restart (Normal Mode)\"");
			}
			else{
				throw new DownloadAbortedException("Server doesn't support Multithreaded Connections or Resume."
				  		+"\nTap on Item and Choose \"Restart (Normal Mode)\"");
			}
		}
		else
		{
			String responseStr = "Received Code: " + status + " " + response.message();
			download.responseBody += TAG+tagSuffix + ":" + responseStr;
			Logger2.info(TAG + tagSuffix, responseStr);
		}
		return true;
	}


	}
