/*
 * A folder browser activity. onCreate reads its intent extras (isDarkTheme, SET_TITLE_TEXT,
 * FORMAT_FILTER, START_PATH) and opens the start folder. open rebuilds two parallel lists: entries
 * holds the File objects and adapter holds their labels, at matching indexes, so a click position
 * can be mapped back to its File. onClickSelect returns whichever folder is open, not the tapped
 * row.
 */
package com.weldabex.TtsSetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Folder picker: lists the folders (and the files that FORMAT_FILTER names) of the current
 * folder; tapping a folder opens it, ".." goes up, and Select returns the current folder as
 * RESULT_PATH.
 */
public class GenericFileDialog extends Activity {
    /**
     * Folder shown now. open sets it before listing anything, so after onCreate it is never null
     * when Select is pressed.
     */
    private File current;
    /**
     * Row i of the adapter labels entries.get(i); open clears and refills both together so the
     * indexes never drift apart.
     */
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private String[] formats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme runs before super.onCreate and setContentView so the chosen theme is in place
        // when the layout is inflated.
        setTheme(getIntent().getBooleanExtra("isDarkTheme", false)
                ? android.R.style.Theme_DeviceDefault : android.R.style.Theme_DeviceDefault_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_file_dialog);
        String title = getIntent().getStringExtra("SET_TITLE_TEXT");
        if (title != null)
            setTitle(title);
        // When FORMAT_FILTER is absent this is null, matchesFormat returns false, and only folders
        // are listed.
        formats = getIntent().getStringArrayExtra("FORMAT_FILTER");
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = findViewById(R.id.fd_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a listed file does nothing; only folder rows, including "..", open.
                File f = entries.get(position);
                if (f.isDirectory())
                    open(f);
            }
        });
        String start = getIntent().getStringExtra("START_PATH");
        File dir = start == null ? null : new File(start);
        // A missing START_PATH, or one naming a file or a path that does not exist, falls back to
        // the filesystem root.
        open(dir != null && dir.isDirectory() ? dir : new File("/"));
    }

    private void open(File dir) {
        current = dir;
        ((TextView) findViewById(R.id.fd_path)).setText(dir.getPath());
        entries.clear();
        adapter.clear();
        // The ".." row is always at index 0 when there is a parent; the root has none, so there it
        // is left out.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            adapter.add("..");
        }
        // listFiles returns null for a folder that cannot be read; the list then holds at most the
        // ".." row.
        File[] children = dir.listFiles();
        if (children != null) {
            // File sorts by path name, so folders and files are interleaved alphabetically rather
            // than folders first.
            Arrays.sort(children);
            for (File f : children) {
                if (f.isDirectory() || matchesFormat(f.getName())) {
                    entries.add(f);
                    adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
                }
            }
        }
    }

    private boolean matchesFormat(String name) {
        if (formats == null)
            return false;
        // Case-insensitive suffix test with Locale.ROOT: for formats {"mp3"}, "Song.MP3" matches,
        // but a file named just "mp3" does not, because the dot is required.
        for (String ext : formats)
            if (name.toLowerCase(Locale.ROOT).endsWith("." + ext.toLowerCase(Locale.ROOT)))
                return true;
        return false;
    }

    public void onClickSelect(View v) {
        // Returns the open folder's path whatever row was last tapped.
        setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", current.getPath()));
        finish();
    }
}
