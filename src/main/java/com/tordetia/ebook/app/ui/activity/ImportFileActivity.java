/*
 * Browses external storage as a list of folders and .txt files and adds tapped files to the shelf.
 * showDir is the only method that sets currentDir. It lists and filters the folder, sorts folders
 * before files, and rebuilds shelfPaths from BookShelfManager so FileAdapter can label files
 * already on the shelf. Folder taps and back presses both go through showDir, and back stops at
 * rootDir. Adds set isAddSuccess, which onDestroy turns into one refresh_shelf_book event on the
 * EventBus.
 */
package com.tordetia.ebook.app.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.mvp.model.BookShelfManager;
import com.tordetia.ebook.app.ui.BaseActivity;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.ToastUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Local import: browses the device storage from its root, showing folders and .txt files. Tapping
 * a folder opens it, back goes up a level, and tapping a text file puts it on the shelf as a local
 * book. Leaving after an import posts refresh_shelf_book so the shelf reloads.
 */
public class ImportFileActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private TextView pathText;
    private TextView emptyText;
    /**
     * Storage root from Environment.getExternalStorageDirectory; back navigation does not go above
     * it.
     */
    private File rootDir;
    private File currentDir;
    private final List<File> files = new ArrayList<>();
    /** Paths of the files already on the shelf. */
    private final Set<String> shelfPaths = new HashSet<>();
    private FileAdapter adapter;
    private BookShelfManager shelfManager;
    /**
     * Set on an add and never reset, so any number of imports in one visit yields a single refresh
     * event in onDestroy.
     */
    private boolean isAddSuccess;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_file);
        initTopBarOnlyTitle(R.id.import_file_actionbar, R.string.import_file_title_txt);

        pathText = (TextView) findViewById(R.id.import_file_path_txt);
        emptyText = (TextView) findViewById(R.id.import_file_empty_txt);
        ListView listView = (ListView) findViewById(R.id.import_file_listview);
        adapter = new FileAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        shelfManager = new BookShelfManager();
        rootDir = Environment.getExternalStorageDirectory();
        // Below API 23 the permission needs no runtime request, so the request is made only on
        // newer systems when it has not been granted yet. showDir still runs at once and lists
        // whatever is readable, which may be nothing.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
        showDir(rootDir);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reloads the current folder whatever the request code or result, so a grant fills a list
        // that was empty before.
        showDir(currentDir);
    }

    private void showDir(File dir) {
        currentDir = dir;
        pathText.setText(dir.getAbsolutePath());
        files.clear();
        // Names starting with a dot are hidden; the .txt test lower-cases with Locale.US, so
        // NOTES.TXT matches in every locale.
        File[] children = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.getName().startsWith(".")) {
                    return false;
                }
                return file.isDirectory() || file.getName().toLowerCase(Locale.US).endsWith(".txt");
            }
        });
        // listFiles returns null when the folder cannot be read, for example without permission;
        // the list then stays empty and the empty text shows.
        if (children != null) {
            files.addAll(Arrays.asList(children));
        }
        // Folders first, then case-insensitive by name: a file b.txt, a folder Docs and a file
        // a.txt sort as Docs, a.txt, b.txt.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        // Rebuilt on every folder change so it follows the current shelf. For shelf books of file
        // type 1, the value of getIcon() is what FileAdapter compares with a file's absolute path.
        shelfPaths.clear();
        for (CollectBook book : shelfManager.getBooks()) {
            if (book.getFileType() == 1) {
                shelfPaths.add(book.getIcon());
            }
        }
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files.get(position);
        if (file.isDirectory()) {
            showDir(file);
            return;
        }
        // Any .txt tap goes to addLocalFile; the returned book is used here only for the toast
        // name.
        CollectBook book = shelfManager.addLocalFile(this, file);
        // Marks the path locally, so the row switches to the in-shelf label at once without
        // rereading the shelf.
        shelfPaths.add(file.getAbsolutePath());
        isAddSuccess = true;
        adapter.notifyDataSetChanged();
        ToastUtils.showToast(this, book.getName() + ResourceUtils.getString(this, R.string.add_bookshlef_txt));
    }

    @Override
    public void onBackPressed() {
        File parent = currentDir.getParentFile();
        // At rootDir, or where there is no parent folder, back leaves the screen instead of going
        // up.
        if (!currentDir.equals(rootDir) && parent != null) {
            showDir(parent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isAddSuccess) {
            EventMessage message = new EventMessage();
            message.setKey("refresh_shelf_book");
            EventBus.getDefault().post(message);
        }
    }

    @Override
    protected void onEventCallback(EventMessage event) {
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }

    private class FileAdapter extends ArrayAdapter<File> {

        FileAdapter() {
            super(ImportFileActivity.this, 0, files);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(ImportFileActivity.this, R.layout.item_import_file, null);
            }
            File file = files.get(position);
            ImageView icon = (ImageView) convertView.findViewById(R.id.item_import_file_icon);
            TextView name = (TextView) convertView.findViewById(R.id.item_import_file_name);
            TextView info = (TextView) convertView.findViewById(R.id.item_import_file_info);
            name.setText(file.getName());
            if (file.isDirectory()) {
                icon.setImageResource(R.drawable.import_file_folder);
                info.setText("");
            } else {
                icon.setImageResource(R.drawable.import_file_txt);
                // Files already on the shelf show the in-shelf text in place of their formatted
                // size.
                info.setText(shelfPaths.contains(file.getAbsolutePath())
                        ? ResourceUtils.getString(ImportFileActivity.this, R.string.import_file_in_shelf_txt)
                        : Formatter.formatFileSize(ImportFileActivity.this, file.length()));
            }
            return convertView;
        }
    }
}
