/*
 * Backs a list view with the entries of one directory. The constructor and setDirectory both list
 * the directory, sort it and replace the contents of files, then notify the list. getView turns
 * each File into a one-line row and marks the parent entry and the sub-directories so they stand
 * apart from plain files.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists one directory for FilePickerActivity: the parent directory first (shown as ".."), then
 * sub-directories, then files, each group by name. getItem returns the File.
 */
public class FileAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<File> files = new ArrayList<>();
    /**
     * Parent of the shown directory, or null at the filesystem root; getView compares row 0 with
     * it to label that row "..".
     */
    private File parent;

    public FileAdapter(Context context, File directory) throws IOException {
        inflater = LayoutInflater.from(context);
        setDirectory(directory);
    }

    /**
     * Throws when the directory cannot be listed; the shown list is then left as it was.
     */
    public void setDirectory(File directory) throws IOException {
        File[] list = directory.listFiles();

        // listFiles gives null when the path is not a directory or cannot be listed; throwing
        // before clear keeps the old entries and the old parent.
        if (list == null) {
            throw new IOException(directory.getPath());
        }

        // Directories come before files, then case-insensitive by name: "b/", "A.txt" and "a/"
        // come out as a/, b/, A.txt.
        Arrays.sort(list, (a, b) -> a.isDirectory() != b.isDirectory()
                ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));

        files.clear();
        parent = directory.getParentFile();

        // At the root there is no ".." row, so row 0 is then the first real entry.
        if (parent != null) {
            files.add(parent);
        }

        files.addAll(Arrays.asList(list));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public File getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(android.R.layout.simple_list_item_1, parentView, false);
        }

        File file = getItem(position);
        String name;

        // Only row 0 can be the parent entry, because setDirectory adds it before everything else.
        if (position == 0 && file.equals(parent)) {
            name = "..";
        } else if (file.isDirectory()) {
            name = file.getName() + "/";
        } else {
            name = file.getName();
        }

        ((TextView) view.findViewById(android.R.id.text1)).setText(name);

        return view;
    }
}
