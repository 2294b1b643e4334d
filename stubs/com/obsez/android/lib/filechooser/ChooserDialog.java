/*
 * Replacement for com.obsez.android.lib.filechooser.ChooserDialog, which no registry serves here: a small
 * dialog that lists folders and files and returns the choice, with only the members this app calls.
 */
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Setters store the options, then build makes the list adapter and dialog and lists currentDir, so
 * withStartFile must come before build, and build before show. Tapping a folder or ".." relists
 * that folder in place. Tapping a file closes the dialog and passes its absolute path to the
 * Result. With dirOnly, files are not listed and OK reports the folder being shown.
 */
public class ChooserDialog {

    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private static final String UP = "..";

    private final Context context;
    private boolean dirOnly;
    private boolean allowHidden;
    private List<String> extensions = new ArrayList<>();
    private File currentDir;
    private Result result;
    private DialogInterface.OnCancelListener onCancelListener;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private AlertDialog dialog;

    public ChooserDialog(Context context) {
        this.context = context;
    }

    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden, String... extensions) {
        this.dirOnly = dirOnly;
        this.allowHidden = allowHidden;
        this.extensions = Arrays.asList(extensions);
        return this;
    }

    /** An empty path starts at external storage. */
    public ChooserDialog withStartFile(String startFile) {
        currentDir = startFile.isEmpty() ? Environment.getExternalStorageDirectory() : new File(startFile);
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        this.result = result;
        return this;
    }

    public ChooserDialog withOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
        return this;
    }

    public ChooserDialog build() {
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> open(entries.get(position)));
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(listView)
                .setOnCancelListener(onCancelListener);
        if (dirOnly) {
            builder.setPositiveButton(android.R.string.ok,
                    (d, which) -> result.onChoosePath(currentDir.getAbsolutePath(), currentDir));
        }
        dialog = builder.create();
        list();
        return this;
    }

    public ChooserDialog show() {
        dialog.show();
        return this;
    }

    private void open(File file) {
        if (file.isDirectory()) {
            currentDir = file;
            list();
        } else {
            dialog.dismiss();
            result.onChoosePath(file.getAbsolutePath(), file);
        }
    }

    /** The parent folder first, then the subfolders, then (unless dirOnly) the files with a given extension. */
    private void list() {
        List<File> dirs = new ArrayList<>();
        List<File> files = new ArrayList<>();
        File[] children = currentDir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isHidden() && !allowHidden) continue;
            if (child.isDirectory()) dirs.add(child);
            else if (!dirOnly && extensions.contains(extension(child.getName()))) files.add(child);
        }
        dirs.sort(null);
        files.sort(null);
        entries.clear();
        adapter.clear();
        if (currentDir.getParentFile() != null) {
            entries.add(currentDir.getParentFile());
            adapter.add(UP);
        }
        for (File dir : dirs) {
            entries.add(dir);
            adapter.add(dir.getName() + "/");
        }
        for (File file : files) {
            entries.add(file);
            adapter.add(file.getName());
        }
        dialog.setTitle(currentDir.getAbsolutePath());
    }

    private static String extension(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }
}
