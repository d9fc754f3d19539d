/*
 * Refreshes a download's custom notification view and then reposts the notification. It sets the
 * file name, a progress bar, a size line and the remaining-time text. When the thumbnail
 * conditions hold, it also loads a file thumbnail into the icon. All values are read from the
 * Download when the runnable runs, so the view shows the state at that moment.
 */
package com.soltevo.android.td.lib;

import android.graphics.Bitmap;

import com.soltevo.android.resources.ViewIds;
import com.soltevo.android.td.prefs.DownloadStatus;
import com.soltevo.android.td.prefs.SettingsActivity;
import com.soltevo.android.base.Logger2;
import com.soltevo.android.base.ProgressBinder;
import com.soltevo.android.util.SizeFormatter;
import com.soltevo.android.base.StreamUtils;

class NotificationUpdateRunnable implements Runnable {
    final Download download;

    NotificationUpdateRunnable(Download download) {
        this.download = download;
    }

    @Override
    public void run() {
        String prefix = "Download ";
        if (download.isUpload) {
            prefix = "Upload ";
        }
        // The heading always says Started, whatever the current status is; only the Download or
        // Upload prefix varies.
        String text = prefix + "Started: ";
        download.notificationView.setTextViewText(ViewIds.FILE_NAME, download.fileName);
        String sizeText = "";
        // The size line stays empty until either counter is non-zero. For example, 0 read of a
        // length of 0 shows nothing, while 512 read of Long.MAX_VALUE shows the formatted 512
        // followed by "/Inf".
        if (download.bytesRead != 0L || download.contentLength != 0L) {
            String totalText = SizeFormatter.format(download.contentLength);
            if (download.contentLength == Long.MAX_VALUE) {
                totalText = "Inf";
            }
            sizeText = SizeFormatter.format(download.bytesRead) + "/" + totalText;
        }
        // The bar's maximum is fixed at 100, so progressPercent is expected to be in the range 0
        // to 100. The final false makes the bar determinate.
        download.notificationView.setProgressBar(ViewIds.FILE_PROGRESS, 100, download.progressPercent, false);
        download.notificationView.setTextViewText(ViewIds.FILE_SIZE, sizeText);
        download.notificationView.setTextViewText(ViewIds.FILE_TIME, download.remainingTimeText);
        // The first branch loads the thumbnail only once, since notifThumbnailLoaded is set below;
        // the completed branch ignores notifThumbnailLoaded and can reload every update.
        if ((SettingsActivity.isEnableThumbnailsNotif(download.context) && !download.notifThumbnailLoaded
                && StreamUtils.supportsThumbnail(download.fileName)
                && (download.hasFirstChunkData() || download.status == DownloadStatus.DOWNLOAD_COMPLETED))
                || (download.status == DownloadStatus.DOWNLOAD_COMPLETED
                        && StreamUtils.supportsFinalThumbnail(download.fileName))) {
            // The flag is set before loading, so a null bitmap is logged once and the first branch
            // does not try again on later updates.
            download.notifThumbnailLoaded = true;
            // The path is built from saveDirectory and fileName, so it follows any rename made to
            // the download.
            Bitmap bmp = ProgressBinder.loadThumbnail(download.saveDirectory + "/" + download.fileName, true);
            if (bmp == null) {
                Logger2.log(Download.LOG_TAG, "Notification Thumbnail is null");
            } else {
                download.notificationView.setImageViewBitmap(ViewIds.FILE_ICON, bmp);
            }
        }
        download.showNotification(text, false, false, false, false, false);
    }
}
