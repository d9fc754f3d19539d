/*
 * Binds each finished download in a list of ItemMaps to a history row showing name, date, size, a
 * direction icon, a check box and an icon. Rows are reused only when recycling is on and the row's
 * HistoryViewHolder was made for the same position; otherwise SimpleAdapter builds the row and a
 * new holder caches its views. Selection lives in checkedItems keyed by seqId, which
 * HistoryCheckListener updates on clicks. The icon is a thumbnail when the file exists, thumbnails
 * are enabled and the file is an image or video; otherwise it is the extension's type icon.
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
import com.soltevo.android.base.ItemMap;
import com.soltevo.android.base.Logger2;
import com.soltevo.android.base.ProgressBinder;
import com.soltevo.android.base.StreamUtils;
import com.soltevo.android.resources.DrawableId;
import com.soltevo.android.resources.ViewIds;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.SettingsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class HistoryListAdapter extends SimpleAdapter {
    private final int layoutResource;
    private final LayoutInflater inflater;
    private final Activity activity;
    private ArrayList items;
    public ProgressBinder owner;

    public boolean multiSelect=false;
    public Hashtable checkedItems=new Hashtable();
    public int iconSize;
    private LinearLayout.LayoutParams iconLayoutParams;

    public HistoryListAdapter(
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
        owner.bound=true;
        iconSize= DisplayUtils.dpToPx(context, 48);
        iconLayoutParams=new LinearLayout.LayoutParams(iconSize, iconSize);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The first row is never built from a recycled view
        if (position == 0) {
            convertView = null;
        }

        HistoryViewHolder holder;
        // A recycled view is bound only if its holder was made for this position; otherwise the
        // row is rebuilt.
        if (com.soltevo.android.common.AppInfo.recycleViews && convertView!=null && ((HistoryViewHolder) convertView.getTag()).position==position) {
            Logger2.log("HistoryDownloadSimpleAdapter","Got convertedView: "+position);
            holder = (HistoryViewHolder) convertView.getTag();
        } else {
            convertView = super.getView(position, convertView, parent);
            holder = new HistoryViewHolder();
            holder.icon= (ImageView) convertView.findViewById(ViewIds.FILE_TYPE);
            holder.name= (TextView)convertView.findViewById(ViewIds.FILE_NAME);
            holder.date= (TextView)convertView.findViewById(ViewIds.FILE_DATE);
            holder.size= (TextView)convertView.findViewById(ViewIds.FILE_SIZE);
            holder.checkBox=(CheckBox)convertView.findViewById(ViewIds.FILE_CHECK);
            holder.modeIcon= (ImageView) convertView.findViewById(ViewIds.FILE_MODE);
            holder.position=position;
            convertView.setTag(holder);
        }

        // The square icon params are applied on each bind, so a setIconSize call reaches rows as
        // they are redrawn.
        holder.icon.setLayoutParams(iconLayoutParams);

        Download download= (Download)((ItemMap)items.get(position)).get("download");

        String filePath=download.saveDirectory + "/" + download.fileName;
        if(AppConfig.showModeIcon)
            holder.modeIcon.setVisibility(View.VISIBLE);
        else
            holder.modeIcon.setVisibility(View.GONE);

        if(download.isUpload || (download.transferType!=null && download.transferType.equals("U") )){
            holder.modeIcon.setImageResource(DrawableId.upload_small);
        }
        else{
            holder.modeIcon.setImageResource(DrawableId.download_small);
        }

        holder.name.setText(download.fileName);
        String date= FileNameParser.formatDate(download.date);
        holder.date.setText(date);
        String fileName=download.fileName;
        // Text after the last dot, lowercased: "clip.MP4" gives "mp4", and a name with no dot
        // gives the whole name lowercased.
        String extension=fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase();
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
                holder.checkBox.setOnClickListener(new HistoryCheckListener(this,download,convertView));
            }
            else {
                holder.checkBox.setVisibility(View.GONE);
            }
        }

        // The file's existence is checked once per holder, and that answer gates the thumbnail
        // branch below.
        if(!holder.thumbnailChecked){
            File file=new File(filePath);
            if(file.exists())
                holder.fileExists=true;
            else
                holder.fileExists=false;
            holder.thumbnailChecked=true;
        }

        // A zero contentLength shows no size.
        if(download.contentLength==0)
            holder.size.setText("");
        else
            holder.size.setText(FileNameParser.formatSize(download.contentLength));
        if(holder.fileExists && SettingsActivity.isEnableThumbnails(activity) && (StreamUtils.isVideoFile(download.fileName) || StreamUtils.isImageFile(download.fileName))){
            Logger2.log("HistoryDownloadSimpleAdapter","Got thumbnail: "+filePath);
            holder.icon.setTag(filePath);
            // The extension icon is requested first and then the file thumbnail for the same view.
            owner.loadImage(extension,holder.icon,false);
            owner.loadImage(filePath,holder.icon,true);

        }
        else{
            // The tag records the extension key that was asked for.
            holder.icon.setTag(extension);
            owner.loadImage(extension,holder.icon,false);
        }
        return convertView;
    }

    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
        iconLayoutParams=new LinearLayout.LayoutParams(iconSize, iconSize);
    }
}
