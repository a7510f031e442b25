/*
 * Shows the given storage roots as a single-choice list, with the saved download path ticked. A
 * tap closes the dialog and hands the listener two paths: the one in use when the dialog was built
 * and the tapped root. Any move or settings change is left to the listener.
 */
package com.kk.dict.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.kk.dict.dictkx.R;
import com.kk.dict.dictkx.provider.DownloadSettings;
import com.kk.dict.util.StoragePaths;

import java.util.ArrayList;
import java.util.List;

/** Lists the storages, the one in use checked. A tap hands the choice on and closes. */
public class StoragePickerDialog extends AlertDialog {

    public interface OnPathChosenListener {
        void onPathChosen(String sourcePath, String targetPath);
    }

    private OnPathChosenListener pathChosenListener;

    public StoragePickerDialog(Context context, final List<StoragePaths.StorageInfo> paths) {
        super(context);
        setTitle(R.string.sdcard_choose);
        // Read once here, so the source passed to the listener is the path at construction time,
        // even if the setting changes while the dialog is open.
        final String current = DownloadSettings.getDownloadPath(context);
        List<String> names = new ArrayList<String>();
        for (StoragePaths.StorageInfo info : paths) {
            names.add(info.path);
        }
        ListView list = new ListView(context);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_single_choice, names));
        list.setItemChecked(names.indexOf(current), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (pathChosenListener != null) {
                    // The position indexes the same list the names were built from, so it maps
                    // straight to the tapped root.
                    pathChosenListener.onPathChosen(current, paths.get(position).path);
                }
            }
        });
        setView(list);
    }

    public void setOnPathChosenListener(OnPathChosenListener listener) {
        pathChosenListener = listener;
    }
}
