/*
 * Collects, from the system's storage manager, the root folders of the storage volumes the app can
 * write to, as path holders for the storage picker.
 */
package com.kk.dict.util;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StoragePaths {

    public static class StorageInfo {
        public final String path;

        public StorageInfo(String path) {
            this.path = path;
        }
    }

    /** The writable storage roots, the primary one first. */
    public static List<StorageInfo> getStorageOptions(Context context) {
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageInfo> options = new ArrayList<StorageInfo>();
        for (StorageVolume volume : manager.getStorageVolumes()) {
            // A volume that is not mounted has no directory and is skipped, as is a volume the app
            // can't write to.
            File root = volume.getDirectory();
            if (root != null && root.canWrite()) {
                options.add(new StorageInfo(root.getAbsolutePath()));
            }
        }
        return options;
    }
}
