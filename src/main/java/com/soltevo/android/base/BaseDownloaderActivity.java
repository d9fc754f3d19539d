/*
 * Lets the user browse folders and pick one, returning its path to the activity that started it.
 * onCreate reads the options from the intent's extras and shows the start folder. showDir refills
 * the entries list that EntryAdapter renders directly, so every folder change goes through showDir
 * and ends with notifyDataSetChanged. Tapping a folder row or the up row calls showDir again,
 * tapping a file may open it in another app, and the select button ends the activity with the
 * folder currently shown.
 */
package com.soltevo.android.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevo.android.resources.LayoutIds;
import com.soltevo.android.resources.ViewIds;
import com.soltevo.android.td.prefs.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Folder picker. Started for result with the extra "lastDir" (the start folder) and the optional
 * booleans "fileShowing", "fileOpening", "enableThumbnails" and "enableMimeTypes". It lists the
 * folders (and files, with fileShowing) of the current folder; the ".." row goes up. "Select"
 * returns result code 10001 with the extra "currDir"; back returns nothing.
 */
public class BaseDownloaderActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    public static final int RESULT_FOLDER_CHOSEN = 10001;

    /**
     * Set only by showDir; isUpRow and onClick read it, so it must hold the folder on screen.
     */
    public File currentDir;
    boolean fileShowing, fileOpening, enableThumbnails, enableMimeTypes;
    TextView currDirText;
    TextView emptyText;
    /**
     * This list is the adapter's own backing list, so changes here appear once
     * notifyDataSetChanged is called.
     */
    final ArrayList<File> entries = new ArrayList<File>();
    EntryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.directory_list);
        String lastDir = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            lastDir = extras.getString("lastDir");
            fileShowing = extras.getBoolean("fileShowing");
            fileOpening = extras.getBoolean("fileOpening");
            enableThumbnails = extras.getBoolean("enableThumbnails");
            enableMimeTypes = extras.getBoolean("enableMimeTypes");
        }
        currDirText = (TextView) findViewById(ViewIds.currDir);
        emptyText = (TextView) findViewById(ViewIds.empty);
        ListView dirList = (ListView) findViewById(ViewIds.dirList);
        adapter = new EntryAdapter(this);
        dirList.setAdapter(adapter);
        dirList.setOnItemClickListener(this);
        findViewById(ViewIds.selectDir).setOnClickListener(this);

        File dir = lastDir == null ? null : new File(lastDir);
        // A folder that does not exist (or none given) starts at the default download folder.
        if (dir == null || !dir.isDirectory()) {
            dir = new File(AppConfig.defaultDownloadDir);
            // The mkdirs result is ignored; if the folder still can't be listed, showDir simply
            // shows an empty list.
            dir.mkdirs();
        }
        showDir(dir);
    }

    public void showDir(File dir) {
        currentDir = dir;
        currDirText.setText(dir.getPath());
        entries.clear();
        // listFiles gives null for a folder that can't be read, which leaves the list empty.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Hidden entries are dropped unless AppConfig.showHiddenFilesDefault is set, and
                // files are kept only with fileShowing.
                if (f.isHidden() && !AppConfig.showHiddenFilesDefault) continue;
                if (f.isDirectory() || fileShowing) entries.add(f);
            }
        }
        // Folders come before files, each group sorted by name ignoring case: Music, docs, b.txt,
        // A.zip become docs, Music, A.zip, b.txt.
        Collections.sort(entries, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        // This is decided before the up row is added, so a folder with nothing listed shows the
        // empty text while ".." is still in the list.
        emptyText.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        // The ".." row, first, goes up one folder.
        if (dir.getParentFile() != null) entries.add(0, dir.getParentFile());
        adapter.notifyDataSetChanged();
    }

    /**
     * Position 0 is the up row only when the current folder has a parent; at the root, position 0
     * is an ordinary entry.
     */
    boolean isUpRow(int position) {
        return position == 0 && currentDir.getParentFile() != null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File f = entries.get(position);
        if (isUpRow(position) || f.isDirectory()) {
            showDir(f);
        } else if (fileOpening) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // With enableMimeTypes the type comes from mimeType, which itself falls back to the
            // wildcard; otherwise the wildcard is sent, so any viewer may match.
            intent.setDataAndType(Uri.fromFile(f), enableMimeTypes ? mimeType(f) : "*/*");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "No application can open this file", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The "Select" button: hands the current folder back to the caller.
     */
    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        data.putExtra("currDir", currentDir.getPath());
        // The caller has to check for RESULT_FOLDER_CHOSEN rather than RESULT_OK; leaving with
        // back keeps the activity's default canceled result.
        setResult(RESULT_FOLDER_CHOSEN, data);
        finish();
    }

    static String mimeType(File f) {
        String type = StreamUtils.getMimeType(f.getName());
        return type == null ? "*/*" : type;
    }

    /**
     * Renders entries with two row layouts: folder rows and the up row as a bare TextView, file
     * rows as a name plus an optional thumbnail.
     */
    static class EntryAdapter extends ArrayAdapter<File> {
        final BaseDownloaderActivity owner;

        EntryAdapter(BaseDownloaderActivity owner) {
            // Resource 0 is never inflated because getView is overridden, and the activity's
            // entries list is used as the adapter's data.
            super(owner, 0, owner.entries);
            this.owner = owner;
        }

        @Override
        public int getViewTypeCount() {
            // With two view types, ListView recycles folder rows only into folder rows and file
            // rows only into file rows, and the casts in getView depend on this.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return owner.isUpRow(position) || getItem(position).isDirectory() ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            File f = getItem(position);
            boolean dirRow = getItemViewType(position) == 0;
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(dirRow ? LayoutIds.dir_row : LayoutIds.file_row, parent, false);
            }
            String name = owner.isUpRow(position) ? ".." : f.getName();
            if (dirRow) {
                ((TextView) row).setText(name);
            } else {
                ((TextView) row.findViewById(ViewIds.filename)).setText(name);
                ImageView icon = (ImageView) row.findViewById(ViewIds.icon);
                // The thumbnail is decoded in getView on every bind, with no cache, and only for
                // names whose type starts with image/.
                Bitmap thumb = owner.enableThumbnails && mimeType(f).startsWith("image/") ? ProgressBinder.loadThumbnail(f.getPath(), true) : null;
                // Passing null clears a recycled row's old picture, and the line after hides the
                // icon when there is none.
                icon.setImageBitmap(thumb);
                icon.setVisibility(thumb == null ? View.GONE : View.VISIBLE);
            }
            return row;
        }

    }
}
