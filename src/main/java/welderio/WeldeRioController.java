/*
 * Loads a CSV, XML (also .rss and .txt) or JSON file into a table, lets the user map each column
 * to a Target, and then writes the mapped values onto matching album objects on a background task.
 * A file arrives from the chooser or by drag and drop and goes through loadFile, whose loaders
 * build one column per field; the column id keeps the raw header and userData holds the Target.
 * autoMap, the presets and the context menus all set that pair. On Start, each row's ID cell is
 * matched to an album object by file name or base name, and the mapping is saved to Preferences
 * when anything changed, so "Last used" can restore it. setStage and setContext must be called
 * before postInit, which reads the stage's scene.
 */
package welderio;

import com.adobe.internal.xmp.XMPException;
import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.jalbum.io.AutoDetectingFileReader;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.datadosen.jalbum.AlbumObject;
import se.datadosen.jalbum.AlbumObjectProperties;
import se.datadosen.jalbum.Flag;
import se.datadosen.jalbum.JAlbumContext;
import se.datadosen.jalbum.PluginContext;
import se.datadosen.jalbum.TreeCollection;
import se.datadosen.util.IO;

public class WeldeRioController implements Initializable {

    @FXML
    private Button selectFileButton;
    @FXML
    private TextField selectedFileField;

    @FXML
    private ComboBox<String> mappingPreset;
    @FXML
    private TableView<String[]> table;
    @FXML
    private CheckBox hasColumnNames;
    @FXML
    private TextField separatorPattern;

    @FXML
    private Button startButton;
    @FXML
    private ProgressBar progressBar;
    /**
     * Owner window for the file chooser; postInit also attaches the drag handlers to its scene.
     */
    private Stage stage;

    /**
     * Last file loaded. The worker also falls back to its parent folder when the album root yields
     * no matches.
     */
    private File selectedFile;
    @FXML
    private Label statusBar;

    /**
     * Current import task. While it exists and is not done, the Start button acts as Stop.
     */
    Task<Void> worker;
    /**
     * Stays null until the first row fails. It then collects one "name: message" line per failure,
     * shown in an alert after the run, and handleStartAction resets it before each run.
     */
    StringBuilder errorMessage;

    /**
     * Plugin context. USER_VARIABLE columns are applied only when it is set, and postInit uses it
     * for the chooser's starting folder.
     */
    private PluginContext context;

    /**
     * A single chooser is reused, so its filters and last folder carry over between selections.
     */
    private FileChooser chooser = new FileChooser();

    /**
     * Preferences node holding the last successful mapping, keyed by column id (raw header text)
     * with the Target constant name as value.
     */
    private Preferences targetMappingPrefs = Preferences.userNodeForPackage(getClass()).node("targetMapping");

    @FXML
    private void handleSelectFileAction(ActionEvent event) {
        if (selectedFile != null) {
            chooser.setInitialDirectory(selectedFile.getParentFile());
            chooser.setInitialFileName(selectedFile.getName());
        }
        selectedFile = chooser.showOpenDialog(stage);
        if (selectedFile != null) {
            selectedFileField.setText(selectedFile.getAbsolutePath());
            loadFile(selectedFile);
        } else {
            selectedFileField.setText("");
        }
    }

    @FXML
    private void handleStartAction(ActionEvent event) {
        if (worker != null && !worker.isDone()) {
            worker.cancel(true);
            showMessage("Work cancelled");
            return;
        }
        // Rows can only be matched through a column mapped to ID, so without one nothing starts.
        int idIndex = findIdIndex();
        if (idIndex == -1) {
            showMessage("No mapping set for file name");
            return;
        }
        showMessage("Starting");
        errorMessage = null;
        // rowIndex and nProcessed are task fields, so nProcessed adds up across both passes while
        // rowIndex is reset before each pass to restart the progress bar.
        worker = new Task<Void>() {
            int rowIndex = 0;
            int nProcessed = 0;

            @Override
            protected Void call() throws Exception {
                // The album root is tried first. When it holds no objects at all, the selected
                // file's folder is used instead.
                Map<String, AlbumObject> aoMap = getAOMap(context.getRootFolder());
                if (aoMap.isEmpty()) {
                    aoMap = getAOMap(selectedFile.getParentFile());
                }
                rowIndex = 0;
                processFiles(aoMap);
                if (nProcessed == 0) {
                    // Nothing matched: retry using the folder of the selected file
                    aoMap = getAOMap(selectedFile.getParentFile());
                    rowIndex = 0;
                    processFiles(aoMap);
                }
                // The message listener set up below copies this text to the status bar.
                updateMessage("Processed " + nProcessed + " files");
                // Refreshes the album explorer so the new titles, keywords and flags show up.
                context.getJAlbumContext().getExplorer().refreshAction.actionPerformed(null);
                if (errorMessage != null) {
                    // The alert is built on the FX thread because dialogs cannot be created from
                    // the worker thread.
                    Platform.runLater(()-> {
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("There were errors");
                        alert.setHeaderText("The following files could not be processed:");
                        TextArea textArea = new TextArea(errorMessage.toString());
                        textArea.setEditable(false);
                        textArea.setWrapText(true);
                        textArea.setMaxWidth(Double.MAX_VALUE);
                        textArea.setMaxHeight(Double.MAX_VALUE);
                        alert.getDialogPane().setExpandableContent(textArea);
                        alert.getDialogPane().setExpanded(true);
                        alert.showAndWait();
                    });
                }
                return null;
            }

            @Override
            protected void failed() {
                showPersistentMessage(getException().getMessage());
                if (getException() instanceof RuntimeException) {
                    getException().printStackTrace(System.err);
                }
            }

            private Map<String, AlbumObject> getAOMap(File dir) {
                // Wraps a plain directory as an album object so it can be walked the same way as
                // the album root.
                return getAOMap(JAlbumContext.getInstance().getAlbumObjectfactory().createInstance(dir));
            }

            private Map<String, AlbumObject> getAOMap(AlbumObject folder) {
                // Each object is stored under its lowercase full name and its lowercase base name.
                // An ID of "IMG_1" or "img_1.jpg" then finds the same picture, and a later object
                // with the same key replaces an earlier one.
                Map<String, AlbumObject> aoMap = new HashMap<>();
                TreeCollection.of(folder).forEach((ao) -> {
                    aoMap.put(ao.getFile().getName().toLowerCase(), ao);
                    aoMap.put(baseName(ao.getFile().getName().toLowerCase()), ao);
                });
                return aoMap;
            }

            private AlbumObject findMatchingObject(Map<String, AlbumObject> aoMap, String key) {
                // Tries the whole key first. If that fails, it splits on backslash or slash and
                // returns the first segment that matches. For example "Photos\2020\IMG_1.JPG"
                // misses as a whole, then "photos" and "2020" are tried before "img_1.jpg" hits.
                AlbumObject match = aoMap.get(key.toLowerCase());
                if (match == null) {
                    for (String elem : key.split("\\\\|/")) {
                        match = aoMap.get(elem.toLowerCase());
                        if (match != null) {
                            return match;
                        }
                    }
                }
                return match;
            }

            private boolean isJPEGImage(File f) {
                // XMP is written only to files named .jpg or .jpeg. For other files, CREATOR,
                // RIGHTS and PRICE cells are ignored and do not count as a change.
                String name = f.getName().toLowerCase();
                return name.endsWith(".jpg") || name.endsWith(".jpeg");
            }

            private void processFiles(Map<String, AlbumObject> aoMap) throws IOException {
                // Columns are walked in table order with colIndex running in step, so colIndex is
                // the position of the matching cell in the row array.
                for (String[] row : table.getItems()) {
                    // A row shorter than the ID position gets a null id and is skipped without
                    // matching.
                    String id = idIndex < row.length ? row[idIndex] : null;
                    AlbumObject ao = id != null ? findMatchingObject(aoMap, id) : null;
                    try {
                        if (ao != null) {
                            XmpManager mgr = null;
                            if (isJPEGImage(ao.getFile())) {
                                mgr = new XmpManager(ao.getFile());
                            }
                            int colIndex = 0;
                            boolean changed = false;
                            for (TableColumn tc : table.getColumns()) {
                                Target target = (Target) tc.getUserData();
                                // A missing cell gives null, and that column is skipped for this
                                // row.
                                String data = colIndex < row.length ? row[colIndex] : null;
                                if (target != null && data != null) {
                                    // The ID column itself carries Target.ID, which has no case
                                    // here, so it changes nothing.
                                    switch (target) {
                                        case TITLE:
                                            ao.setTitle(data);
                                            changed = true;
                                            break;
                                        case DESCRIPTION:
                                            ao.setComment(data);
                                            changed = true;
                                            break;
                                        case KEYWORDS:
                                            // New keywords are added to the existing set, not
                                            // replacing it. With the separator field "\|", the
                                            // cell "sea|sky" adds "sea" and "sky".
                                            Set<String> keywordSet = ao.getKeywordSet();
                                            keywordSet.addAll(Arrays.asList(data.split(separatorPattern.getText())));
                                            ao.setKeywords(keywordSet);
                                            changed = true;
                                            break;
                                        case RATING:
                                            // A cell that is not a whole number throws
                                            // NumberFormatException here, which the catch below
                                            // records against this file.
                                            ao.setRating(Integer.valueOf(data));
                                            changed = true;
                                            break;
                                        case FLAG:
                                            Flag flag = mapFlag(data);
                                            // An unrecognised flag word maps to NoFlag and is not
                                            // applied, so this column never clears an existing
                                            // flag.
                                            if (flag != Flag.NoFlag) {
                                                ao.setFlag(flag);
                                                changed = true;
                                            }
                                            break;
                                        case CREATOR:
                                            if (mgr != null) {
                                                mgr.setCreator(data);
                                                changed = true;
                                            }
                                            break;
                                        case RIGHTS:
                                            if (mgr != null) {
                                                mgr.setRights(data);
                                                changed = true;
                                            }
                                            break;
                                        case PRICE:
                                            if (mgr != null) {
                                                mgr.setPrice(data);
                                                changed = true;
                                            }
                                            break;
                                        case USER_VARIABLE:
                                            if (context != null) {
                                                // The variable name is the column's raw header in
                                                // camel case, so the header "Stock Code" becomes
                                                // "stockCode". The properties are saved immediately
                                                // for each such column.
                                                AlbumObjectProperties props = ao.getProperties();
                                                Map userVars = (Map) props.get("userVariables", new HashMap<>());
                                                userVars.put(toCamelCase(tc.getId()), data);
                                                props.put("userVariables", userVars);
                                                props.save(true);
                                                changed = true;
                                            }
                                            break;
                                    }
                                }
                                colIndex++;
                            }
                            if (changed) {
                                // XMP is saved once per row, after all columns are applied.
                                // nProcessed counts rows with at least one change, not cells.
                                if (mgr != null) {
                                    mgr.save();
                                }
                                nProcessed++;
                            }
                        }
                        // Cancellation is checked only between rows, so the current row is always
                        // finished before the loop stops.
                        if (isCancelled()) {
                            break;
                        }
                        // A row with no matching object still advances the progress bar. A row
                        // that throws skips these lines, so each failed row leaves the progress
                        // one step short.
                        rowIndex++;
                        updateProgress(rowIndex, table.getItems().size());
                    } catch (IOException | XMPException | NumberFormatException ex) {
                        // These can only come from the ao != null branch (NumberFormatException
                        // from a rating that is not a number), so ao is set here. The error is
                        // recorded and the remaining rows still run.
                        String msg = ao.getName() + ": " + ex.getMessage();
                        // The builder is created lazily, so a null value after the run means that
                        // every matched row succeeded.
                        if (errorMessage == null) {
                            errorMessage = new StringBuilder();
                        }
                        errorMessage.append(msg).append('\n');
                    }
                }
                if (nProcessed > 0) {
                    // The mapping is stored only after a pass that changed something, so a run
                    // with no matches keeps the previous "Last used" mapping.
                    saveTargetMapping();
                }
            }

            private Flag mapFlag(String data) {
                // Matching ignores case and accepts the flag name or a colour name in English,
                // German, French or Dutch. Any other text gives NoFlag.
                switch (data.toLowerCase()) {
                    case "select":
                    case "red":
                    case "rot":
                    case "rouge":
                    case "rood":
                        return Flag.Select;
                    case "second":
                    case "yellow":
                    case "gelb":
                    case "jaune":
                    case "geel":
                        return Flag.Second;
                    case "review":
                    case "blue":
                    case "blau":
                    case "bleu":
                    case "blauw":
                        return Flag.Review;
                    case "approved":
                    case "green":
                    case "grün":
                    case "vert":
                    case "groen":
                        return Flag.Approved;
                }
                return Flag.NoFlag;
            }
        };
        // Keeps the button label in step with the task, "Stop" while it runs and "Start"
        // otherwise.
        worker.runningProperty().addListener((observable) -> {
            if (worker.isRunning()) {
                startButton.setText("Stop");
            } else {
                startButton.setText("Start");
            }
        });
        // Unbinds from any earlier task before binding to the new one, because a bound property
        // cannot be bound again without this.
        progressBar.progressProperty().unbind();
        progressBar.progressProperty().bind(worker.progressProperty());
        // Every task message, including the final count, goes to the status bar without fading.
        worker.messageProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            showPersistentMessage(newValue);
        });
        Thread t = new Thread(worker);
        // As a daemon thread, an unfinished import does not keep the application alive on exit.
        t.setDaemon(true);
        t.start();
    }

    public static String baseName(String fullName) {
        // Strips text after the last dot only: "a.b.jpg" gives "a.b", a name without a dot is
        // returned unchanged, and ".hidden" gives "".
        int dotIndex = fullName.lastIndexOf('.');
        return (dotIndex != -1) ? fullName.substring(0, dotIndex) : fullName;
    }

    private int findIdIndex() {
        // Returns the position of the first column mapped to ID in the table's current column
        // order, or -1 when none is mapped.
        for (int i = 0; i < table.getColumns().size(); i++) {
            TableColumn tc = table.getColumns().get(i);
            if (tc.getUserData() == Target.ID) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        statusBar.setVisible(false);
        // The header checkbox starts checked. Toggling it reloads the file so the first record
        // switches between header and data, and the reload runs autoMap again.
        hasColumnNames.setSelected(true);
        hasColumnNames.setOnAction((event) -> {
            if (selectedFile != null) {
                loadFile(selectedFile);
            }
        });
        mappingPreset.setOnAction((event) -> {
            // Builds the mapping for the chosen preset and applies it. A preset name with no case
            // here gives an empty map and clears every column's mapping.
            Map<String, Target> mapping = new HashMap<>();
            if (mappingPreset.getValue() != null) {
                String preset = mappingPreset.getValue();
                switch (preset) {
                    case "Last used":
                        loadTargetMapping(mapping);
                        break;
                    case "PhotoSheetPano":
                        mapping.put("Picture ID", Target.ID);
                        mapping.put("Tag", Target.KEYWORDS);
                        mapping.put("Title", Target.DESCRIPTION);
                        break;
                    case "Sellerdeck":
                        mapping.put("Image filename", Target.ID);
                        mapping.put("Full Description", Target.DESCRIPTION);
                        mapping.put("Short Description", Target.TITLE);
                        mapping.put("Price", Target.PRICE);
                        mapping.put("Tag", Target.KEYWORDS);
                        // Two headers can feed KEYWORDS. Both add to the same keyword set, split
                        // with the separator set just below.
                        mapping.put("Section Text", Target.KEYWORDS);
                        // In the regex this is an escaped pipe, so keyword cells are split on a
                        // literal "|".
                        separatorPattern.setText("\\|");
                        break;
                }
                setTargetMapping(mapping);
            }
        });

    }

    void autoMap() {
        // Deduce target names
        Map<String, Target> mapping = new HashMap<>();
        mapping.put("Picture ID", Target.ID);
        mapping.put("File name", Target.ID);
        mapping.put("Name", Target.ID);
        mapping.put("Tag", Target.KEYWORDS);
        mapping.put("Keywords", Target.KEYWORDS);
        mapping.put("Title", Target.TITLE);
        mapping.put("Description", Target.DESCRIPTION);
        mapping.put("Comment", Target.DESCRIPTION);
        mapping.put("Caption", Target.DESCRIPTION);
        mapping.put("Author", Target.CREATOR);
        mapping.put("Creator", Target.CREATOR);
        mapping.put("Rating", Target.RATING);
        setTargetMapping(mapping);
    }

    void setStage(Stage stage) {
        this.stage = stage;
    }

    private MenuItem menuItem(TableColumn tc, Target target) {
        // Captures the raw header before the label changes, so the label is always rebuilt from
        // the original name plus the arrow and target.
        String id = tc.getText();
        tc.setId(id);
        MenuItem item = new MenuItem("\u2794 " + target);
        item.setOnAction((event) -> {
            tc.setText(id + " \u2794 " + target);
            tc.setUserData(target);
        });
        return item;
    }

    private MenuItem noMappingMenuItem(TableColumn tc) {
        // Restores the raw header captured when the menu was built and removes the column's
        // Target.
        String id = tc.getText();
        MenuItem item = new MenuItem("No mapping");
        item.setOnAction((event) -> {
            tc.setText(id);
            tc.setUserData(null);
        });
        return item;
    }

    private void setContextMenu(TableColumn tc) {
        // Must run while the column text is still the raw header, because the id and the menu
        // items both capture it here.
        tc.setId(tc.getText());
        ContextMenu menu = new ContextMenu();
        for (Target target : Target.values()) {
            menu.getItems().add(menuItem(tc, target));
        }
        menu.getItems().addAll(new SeparatorMenuItem(), noMappingMenuItem(tc));
        tc.setContextMenu(menu);
    }

    private String[] toRow(CSVRecord record) {
        // Copies the record's cells in order. Rows keep whatever length the record had, so rows
        // can differ in length.
        List<String> list = new ArrayList<>();
        record.forEach((s) -> list.add(s));
        return list.toArray(new String[list.size()]);
    }

    private String[] toRow(Node row, List<String> colNames) {
        // Puts each attribute and child element value at the index of its name in colNames. That
        // list comes from getColumnNames over the same rows, so every name is present, and cells
        // the row lacks stay null and are skipped during import.
        String[] result = new String[colNames.size()];
        NamedNodeMap attrs = row.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node attribute = attrs.item(i);
            result[colNames.indexOf(attribute.getNodeName())] = attribute.getNodeValue();
        }
        for (Node col = getFirstChild(row); col != null; col = getNextSibling(col)) {
            result[colNames.indexOf(col.getNodeName())] = col.getTextContent();
        }
        return result;
    }

    private void showMessage(String message) {
        // Holds full opacity for four seconds, then fades the status bar out by the fifth second.
        statusBar.setText(message);
        statusBar.setVisible(true);
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(statusBar.opacityProperty(), 1)),
                new KeyFrame(Duration.millis(4000), new KeyValue(statusBar.opacityProperty(), 1)),
                new KeyFrame(Duration.millis(5000), new KeyValue(statusBar.opacityProperty(), 0)));
        timeline.play();
    }

    private void showPersistentMessage(String message) {
        // Sets opacity back to 1 and keeps it there, which also undoes any fade left by
        // showMessage.
        statusBar.setText(message);
        statusBar.setVisible(true);
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(statusBar.opacityProperty(), 1)),
                new KeyFrame(Duration.millis(4000), new KeyValue(statusBar.opacityProperty(), 1)));
        timeline.play();
    }

    private void loadFile(File selectedFile) {
        // Picks the loader by file extension. Other extensions leave the table as it was, but
        // autoMap still runs on its columns.
        switch (IO.extensionOf(selectedFile)) {
            case "csv":
                loadCSVFile(selectedFile);
                break;
            case "xml":
            case "rss":
            case "txt":
                loadXMLFile(selectedFile);
                break;
            case "json":
                loadJsonFile(selectedFile);
                break;
        }
        autoMap();
    }

    private void loadCSVFile(File f) {
        // A file that yields fewer than two columns is retried with RFC4180 and then with the
        // MYSQL format, which splits on tabs. Each retry rebuilds the table from scratch.
        loadCSVFile(f, CSVFormat.DEFAULT);
        if (table.getColumns().size() < 2) {
            loadCSVFile(f, CSVFormat.RFC4180);
        }
        if (table.getColumns().size() < 2) {
            loadCSVFile(f, CSVFormat.MYSQL);
        }
    }

    private void loadCSVFile(File f, CSVFormat format) {
        // Columns are cleared first, so a read error or an empty file leaves the table without
        // columns.
        final ObservableList<String[]> csvData = FXCollections.observableArrayList();
        table.getColumns().clear();
        if (f == null) {
            table.setItems(csvData);
            return;
        }
        Reader in = null;
        try {
            String[] firstRow = null;
            in = new AutoDetectingFileReader(f);
            Iterable<CSVRecord> records = format.parse(in);
            for (CSVRecord record : records) {
                // With the checkbox on, the first record becomes the header and is not imported as
                // data.
                if (hasColumnNames.isSelected() && firstRow == null) {
                    firstRow = toRow(record);
                } else {
                    csvData.add(toRow(record));
                }
            }
            if (firstRow == null) {
                // generate column names as A, B...
                if (csvData.size() > 0) {
                    // Generated names take their count from the first data row only.
                    firstRow = new String[csvData.get(0).length];
                    char current = 'A';
                    for (int i = 0; i < firstRow.length; i++) {
                        firstRow[i] = String.valueOf(current++);
                    }
                }
            }
            if (firstRow != null) {
                for (int i = 0; i < firstRow.length; i++) {
                    TableColumn tc = new TableColumn(firstRow[i]);
                    tc.setCellValueFactory(
                            new ArrayValueFactory<String[]>(i));
                    tc.setSortable(false);
                    setContextMenu(tc);
                    table.getColumns().add(tc);
                }
                table.setItems(csvData);
            }
        } catch (IOException ex) {
            Logger.getLogger(WeldeRioController.class
                    .getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(WeldeRioController.class
                        .getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private Node getNextSibling(Node n) {
        // Skips one non-element node, such as the whitespace text between elements, and returns
        // the next node.
        n = n.getNextSibling();
        if (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            n = n.getNextSibling();
        }
        return n;
    }

    private Node getFirstChild(Node n) {
        // Same single-step skip as getNextSibling, starting from the first child.
        n = n.getFirstChild();
        if (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            n = n.getNextSibling();
        }
        return n;
    }

    private Node findFirstRow(Node n) {
        // Depth-first search for the first element that is followed by a sibling with the same
        // name, which is taken as the first record. In <items><item/><item/></items>, the root has
        // no such sibling, so the search descends and returns the first item.
        if (n == null) {
            return null;
        }
        Node next = getNextSibling(n);
        if (next != null) {
            if (next.getNodeName().equals(n.getNodeName())) {
                return n;
            } else {
                Node firstRow = findFirstRow(next);
                if (firstRow != null) {
                    return firstRow;
                }
            }
        }
        Node child = getFirstChild(n);
        return findFirstRow(child);
    }

    private void loadXMLFile(File f) {
        try {
            ObservableList<String[]> data = FXCollections.observableArrayList();
            table.getColumns().clear();
            if (f == null) {
                table.setItems(data);
                return;
            }
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // DTD loading and external entities are switched off, so parsing reads only the chosen
            // file.
            docFactory.setValidating(false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new InputSource(new AutoDetectingFileReader(f)));
            // Merges adjacent text nodes so that the sibling walk sees one text node between
            // elements.
            doc.getDocumentElement().normalize();
            Node row = findFirstRow(doc.getFirstChild());
            if (row != null) {
                // Column names are the union over all rows, in order of first appearance.
                List<String> colNames = getColumnNames(row);

                String[] names = colNames.toArray(new String[colNames.size()]);
                for (int i = 0; i < names.length; i++) {
                    TableColumn tc = new TableColumn(names[i]);
                    tc.setCellValueFactory(
                            new ArrayValueFactory<String[]>(i));
                    tc.setSortable(false);
                    setContextMenu(tc);
                    table.getColumns().add(tc);
                }
                // Every following element sibling becomes a row, whatever its name.
                for (; row != null; row = getNextSibling(row)) {
                    data.add(toRow(row, colNames));
                }
                table.setItems(data);
            }
        } catch (IOException | ParserConfigurationException | SAXException ex) {
            Logger.getLogger(WeldeRioController.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void loadJsonFile(File jsonFile) {
        // Rows come from the first array found anywhere in the document. Only object elements
        // become rows, and their nested keys are flattened into column names.
        ObservableList<String[]> data = FXCollections.observableArrayList();
        // Unlike the CSV and XML loaders, columns are cleared only after parsing succeeds, so a
        // bad file leaves the previous table in place.
        try (FileReader reader = new FileReader(jsonFile)) {
            Object root = Jsoner.deserialize(reader);
            JsonArray array = findFirstJsonArray(root);
            if (array == null || array.isEmpty()) {
                // This is caught below and shown in the status bar like a parse error.
                throw new IllegalArgumentException("No suitable array of records found in the JSON file.");
            }
            List<Map<String, String>> flatRows = new ArrayList<>();
            // A linked set keeps columns in the order they first appear across all records.
            Set<String> columnSet = new LinkedHashSet<>();
            for (Object item : array) {
                if (item instanceof JsonObject) {
                    Map<String, String> flat = new LinkedHashMap<>();
                    flattenJson(item, "", flat);
                    flatRows.add(flat);
                    columnSet.addAll(flat.keySet());
                }
            }
            String[] names = columnSet.toArray(new String[0]);
            table.getColumns().clear();
            for (int i = 0; i < names.length; i++) {
                TableColumn tc = new TableColumn(names[i]);
                tc.setCellValueFactory(new ArrayValueFactory<String[]>(i));
                tc.setSortable(false);
                setContextMenu(tc);
                table.getColumns().add(tc);
            }
            for (Map<String, String> rowMap : flatRows) {
                String[] row = new String[names.length];
                for (int i = 0; i < names.length; i++) {
                    // Keys a record lacks become empty strings here, not null, so the import
                    // writes them as empty values.
                    row[i] = rowMap.getOrDefault(names[i], "");
                }
                data.add(row);
            }
            table.setItems(data);
        } catch (IOException | IllegalArgumentException | JsonException e) {
            showPersistentMessage(e.getMessage());
            e.printStackTrace();
        }
    }

    private JsonArray findFirstJsonArray(Object node) {
        // Searches depth-first, taking object values in the object's iteration order. A root array
        // is returned even if it holds no objects.
        if (node instanceof JsonArray) {
            return (JsonArray) node;
        } else if (node instanceof JsonObject) {
            for (Object value : ((JsonObject) node).values()) {
                JsonArray found = findFirstJsonArray(value);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void flattenJson(Object value, String prefix, Map<String, String> out) {
        // Joins nested keys camel-style and adds array indexes. For example
        // {"meta":{"title":"x"},"tags":["a","b"]} gives metaTitle=x, tags0=a and tags1=b. A JSON
        // null becomes "", and an empty object or array adds no key.
        if (value instanceof JsonObject) {
            JsonObject obj = (JsonObject) value;
            for (Map.Entry<String, Object> entry : obj.entrySet()) {
                String key = entry.getKey();
                String newPrefix = prefix.isEmpty() ? key : prefix + capitalize(key);
                flattenJson(entry.getValue(), newPrefix, out);
            }
        } else if (value instanceof JsonArray) {
            JsonArray arr = (JsonArray) value;
            for (int i = 0; i < arr.size(); i++) {
                flattenJson(arr.get(i), prefix + i, out);
            }
        } else {
            out.put(prefix, value != null ? value.toString() : "");
        }
    }

    private String capitalize(String s) {
        // An empty string is returned unchanged, so an empty nested key adds nothing to the
        // prefix.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private void setTargetMapping(Map<String, Target> mapping) {
        // Matches on the column id (raw header), not the displayed text. Columns absent from the
        // map are reset to the plain header with no Target.
        for (TableColumn tc : table.getColumns()) {
            Target target = mapping.get(tc.getId());
            if (target != null) {
                tc.setText(tc.getId() + " \u2794 " + target);
                tc.setUserData(target);
            } else {
                tc.setText(tc.getId());
                tc.setUserData(null);
            }
        }
        resizeColumnsToHeader(table);
    }

    private void resizeColumnsToHeader(TableView<?> tableView) {
        // Measures each header with a default-font Text node and sets the preferred width to that
        // plus 20 pixels.
        tableView.getColumns().forEach(column -> {
            String headerText = column.getText();
            if (headerText != null && !headerText.isEmpty()) {
                // Create a Text node to measure the width of the header
                Text text = new Text(headerText);
                double textWidth = text.getLayoutBounds().getWidth();
                column.setPrefWidth(textWidth + 20); // Add padding
            }
        });
    }

    void postInit() {
        // Needs the stage to be set and shown in a scene. The chooser filters only narrow the
        // chooser's view, because loadFile still decides by extension.
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML files (*.xml)", "*.xml"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML files (*.txt)", "*.txt"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON files (*.json)", "*.json"));
        if (context != null) {
            chooser.setInitialDirectory(context.getRootFolder().getFile());
        }
        stage.getScene().setOnDragOver((event) -> {
            List<File> files = event.getDragboard().getFiles();
            if (files != null) {
                // Only the first dragged file decides whether the link drop is accepted.
                String extension = IO.extensionOf(files.get(0).getName().toLowerCase());
                switch (extension) {
                    case "csv":
                    case "rss":
                    case "txt":
                    case "xml":
                    case "json":
                        event.acceptTransferModes(TransferMode.LINK);
                        break;
                }
            }
        });
        stage.getScene().setOnDragDropped((event) -> {
            event.acceptTransferModes(TransferMode.LINK);
            List<File> files = event.getDragboard().getFiles();
            // Only the first dropped file is loaded. It replaces selectedFile just as a chooser
            // selection would.
            selectedFile = files.get(0);
            selectedFileField.setText(selectedFile.getAbsolutePath());
            loadFile(selectedFile);
        });
    }

    void setContext(PluginContext context) {
        this.context = context;
    }

    private List<String> getColumnNames(Node row) {
        // Goes through the first row and every following sibling. Attribute names come before
        // child element names within each row, and each name is added once, when first seen.
        List<String> colNames = new ArrayList<>();
        for (; row != null; row = getNextSibling(row)) {
            NamedNodeMap attrs = row.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node a = attrs.item(i);
                if (!colNames.contains(a.getNodeName())) {
                    colNames.add(a.getNodeName());
                }
            }
            for (Node col = getFirstChild(row); col != null; col = getNextSibling(col)) {
                String name = col.getNodeName();
                if (!colNames.contains(name)) {
                    colNames.add(name);
                }
            }
        }
        return colNames;
    }

    private void saveTargetMapping() {
        try {
            // Clears the node first so that headers from an earlier file do not linger. Only
            // mapped columns are stored, keyed by raw header.
            targetMappingPrefs.clear();
            for (TableColumn tc : table.getColumns()) {
                Target target = (Target) tc.getUserData();
                if (target != null) {
                    targetMappingPrefs.put(tc.getId(), target.name());
                }
            }
        } catch (BackingStoreException ex) {
            Logger.getLogger(WeldeRioController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    private void loadTargetMapping(Map<String, Target> mapping) {
        try {
            // Rebuilds the header-to-Target map from the stored constant names for the "Last used"
            // preset.
            for (String key : targetMappingPrefs.keys()) {
                mapping.put(key, Target.valueOf(targetMappingPrefs.get(key, null)));
            }
        } catch (BackingStoreException ex) {
            Logger.getLogger(WeldeRioController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static String toCamelCase(String input) {
        // Blank input gives "". Otherwise the first word is lowercased and later words get an
        // uppercase initial with the rest lowercased, so "  Stock  CODE " becomes "stockCode".
        if (input == null || input.isBlank()) {
            return "";
        }

        String[] words = input.trim().split("\\s+");
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (word.isEmpty()) {
                continue;
            }

            if (i == 0) {
                result.append(word.toLowerCase());
            } else {
                result.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1).toLowerCase());
            }
        }

        return result.toString();
    }

}
