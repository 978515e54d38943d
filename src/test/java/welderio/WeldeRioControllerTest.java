/*
 * Drives the plug-in's window through JavaFX, one fresh window per test over a temporary album
 * folder. JavaFX is started once by clicking the plug-in's own menu item. Every later step goes
 * through fx, which runs the step on the FX thread and waits for it. drop imitates a file dragged
 * in from the desktop, and start fires the Start button and then waits for the controller's
 * worker. The host's explorer refresh action is swapped for a counter, so a test can check that a
 * run refreshed the view exactly once.
 */
package welderio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.internal.xmp.XMPConst;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.TKClipboard;
import com.sun.javafx.tk.Toolkit;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.Window;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;

import org.apache.commons.imaging.Imaging;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.datadosen.jalbum.AlbumObject;
import se.datadosen.jalbum.AlbumObjectProperties;
import se.datadosen.jalbum.JAlbumContext;
import se.datadosen.jalbum.PluginContext;

/**
 * Drives the window as the plug-in opens it, over a host context on a temporary album folder.
 */
class WeldeRioControllerTest {

    /**
     * The album root that the PluginContext is built over; JUnit makes a new empty folder for each
     * test.
     */
    @TempDir
    Path album;
    /**
     * A second folder outside the album, used when a data file and its photo live apart from the
     * album.
     */
    @TempDir
    Path elsewhere;

    PluginContext context;
    WeldeRioController controller;
    Scene scene;
    /**
     * Counts calls to the explorer's refresh action. JUnit makes a new test instance per method,
     * so each test starts at zero.
     */
    AtomicInteger refreshes = new AtomicInteger();

    @BeforeAll
    static void startJavaFx() {
        // JavaFX is started by the plug-in's menu item, as in the host.
        PluginContext host = new PluginContext(new File("target"));
        // init sets the host's context and adds the menu item. Clicking it calls Platform.startup,
        // which succeeds only once per JVM; any later click falls back to Platform.runLater.
        new WeldeRioPlugin().init(host);
        // The click also sets implicit exit off, so hiding every window between tests does not
        // stop the FX thread.
        host.getMenuItems().get(0).doClick();
    }

    @BeforeEach
    void openWindow() throws Exception {
        // JAlbumContext holds a single instance shared by every test, so the refresh action is set
        // again before each one; one test replaces it with a blocking action.
        JAlbumContext.getInstance().getExplorer().refreshAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refreshes.incrementAndGet();
            }
        };
        context = new PluginContext(album.toFile());
        WeldeRioPlugin plugin = new WeldeRioPlugin();
        plugin.init(context);
        // Hides windows left over from earlier tests, so the lookup below finds only the new
        // window. The list is copied because hiding a window removes it from Window.getWindows()
        // during the loop.
        fx(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
        controller = fx(plugin::openWindow);
        scene = fx(() -> Window.getWindows().get(0).getScene());
    }

    @Test
    void menuItemOpensTheWindowEveryTime() throws Exception {
        context.getMenuItems().get(0).doClick();
        context.getMenuItems().get(0).doClick();
        // Two clicks plus the window from openWindow give 3. Each click queues showWindow with
        // runLater before this fx call is queued, so both windows exist when the count runs.
        assertEquals(3, (long) fx(() -> Window.getWindows().stream().filter((w) -> w.getScene().lookup("#table") != null).count()));
        assertEquals(List.of("Last used", "PhotoSheetPano", "Sellerdeck"), this.<ComboBox<String>>node("mappingPreset").getItems());
    }

    @Test
    void loadsCsvWithAndWithoutColumnNamesAndMapsItAutomatically() throws Exception {
        // The header row gives the column ids, and "File name" and "Title" are mapped to ID and
        // TITLE from their names alone.
        drop(write(album.resolve("data.csv"), "File name,Title,Extra\na.jpg,A,x\n"));
        assertEquals(List.of("File name", "Title", "Extra"), columns());
        assertEquals(Arrays.asList(Target.ID, Target.TITLE, null), targets());
        assertEquals(List.of("a.jpg", "A", "x"), List.of(table().getItems().get(0)));
        // With column names turned off, the columns get letter names and the header line becomes a
        // second data row.
        fx(() -> this.<CheckBox>node("hasColumnNames").fire());
        assertEquals(List.of("A", "B", "C"), columns());
        assertEquals(2, table().getItems().size());
    }

    @Test
    void loadsXmlRecordsFromAttributesAndChildElementsAndRssItems() throws Exception {
        // The repeated photo elements are the records, and their attributes and child elements
        // become columns. b.jpg has no title, so that cell is null.
        drop(write(album.resolve("photos.xml"), "<photos>\n <photo file=\"a.jpg\"><title>A</title></photo>\n <photo file=\"b.jpg\"/>\n</photos>"));
        assertEquals(List.of("file", "title"), columns());
        assertEquals(Arrays.asList("b.jpg", null), Arrays.asList(table().getItems().get(1)));
        // In RSS the repeated item elements are the records, so the channel's own title gives no
        // column.
        drop(write(album.resolve("feed.rss"), "<rss><channel><title>Feed</title><item><guid>a.jpg</guid></item><item><guid>b.jpg</guid></item></channel></rss>"));
        assertEquals(List.of("guid"), columns());
        assertEquals(2, table().getItems().size());
    }

    @Test
    void findsTheFirstRecordsDepthFirstAndNoneWithoutRepeatedElements() throws Exception {
        // The first element with repeated children is found depth first: name holds nothing
        // repeated, but set holds two photos.
        drop(write(album.resolve("album.txt"), "<album><name>Trip</name><set><photo id=\"a\"/><photo id=\"b\"/></set></album>"));
        assertEquals(List.of("id"), columns());
        assertEquals(2, table().getItems().size());
        // A single photo is not a repeated element, so no records and no columns are found.
        drop(write(album.resolve("single.xml"), "<album><photo id=\"a\"/></album>"));
        assertEquals(List.of(), columns());
    }

    @Test
    void loadsJsonFlatteningNestedKeysAndLeavingMissingOnesEmpty() throws Exception {
        // Nested keys are joined in camel case ("meta" + "title" gives metaTitle), and array items
        // take their index (tags0). Column order is not checked, only the set of names.
        drop(write(album.resolve("photos.json"), "{\"count\": 2, \"photos\": [{\"file\": \"a.jpg\", \"meta\": {\"title\": \"A\"}, \"tags\": [\"x\"]}, {\"file\": \"b.jpg\"}]}"));
        assertEquals(Set.of("file", "metaTitle", "tags0"), Set.copyOf(columns()));
        String[] second = table().getItems().get(1);
        assertEquals("b.jpg", second[columns().indexOf("file")]);
        // A key missing from a JSON record gives "" here, where a missing XML value gives null.
        assertEquals("", second[columns().indexOf("metaTitle")]);
    }

    @Test
    void mapsAColumnByItsContextMenu() throws Exception {
        drop(write(album.resolve("data.csv"), "File name,Colour\na.jpg,red\n"));
        // Menu items read as an arrow followed by the Target name. The chosen Target becomes the
        // column's user data and is shown in its header.
        map("Colour", "\u2794 FLAG");
        assertEquals(Target.FLAG, column("Colour").getUserData());
        assertEquals("Colour \u2794 FLAG", column("Colour").getText());
        map("Colour", "No mapping");
        assertNull(column("Colour").getUserData());
        assertEquals("Colour", column("Colour").getText());
    }

    @Test
    void presetsMapColumnsAndLastUsedBringsBackTheMappingOfARun() throws Exception {
        File photo = jpeg(album.resolve("a.jpg"));
        drop(write(album.resolve("shop.csv"), "Image filename,Tag,Title,Picture ID,Price\na.jpg,x|y,T,p,9\n"));
        preset("Sellerdeck");
        // Sellerdeck maps by header names and sets the keyword separator to the regular expression
        // \|, so "x|y" splits into two keywords.
        assertEquals(Arrays.asList(Target.ID, Target.KEYWORDS, null, null, Target.PRICE), targets());
        assertEquals("\\|", this.<TextField>node("separatorPattern").getText());
        map("Title", "\u2794 TITLE");
        start();
        assertEquals(Set.of("x", "y"), albumObject(photo).getKeywordSet());
        preset("PhotoSheetPano");
        // PhotoSheetPano maps the same headers differently.
        assertEquals(Arrays.asList(null, Target.KEYWORDS, Target.DESCRIPTION, Target.ID, null), targets());
        preset("Last used");
        // Last used returns the mapping of the last run, including the manual Title mapping made
        // before start.
        assertEquals(Arrays.asList(Target.ID, Target.KEYWORDS, Target.TITLE, null, Target.PRICE), targets());
    }

    @Test
    void startWritesTheMappedValuesIntoTheAlbumObjectAndTheJpeg() throws Exception {
        File photo = jpeg(album.resolve("a.jpg"));
        albumObject(photo).setKeywords(Set.of("old"));
        // The quoted "x,y" stays one CSV field and is then split into two keywords. Columns not
        // mapped below are mapped from their names when the file loads.
        drop(write(album.resolve("data.csv"), "File name,Title,Description,Keywords,Rating,Colour,Creator,Rights,Price,Photo Credit\n"
                + "a.jpg,T,D,\"x,y\",4,rot,Ann,(c) Ann,9.50,Bob\n"));
        map("Colour", "\u2794 FLAG");
        map("Rights", "\u2794 RIGHTS");
        map("Price", "\u2794 PRICE");
        map("Photo Credit", "\u2794 USER_VARIABLE");
        start();
        assertEquals("Processed 1 files", this.<Label>node("statusBar").getText());
        assertEquals(1, refreshes.get());
        AlbumObjectProperties props = albumObject(photo).getProperties();
        assertEquals("T", props.get("title", null));
        assertEquals("D", props.get("comment", null));
        // New keywords are added to those already set, not put in their place.
        assertEquals(Set.of("old", "x", "y"), albumObject(photo).getKeywordSet());
        assertEquals("4", props.get("rating", null).toString());
        // "rot" becomes the Select flag.
        assertEquals("Select", props.get("flag", null));
        // "Photo Credit" becomes the user variable key photoCredit through toCamelCase.
        assertEquals(Map.of("photoCredit", "Bob"), props.get("userVariables", null));
        XMPMeta xmp = XMPMetaFactory.parseFromString(Imaging.getXmpXml(photo));
        assertEquals("Ann", xmp.getArrayItem(XMPConst.NS_DC, "creator", 1).getValue());
        assertEquals("(c) Ann", xmp.getLocalizedText(XMPConst.NS_DC, "rights", null, XMPConst.X_DEFAULT).getValue());
        assertEquals("9.50", xmp.getPropertyString(XmpManager.NS_WELDERIO, "price"));
        // The rewritten JPEG must still decode as an image after its XMP packet is replaced.
        assertNotNull(ImageIO.read(photo));
    }

    @Test
    void matchesIdsByFileNameBaseNameAndPathSegment() throws Exception {
        // Each row matches one photo in its own way: a.jpg matches A.JPG with case ignored, B
        // matches b.jpg by base name, and Trip\C.JPG matches by a path with a backslash.
        File[] photos = {jpeg(album.resolve("A.JPG")), jpeg(album.resolve("b.jpg")), jpeg(album.resolve("Trip/C.JPG"))};
        drop(write(album.resolve("data.csv"), "File name,Title\na.jpg,1\nB,2\nTrip\\C.JPG,3\n"));
        start();
        for (int i = 0; i < photos.length; i++) {
            assertEquals(String.valueOf(i + 1), albumObject(photos[i]).getProperties().get("title", null));
        }
        // Here the id comes from the Name attribute, and only the record that carries one is
        // checked.
        drop(write(album.resolve("data.xml"), "<photos><photo><Title>4</Title></photo><photo Name=\"b.jpg\"><Title>5</Title></photo></photos>"));
        start();
        assertEquals("5", albumObject(photos[1]).getProperties().get("title", null));
    }

    @Test
    void retriesInTheSelectedFilesFolderWhenNothingInTheAlbumMatched() throws Exception {
        // The album holds a photo, but not the one named in the data file.
        jpeg(album.resolve("other.jpg"));
        File photo = jpeg(elsewhere.resolve("x.jpg"));
        drop(write(elsewhere.resolve("data.csv"), "File name,Title\nx.jpg,X\n"));
        start();
        // Nothing in the album matched, so the data file's own folder was searched and x.jpg was
        // found there.
        assertEquals("X", albumObject(photo).getProperties().get("title", null));
    }

    @Test
    void rowsThatCannotBeProcessedAreListedWhileTheOtherRowsRun() throws Exception {
        write(album.resolve("bad.jpg"), "not a picture");
        jpeg(album.resolve("c.jpg"));
        File good = jpeg(album.resolve("good.jpg"));
        File shortRow = jpeg(album.resolve("d.jpg"));
        // bad.jpg is not a JPEG and "five" is not a rating. "nope" is not a flag, yet that row
        // still runs, and d.jpg's row is shorter than the header.
        drop(write(album.resolve("data.csv"), "File name,Creator,Rating,Colour\nbad.jpg,A,1,red\nc.jpg,C,five,red\ngood.jpg,B,2,nope\nd.jpg,D\n"));
        map("Colour", "\u2794 FLAG");
        start();
        // Errors are shown in a dialog, with one line per file in its expandable text area.
        String errors = fx(() -> Window.getWindows().stream().map((w) -> w.getScene().getRoot())
                .filter((root) -> root instanceof DialogPane)
                .map((root) -> ((TextArea) ((DialogPane) root).getExpandableContent()).getText()).findFirst().get());
        // Each error line starts with the file name and a colon; only the two failing rows are
        // listed.
        assertEquals(List.of("bad.jpg", "c.jpg"), errors.lines().map((line) -> line.substring(0, line.indexOf(':'))).collect(Collectors.toList()));
        assertEquals("B", XMPMetaFactory.parseFromString(Imaging.getXmpXml(good)).getArrayItem(XMPConst.NS_DC, "creator", 1).getValue());
        assertEquals("D", XMPMetaFactory.parseFromString(Imaging.getXmpXml(shortRow)).getArrayItem(XMPConst.NS_DC, "creator", 1).getValue());
    }

    @Test
    void startWithoutAnIdColumnSaysSo() throws Exception {
        drop(write(album.resolve("data.csv"), "Title\nT\n"));
        fx(() -> this.<Button>node("startButton").fire());
        assertEquals("No mapping set for file name", this.<Label>node("statusBar").getText());
        // Without an ID column no worker is created.
        assertNull(controller.worker);
    }

    @Test
    void startPressedDuringARunStopsIt() throws Exception {
        CountDownLatch running = new CountDownLatch(1);
        // Refresh happens at the end of a run, so this action holds the worker in the running
        // state for as long as the test needs.
        JAlbumContext.getInstance().getExplorer().refreshAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                running.countDown();
                try {
                    Thread.sleep(10_000);
                } catch (InterruptedException stopped) {
                }
            }
        };
        jpeg(album.resolve("a.jpg"));
        drop(write(album.resolve("data.csv"), "File name,Title\na.jpg,A\n"));
        Button button = node("startButton");
        fx(button::fire);
        assertTrue(running.await(10, TimeUnit.SECONDS));
        // While a run is in progress the Start button reads "Stop".
        assertEquals("Stop", fx(button::getText));
        fx(button::fire);
        // The second press cancels the worker, and the status and label change straight away.
        assertTrue(controller.worker.isCancelled());
        assertEquals("Work cancelled", this.<Label>node("statusBar").getText());
        assertEquals("Start", button.getText());
    }

    @Test
    void toCamelCaseLowersTheFirstWordAndCapitalisesTheRest() {
        // The value is trimmed and runs of spaces act as one break. The first word is put in lower
        // case and each later word is capitalised.
        assertEquals("photoCredit", WeldeRioController.toCamelCase("  PHOTO  credit "));
        assertEquals("", WeldeRioController.toCamelCase(null));
        assertEquals("", WeldeRioController.toCamelCase(" "));
    }

    @Test
    void baseNameStripsFromTheLastDot() {
        // Only the text after the last dot is removed, so a name that starts with a dot gives "".
        assertEquals("a.b", WeldeRioController.baseName("a.b.jpg"));
        assertEquals("", WeldeRioController.baseName(".hidden"));
        assertEquals("name", WeldeRioController.baseName("name"));
    }

    /**
     * Runs call on the FX thread and waits up to 10 s for its result; a failure comes back wrapped
     * in an ExecutionException. Calling this from the FX thread itself would only time out,
     * because the task could never run.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    static void fx(Runnable run) throws Exception {
        fx(() -> {
            run.run();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    <T extends Node> T node(String id) {
        // The cast is unchecked, so a wrong type fails only where the caller uses the result.
        return (T) scene.lookup("#" + id);
    }

    TableView<String[]> table() {
        return node("table");
    }

    TableColumn<String[], ?> column(String id) {
        // Column ids are the column names from the data file; get throws if no column has that id.
        return table().getColumns().stream().filter((tc) -> id.equals(tc.getId())).findFirst().get();
    }

    List<String> columns() {
        return table().getColumns().stream().map(TableColumn::getId).collect(Collectors.toList());
    }

    List<Object> targets() {
        // Each entry is the column's Target, or null when the column is not mapped.
        return table().getColumns().stream().map(TableColumn::getUserData).collect(Collectors.toList());
    }

    void map(String id, String menuText) throws Exception {
        // The menu item text must match exactly, arrow included.
        fx(() -> column(id).getContextMenu().getItems().stream().filter((item) -> menuText.equals(item.getText())).findFirst().get().fire());
    }

    void preset(String name) throws Exception {
        // The assertions after each preset call rely on the window applying the preset as soon as
        // the combo box value changes.
        fx(() -> this.<ComboBox<String>>node("mappingPreset").setValue(name));
    }

    /**
     * Drops the file on the window, as a file dragged from the desktop.
     */
    void drop(File file) throws Exception {
        fx(() -> {
            // A local clipboard, as the toolkit makes for a drag inside the program, that also
            // tells the transfer modes, as one from the desktop does.
            TKClipboard local = Toolkit.getToolkit().createLocalClipboard();
            // Every clipboard call goes to the local clipboard except getTransferModes, which
            // reports LINK.
            Dragboard board = DragboardHelper.createDragboard((TKClipboard) Proxy.newProxyInstance(TKClipboard.class.getClassLoader(),
                    new Class<?>[]{TKClipboard.class}, (proxy, method, args) -> method.getName().equals("getTransferModes")
                            ? Set.of(TransferMode.LINK) : method.invoke(local, args)));
            board.setContent(Map.of(DataFormat.FILES, List.of(file)));
            // The scene's drop handler is called directly. A null gesture source is what a drag
            // from outside the program carries.
            scene.getOnDragDropped().handle(new DragEvent(DragEvent.DRAG_DROPPED, board, 0, 0, 0, 0, TransferMode.LINK, null, null, null));
        });
    }

    void start() throws Exception {
        fx(() -> this.<Button>node("startButton").fire());
        // Waits up to 10 s for the run to finish; get rethrows any failure of the run.
        controller.worker.get(10, TimeUnit.SECONDS);
        // lets the run's last updates reach the window
        fx(() -> { });
    }

    AlbumObject albumObject(File file) {
        // Each call builds a new album object whose properties are read from disk, so it sees what
        // the run saved.
        return JAlbumContext.getInstance().getAlbumObjectfactory().createInstance(file);
    }

    static File write(Path path, String text) throws Exception {
        Files.createDirectories(path.getParent());
        // Parent folders are created so that nested paths such as Trip/C.JPG work.
        return Files.writeString(path, text).toFile();
    }

    static File jpeg(Path path) throws Exception {
        Files.createDirectories(path.getParent());
        // An 8×8 RGB image gives a real JPEG that can be decoded and given an XMP packet.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", path.toFile());
        return path.toFile();
    }
}
