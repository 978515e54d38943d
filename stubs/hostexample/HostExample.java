// Example of the host program's part, beside its stand-in: it builds the host's context over an
// album folder, loads the plug-in and fires the menu item the plug-in added.
package hostexample;

import java.io.File;
import se.datadosen.jalbum.PluginContext;
import welderio.WeldeRioPlugin;

public class HostExample {

    public static void main(String[] args) {
        PluginContext context = new PluginContext(new File(args[0]));
        new WeldeRioPlugin().init(context);
        context.getMenuItems().get(0).doClick();
    }
}
