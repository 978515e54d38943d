// Stand-in for the host program's API: what the host calls on a plug-in when it loads it.
package se.datadosen.jalbum;

public interface JAlbumPlugin {

    void init(PluginContext context);
}
