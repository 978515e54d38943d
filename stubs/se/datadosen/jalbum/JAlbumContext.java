// Stand-in for the host program's API: the host's single context, giving album objects for files
// and the host's explorer view.
package se.datadosen.jalbum;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.logging.Logger;
import javax.swing.AbstractAction;
import javax.swing.Action;

public class JAlbumContext {

    private static final JAlbumContext instance = new JAlbumContext();

    private final AlbumObjectFactory albumObjectFactory = new AlbumObjectFactory();
    private final Explorer explorer = new Explorer();

    public static JAlbumContext getInstance() {
        return instance;
    }

    public AlbumObjectFactory getAlbumObjectfactory() {
        return albumObjectFactory;
    }

    public Explorer getExplorer() {
        return explorer;
    }

    public static class AlbumObjectFactory {

        public AlbumObject createInstance(File file) {
            return new AlbumObject(file);
        }
    }

    /**
     * The host's view of the album. The stand-in has no view to redraw, so a refresh is logged.
     */
    public static class Explorer {

        public Action refreshAction = new AbstractAction("Refresh") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Logger.getLogger(Explorer.class.getName()).info("Explorer refreshed");
            }
        };
    }
}
