package welderio;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

import se.datadosen.jalbum.JAlbumPlugin;
import se.datadosen.jalbum.PluginContext;

/**
 * The class the host calls. It adds a menu item that opens the window to import metadata.
 */
public class WeldeRioPlugin implements JAlbumPlugin {

    private PluginContext context;

    @Override
    public void init(PluginContext context) {
        this.context = context;
        context.addMenuItem(new JMenuItem(new AbstractAction("Import metadata from a file...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The window can be closed and opened again, so JavaFX stays up once started.
                Platform.setImplicitExit(false);
                try {
                    Platform.startup(WeldeRioPlugin.this::showWindow);
                } catch (IllegalStateException alreadyStarted) {
                    Platform.runLater(WeldeRioPlugin.this::showWindow);
                }
            }
        }));
    }

    private void showWindow() {
        try {
            openWindow();
        } catch (IOException ex) {
            Logger.getLogger(WeldeRioPlugin.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loads the view, joins the controller to its stage and the host, and shows the window. Runs
     * on the FX thread.
     */
    WeldeRioController openWindow() throws IOException {
        FXMLLoader loader = new FXMLLoader(WeldeRioPlugin.class.getResource("WeldeRio.fxml"));
        Stage stage = new Stage();
        stage.setTitle("Import metadata from a file");
        stage.setScene(new Scene(loader.load()));
        WeldeRioController controller = loader.getController();
        controller.setStage(stage);
        controller.setContext(context);
        controller.postInit();
        stage.show();
        return controller;
    }
}
