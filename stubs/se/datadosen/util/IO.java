// Stand-in for the host program's API: file name helpers.
package se.datadosen.util;

import java.io.File;

public class IO {

    /**
     * The part of the name after its last dot, as it is written; "" when there is none.
     */
    public static String extensionOf(String name) {
        int dotIndex = name.lastIndexOf('.');
        return dotIndex == -1 ? "" : name.substring(dotIndex + 1);
    }

    public static String extensionOf(File file) {
        return extensionOf(file.getName());
    }
}
