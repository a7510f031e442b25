package com.kk.dict.util;

/** The reading sounds of package 2: {@code <voice folder>/<reading>.mp3}. */
public class AudioPaths {

    public static String getPath(String pinyin) {
        return PackageFiles.packagePath(2) + "/" + pinyin + ".mp3";
    }
}
