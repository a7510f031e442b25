/*
 * A single shared instance maps a word id to its stroke movie file in the movie package's folder,
 * and checks whether that file exists.
 */
package com.kk.dict.util;

import java.io.File;

/** The stroke movies of package 5: {@code <movie folder>/<word id>.gif}. */
public class MovieStore {
    private static final MovieStore INSTANCE = new MovieStore();

    public static MovieStore getInstance() {
        return INSTANCE;
    }

    public String getMoviePath(int id) {
        return PackageFiles.packagePath(5) + "/" + id + ".gif";
    }

    public boolean isMovieAvailable(int id) {
        return new File(getMoviePath(id)).isFile();
    }
}
