package com.kk.dict.data;

import android.content.Context;

import com.kk.dict.util.PackageFiles;

public class ContentPaths {

    /** The folder of the content pages: package 1's folder, ending in '/'. */
    public static String getContentDir(Context context) {
        return PackageFiles.packagePath(1) + "/";
    }
}
