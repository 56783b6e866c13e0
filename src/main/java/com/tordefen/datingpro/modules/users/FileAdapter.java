package com.tordefen.datingpro.modules.users;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * The rows of SelectFolderDialog: one per file or folder, showing its name. It wraps the dialog's
 * own list, which the dialog refills before notifying.
 */
public class FileAdapter extends ArrayAdapter<File> {

    public FileAdapter(Context context, List<File> files) {
        super(context, android.R.layout.simple_list_item_1, files);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getName());
        return row;
    }
}
