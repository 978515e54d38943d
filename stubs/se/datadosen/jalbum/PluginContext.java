// Stand-in for the host program's API: what the host hands a plug-in, over one album folder.
// The menu items a plug-in adds are kept, for whoever plays the host to show or fire.
package se.datadosen.jalbum;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JMenuItem;

public class PluginContext {

    private final AlbumObject rootFolder;
    private final List<JMenuItem> menuItems = new ArrayList<>();

    public PluginContext(File rootFolder) {
        this.rootFolder = getJAlbumContext().getAlbumObjectfactory().createInstance(rootFolder);
    }

    public AlbumObject getRootFolder() {
        return rootFolder;
    }

    public JAlbumContext getJAlbumContext() {
        return JAlbumContext.getInstance();
    }

    public void addMenuItem(JMenuItem item) {
        menuItems.add(item);
    }

    public List<JMenuItem> getMenuItems() {
        return menuItems;
    }
}
