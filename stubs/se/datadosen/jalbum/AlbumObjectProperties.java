// Stand-in for the host program's API: an album object's properties, kept as a small JSON file
// in a hidden folder beside the object's file and read back when the object is created again.
package se.datadosen.jalbum;

import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class AlbumObjectProperties {

    private final File file;
    private final JsonObject values;

    AlbumObjectProperties(File file) {
        this.file = file;
        try {
            values = file.exists() ? Jsoner.deserialize(Files.readString(file.toPath()), new JsonObject()) : new JsonObject();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public Object get(String key, Object defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /**
     * Writes the properties to disk. The flag is the host's; the stand-in always writes.
     */
    public void save(boolean force) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), Jsoner.serialize(values));
    }
}
