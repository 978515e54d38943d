// Stand-in for the host program's API: the album objects of every file below a folder, depth
// first, hidden files and folders skipped.
package se.datadosen.jalbum;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class TreeCollection extends ArrayList<AlbumObject> {

    public static TreeCollection of(AlbumObject folder) {
        TreeCollection all = new TreeCollection();
        File[] files = folder.getFile().listFiles((f) -> !f.isHidden());
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory()) {
                    all.addAll(of(new AlbumObject(f)));
                } else {
                    all.add(new AlbumObject(f));
                }
            }
        }
        return all;
    }
}
