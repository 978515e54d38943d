// Stand-in for the host program's API: reads a text file in the encoding detected from its bytes,
// skipping a byte order mark. juniversalchardet does the detection.
package net.jalbum.io;

import java.io.File;
import java.io.FilterReader;
import java.io.IOException;
import org.mozilla.universalchardet.ReaderFactory;

public class AutoDetectingFileReader extends FilterReader {

    public AutoDetectingFileReader(File file) throws IOException {
        super(ReaderFactory.createReaderFromFile(file));
    }
}
