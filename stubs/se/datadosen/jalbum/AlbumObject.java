// Stand-in for the host program's API: a file or folder of the album. All that is set on it is
// kept in its properties, which are saved beside the file (see AlbumObjectProperties).
package se.datadosen.jalbum;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AlbumObject {

    private final File file;
    private final AlbumObjectProperties properties;

    AlbumObject(File file) {
        this.file = file;
        properties = new AlbumObjectProperties(new File(new File(file.getParentFile(), ".albumdata"), file.getName() + ".json"));
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    public void setTitle(String title) throws IOException {
        set("title", title);
    }

    public void setComment(String comment) throws IOException {
        set("comment", comment);
    }

    @SuppressWarnings("unchecked")
    public Set<String> getKeywordSet() {
        return new LinkedHashSet<>((Collection<String>) properties.get("keywords", List.of()));
    }

    public void setKeywords(Set<String> keywords) throws IOException {
        set("keywords", new ArrayList<>(keywords));
    }

    public void setRating(int rating) throws IOException {
        set("rating", rating);
    }

    public void setFlag(Flag flag) throws IOException {
        set("flag", flag.name());
    }

    public AlbumObjectProperties getProperties() {
        return properties;
    }

    private void set(String key, Object value) throws IOException {
        properties.put(key, value);
        properties.save(true);
    }
}
