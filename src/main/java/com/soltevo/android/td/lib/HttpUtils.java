/*
 * Closes an HTTP connection in a way chosen by Android version. Before KitKat it closes the input
 * and output streams, printing any close error, then disconnects, all on the calling thread. From
 * KitKat on it passes only the connection to a DisconnectRunnable on a new low-priority thread
 * named DisconnectThread, and does not touch the streams here.
 */
package com.soltevo.android.td.lib;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class HttpUtils {

	public static void disconnect(HttpURLConnection connection, InputStream ins, OutputStream out ) {
		com.soltevo.android.base.Logger2.log("HttpUtils","disconnect Disconnecting");
		// Null streams or a null connection are skipped, so callers may pass whichever they hold.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
			if(ins!=null){
				com.soltevo.android.base.Logger2.log("HttpUtils","Closing in stream");
	            try {
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
			if(out!=null){
				com.soltevo.android.base.Logger2.log("HttpUtils","Closing out stream");
	            try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
			if (connection != null) {
				com.soltevo.android.base.Logger2.log("HttpUtils","Closing disconnect Detected prior Kit Kat version disconnecting started");
				connection.disconnect();
				com.soltevo.android.base.Logger2.log("HttpUtils","Closing disconnect Detected prior Kit Kat version disconnecting finish");
			}
		}
		else {
			com.soltevo.android.base.Logger2.log("HttpUtils","Closing disconnect Detected Kit Kat and above");
			// The caller returns without waiting for this thread.
			Runnable r=new DisconnectRunnable(connection);
			Thread t=new Thread(r);
			t.setPriority(Thread.MIN_PRIORITY);
			t.setName("DisconnectThread");
			t.start();
		}
	}
}
