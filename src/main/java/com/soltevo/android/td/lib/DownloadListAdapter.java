/*
 * Binds each download entry in a list of ItemMaps to a row that shows the name, a direction icon,
 * byte counts, status or speed text, elapsed or remaining time, and a thumbnail or type icon.
 * getView reuses a row only when recycling is on and the row's holder was built for the same
 * position. Otherwise SimpleAdapter builds the row, and a new DownloadViewHolder caches its child
 * views in the row's tag. Selection lives in checkedItems, keyed by seqId, which
 * DownloadCheckListener updates on clicks and getView reads on every bind. Icons load through the
 * ProgressBinder owner.
 */
package com.soltevo.android.td.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soltevo.android.base.DisplayUtils;
import com.soltevo.android.base.FileNameParser;
import com.soltevo.android.base.ImageLoader;
import com.soltevo.android.base.ItemMap;
import com.soltevo.android.base.Logger2;
import com.soltevo.android.base.ProgressBinder;
import com.soltevo.android.base.StreamUtils;
import com.soltevo.android.resources.DrawableId;
import com.soltevo.android.resources.ViewIds;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.DownloadStatus;
import com.soltevo.android.td.prefs.SettingsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class DownloadListAdapter extends SimpleAdapter {
    private final LayoutInflater inflater;
    private final int layoutResource;
    private final Activity activity;
    /**
     * The same list handed to SimpleAdapter, so a position indexes the same ItemMap in both.
     */
    private ArrayList items;
    public ProgressBinder owner;

    /**
     * When true, each bind shows the row's check box and attaches a listener; when false, the box
     * is hidden.
     */
    public boolean multiSelect=false;
    /**
     * Selected downloads, with the seqId as both key and value; written by DownloadCheckListener
     * and read by getView.
     */
    public Hashtable checkedItems=new Hashtable();
    private int iconSize;
    LinearLayout.LayoutParams iconLayoutParams;

    public DownloadListAdapter(
            Activity context,
            ArrayList data,
            int resource,
            String[] from,
            int[] to,
            int textViewResourceId,
            ProgressBinder owner) {
        super(context.getApplicationContext(), data, resource, from, to);
        this.inflater=(LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResource = resource;
        this.activity = context;
        this.items=data;
        this.owner=owner;
        // The owner is marked bound as soon as an adapter is built around it.
        owner.bound=true;
        // The default icon side is 48 dp converted to pixels; setIconSize replaces it.
        iconSize= DisplayUtils.dpToPx(context, 48);
        iconLayoutParams=new LinearLayout.LayoutParams(iconSize, iconSize);
    }

    /**
     * Takes a pixel size and rebuilds the square layout params that getView applies to each row's
     * icon on its next bind.
     */
    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
        iconLayoutParams=new LinearLayout.LayoutParams(iconSize, iconSize);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The first row is never built from a recycled view
        if (position == 0) {
            convertView = null;
        }

        DownloadViewHolder holder;
        // A recycled view is bound only if its holder was made for this same position, so a view
        // from another row is rebuilt; with recycleViews false, every call builds a new view.
        if (com.soltevo.android.common.AppInfo.recycleViews &&convertView!=null && ((DownloadViewHolder) convertView.getTag()).position==position) {
            Logger2.log("DownloadSimpleAdapter","Got convertedView: "+position);
            holder = (DownloadViewHolder) convertView.getTag();
        } else {
            // SimpleAdapter fills the mapped fields, and the holder then caches the child views so
            // a reused row skips these lookups.
            convertView = super.getView(position, convertView, parent);
            holder = new DownloadViewHolder();
            holder.icon= (ImageView) convertView.findViewById(ViewIds.FILE_TYPE);
            holder.name= (TextView)convertView.findViewById(ViewIds.FILE_NAME);
            holder.size= (TextView)convertView.findViewById(ViewIds.FILE_SIZE);
            holder.debugInfo= (TextView)convertView.findViewById(ViewIds.FILE_DEBUG);
            holder.time= (TextView)convertView.findViewById(ViewIds.FILE_TIME);
            holder.progressBar= (SegmentedDownloadProgressBar)convertView.findViewById(ViewIds.FILE_PROGRESS);
            holder.checkBox=(CheckBox)convertView.findViewById(ViewIds.FILE_CHECK);
            holder.modeIcon= (ImageView) convertView.findViewById(ViewIds.FILE_MODE);
            holder.speed= (TextView)convertView.findViewById(ViewIds.speed_str);
            holder.position=position;

            convertView.setTag(holder);
        }
        // Each item's "download" entry holds the Download shown in this row.
        Download download= (Download)((ItemMap)items.get(position)).get("download");
        String filePath=download.saveDirectory+"/"+ download.fileName;
        if(AppConfig.showModeIcon)
            holder.modeIcon.setVisibility(View.VISIBLE);
        else
            holder.modeIcon.setVisibility(View.GONE);

        // A transferType of "U" also marks the row as an upload.
        if(download.isUpload || (download.transferType!=null && download.transferType.equals("U") )){
            holder.modeIcon.setImageResource(DrawableId.upload_small);
        }
        else{
            holder.modeIcon.setImageResource(DrawableId.download_small);
        }
        holder.icon.setLayoutParams(iconLayoutParams);
        holder.name.setText(download.fileName);

        // The file's existence is checked once per holder; a reused holder keeps its first answer.
        if(!holder.thumbnailChecked){
            File file=new File(filePath);
            if(file.exists())
                holder.fileExists=true;
            else
                holder.fileExists=false;
            holder.thumbnailChecked=true;
        }

        // The sanitized full path is the cache key for this preload and for the type-icon loads
        // below.
        String key=StreamUtils.sanitize(download.getFilePath());
        ImageLoader imageLoader=ImageLoader.get(activity);
        imageLoader.load(key, false);
        // Check state and tint are reset on every bind, because the table may have changed since
        // the row was last drawn.
        if(checkedItems.containsKey(download.seqId)) {
            holder.checkBox.setChecked(true);
            convertView.setBackgroundColor(AppConfig.selectedRowColor);
        }
        else {
            holder.checkBox.setChecked(false);
            convertView.setBackgroundColor(0x00000000);
        }
        if(holder.checkBox!=null){
            if(multiSelect){
                holder.checkBox.setVisibility(View.VISIBLE);
                // A new listener is attached on each bind, so a click acts on the download now
                // shown in this row.
                holder.checkBox.setOnClickListener(new DownloadCheckListener(this,download,convertView));
            }
            else {
                holder.checkBox.setVisibility(View.GONE);
            }
        }

        String size="";
        // The size text stays empty until a byte count is known; for example, bytesRead 1024 and
        // contentLength 4096 show formatSize(1024) + "/" + formatSize(4096).
        if(download.bytesRead==0 && download.contentLength==0)
            size="";
        else{
            String completed=FileNameParser.formatSize(download.bytesRead);
            String length;
            // A contentLength of Long.MAX_VALUE prints as Inf instead of a formatted size.
            if(download.contentLength==Long.MAX_VALUE)
                length="Inf";
            else
                length=FileNameParser.formatSize(download.contentLength);
            size=completed+"/"+length;
        }

        if(AppConfig.debugMode){
            holder.debugInfo.setVisibility(View.VISIBLE);
            holder.debugInfo.setText(download.debugLogBuffer.toString());
        }
        holder.size.setText(size);
        holder.speed.setText(download.speedText);
        boolean segmentsProgress=false;
        // Per-segment detail needs active chunks, the app-level switch and the user setting;
        // otherwise segmentsProgress stays false.
        if(download!=null && download.activeChunks!=null ){
            segmentsProgress = (AppConfig.allowSegmentsDetail && SettingsActivity.isShowDownloaderSegmentsDetail(activity));
        }
        // The helper draws progress and may write the speed view; the chain below then overwrites
        // the speed text for completed, paused, failed, queued, canceled and canceling downloads.
        DownloadHelper.updateProgressBar(download, holder.progressBar, holder.speed, segmentsProgress);
        // Cleared first, so only completed rows (elapsed time) and running rows with a non-empty
        // estimate show a time.
        holder.time.setText("");
        if(download.status== DownloadStatus.DOWNLOAD_COMPLETED) {
            holder.speed.setText("Complete" );
            holder.time.setText("Time: "+download.elapsedTimeText);
        }
        else{
            if(download.status== DownloadStatus.DOWNLOAD_PAUSED) {
                holder.speed.setText("Paused" );
            }
            else {
                if (download.status == DownloadStatus.DOWNLOAD_FAILED) {
                    holder.speed.setText("Failed" );
                }
                else {
                    if (download.status == DownloadStatus.DOWNLOAD_QUEUED) {
                        holder.speed.setText("Queued" );
                        holder.time.setText("");
                        // A queued row also drops the progress drawn just above.
                        holder.progressBar.clear();
                    }
                    else {
                        if (download.status == DownloadStatus.DOWNLOAD_CANCELED) {
                                    holder.speed.setText("Canceled" );
                        }
                        else {
                                    if (download.status == DownloadStatus.DOWNLOAD_CANCELING) {
                                        holder.speed.setText("Canceling" );
                                    }
                                    else {
                                         if (download.status == DownloadStatus.DOWNLOAD_RUNNING) {
                                             holder.speed.setText(download.speedText );
                                             if(download.remainingTimeText!=null && !download.remainingTimeText.equals(""))
                                                    holder.time.setText(download.remainingTimeText+" Remaining");
                                         }
                                    }
                            }
                    }
                }
            }
        }

        // With thumbnails on, images that have first-chunk data and completed videos take the
        // first branch. Completed images without that data take the second, and every other row
        // loads its type icon by key.
        if(SettingsActivity.isEnableThumbnails(activity)){
            // Images that have a first chunk, and completed videos, get a thumbnail from the file
            // itself; only this branch sets listThumbnailLoaded.
            if((download.hasFirstChunkData() && StreamUtils.isImageFile(download.fileName)) ||
                    (download.status==DownloadStatus.DOWNLOAD_COMPLETED && StreamUtils.isVideoFile(download.fileName)))
            {
                // Only the first branch records that the list thumbnail came from the file.
                download.listThumbnailLoaded=true;
                holder.icon.setTag(filePath);
                owner.loadImage(filePath,holder.icon,true);
            }
            else if(SettingsActivity.isEnableThumbnails(activity) && download.status==DownloadStatus.DOWNLOAD_COMPLETED && (StreamUtils.isImageFile(download.fileName) || StreamUtils.isVideoFile(download.fileName))){
                holder.icon.setTag(filePath);
                owner.loadImage(filePath,holder.icon,true);
            }
            else{
                holder.icon.setTag(key);
                // Loads the key with the flag false, where the thumbnail branches pass the file
                // path with true.
                owner.loadImage(key,holder.icon,false);
            }
        }
        else{
            holder.icon.setTag(key);
            owner.loadImage(key,holder.icon,false);
        }

        return convertView;
    }
}
