package com.kk.dict.util;

/**
 * The storage root in use. The application sets it from DownloadSettings at start, and a package
 * move sets it to the new root.
 */
public class PathSettings {
    public static String currentPath;
}
