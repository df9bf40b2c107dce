// Stand-in for the file chooser library (com.obsez.android.lib.filechooser), which no registry
// here serves: a dialog that browses external storage, written from its callers.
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
 * Lists the folders and the files with the given suffixes, from external storage; a folder opens,
 * ".." goes up, and a file is handed to the chosen listener.
 */
public class ChooserDialog {

    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private final Context context;
    private File dir = Environment.getExternalStorageDirectory();
    private boolean dirOnly, allowHidden;
    private String[] suffixes = {};
    private Result result;
    private DialogInterface.OnCancelListener onCancel;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> names;
    private AlertDialog dialog;

    public ChooserDialog(Context context) {
        this.context = context;
    }

    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden, String... suffixes) {
        this.dirOnly = dirOnly;
        this.allowHidden = allowHidden;
        this.suffixes = suffixes;
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        this.result = result;
        return this;
    }

    public ChooserDialog withOnCancelListener(DialogInterface.OnCancelListener onCancel) {
        this.onCancel = onCancel;
        return this;
    }

    public ChooserDialog build() {
        names = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView list = new ListView(context);
        list.setAdapter(names);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File chosen = entries.get(position);
            if (chosen.isDirectory()) {
                open(chosen);
            } else {
                dialog.dismiss();
                if (result != null) result.onChoosePath(chosen.getAbsolutePath(), chosen);
            }
        });
        dialog = new AlertDialog.Builder(context).setView(list).setOnCancelListener(onCancel).create();
        open(dir);
        return this;
    }

    public ChooserDialog show() {
        dialog.show();
        return this;
    }

    private void open(File folder) {
        dir = folder;
        entries.clear();
        if (folder.getParentFile() != null) entries.add(folder.getParentFile());
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isHidden() && !allowHidden) continue;
                if (f.isDirectory() || (!dirOnly && hasSuffix(f))) entries.add(f);
            }
        }
        names.clear();
        for (File f : entries) names.add(f.equals(folder.getParentFile()) ? ".." : f.getName());
        dialog.setTitle(folder.getAbsolutePath());
    }

    private boolean hasSuffix(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String suffix : suffixes) {
            if (name.endsWith("." + suffix.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }
}
