/*
 * Runs the search tab. It loads a cross-reference list of parts into memory, lets the user search
 * it by industry item number, and shows the matches in a five-column table. The FXML loader calls
 * initialize, which reads the notes map and then binds the table. Main then runs loadLocalData on
 * a background thread, which decrypts the bundled data file into nteLib and applies the notes to
 * each row. Key presses and clicks go through searchNTE, which runs runSearch on a worker thread
 * and hands the results back to searchResults, the list the table shows, on the FX thread.
 * cleanInitialFile and encryptFile are a separate preparation step: they turn a CSV export into
 * JSON and then encrypt it with the same key and IV that loadLocalData decrypts with.
 */
package sample;

import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.util.Callback;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Controller  {

    /**
     * This hint shows in the empty table while the query is too short, and Main sets it as the
     * placeholder once data loading ends.
     */
    public final Label searchTablePlaceHolder = new Label("Please enter 3 or more characters in the Search field above.");
    /**
     * These are the rows the table currently shows; they are changed only from FX-thread code,
     * either cleared in searchNTE or replaced by the runLater posted from runSearch.
     */
    private final ObservableList<NTELib> searchResults = FXCollections.observableArrayList();
    /**
     * This holds every row read from the data file; runSearch scans it in order, so file order
     * decides which partial matches fill the 200-result limit.
     */
    private final ObservableList<NTELib> nteLib = FXCollections.observableArrayList();
    /**
     * encryptFile writes this file under path, and loadLocalData reads it back as a classpath
     * resource.
     */
    private final String encryptedFileName = "ntelibrary.dat";
    /**
     * The preparation files live in the resources folder under the current working directory, so
     * cleanInitialFile and encryptFile depend on where the program is started.
     */
    private final String path = System.getProperty("user.dir") + "/resources/";
    /**
     * encryptFile copies through this buffer 16 bytes at a time; the cipher stream does its own
     * block handling.
     */
    private final byte[] buf = new byte[16];
    /**
     * The 16-byte CBC IV, which AES requires. Encryption and decryption must share it.
     */
    private final byte[] iv = ("saltsaltsaltsalt").getBytes();
    /**
     * Keys made of a category plus a note map to replacement note texts. loadNotesData fills the
     * map, and NTELib.setXReference and loadLocalData read it.
     */
    private final Map<String, String> notes = new HashMap<>();
    /**
     * cleanInitialFile reads this CSV input, relative to path.
     */
    private final String nteExport = "/cleaned.csv";
    /**
     * cleanInitialFile writes this JSON, and encryptFile reads it.
     */
    private final String clean = "/clean.json";
    /**
     * These controls are never assigned in this class (apart from searchingImageView), so the
     * FXMLLoader in Main must inject them before initialize uses them.
     */
    public TableView<NTELib> searchTable;
    public TableColumn<NTELib, String> searchColumnOne;
    public TableColumn<NTELib, String> searchColumnTwo;
    /**
     * Each cell of this column holds the Hyperlink that NTELib.getNTEDatasheetUrl builds.
     */
    public TableColumn<NTELib, Hyperlink> searchColumnThree;
    public TableColumn<NTELib, String> searchColumnFour;
    /**
     * This column is typed Object so that the custom cell factory in bindTableData can draw the
     * note as wrapped Text.
     */
    public TableColumn<NTELib, Object> searchColumnFive;
    public TextField itemNumberField;
    public Button searchButton;
    public Tab searchTab;
    public Hyperlink nteLink;
    public ImageView searchingImageView;
    /**
     * Only a 16-character slice of this text is used, as the AES key in both encryptFile and
     * loadLocalData.
     */
    private String password = "Sed lorem lacus, sodales ac risus eu, commodo pellentesque velit. Suspendisse potenti. Mauris nec rhoncus ligula, vel lobortis massa. Cras eu luctus sem, vitae consequat nibh. Nam tortor mauris, cursus eu justo eu, efficitur gravida purus. Interdum et malesuada fames ac ante ipsum primis in faucibus. Donec eleifend est at lorem fringilla, in pharetra orci tincidunt. Pellentesque sagittis, felis eu congue consectetur, massa nisi faucibus eros, id porttitor ligula nisl volutpat ligula. Aliquam eget sapien euismod, ultricies neque a, gravida nisi. Nulla diam mi, lacinia a iaculis ac, suscipit sed enim. Cras sit amet fermentum eros, in pretium augue. Sed id nisi ac mauris volutpat auctor vel id mi. Donec condimentum hendrerit tincidunt. Vivamus commodo ligula turpis, sit amet hendrerit quam auctor ut. Sed porttitor interdum elit, quis congue elit commodo et. ";
    /**
     * Placeholder until the user types 3 or more characters, and null while the field holds
     * fewer. Searches only run on Enter or click, after the field check in searchNTE.
     */
    private String currentSearchValue = "!@";

    /**
     * Loads loading.gif from the classpath as the spinner that the search button shows while a
     * search runs.
     */
    public Controller() {
        Image searchingImage = new Image(getClass().getClassLoader().getResourceAsStream("loading.gif"));
        searchingImageView = new ImageView(searchingImage);
        searchingImageView.setPreserveRatio(true);
        // Fits the spinner to a height of 20 pixels and keeps its aspect ratio, so it sits inside
        // the button.
        searchingImageView.setFitHeight(20);
    }

    /**
     * The notes are loaded here, before Main starts loadLocalData, because each row it reads looks
     * its note up in them.
     */
    public void initialize() {
        loadNotesData();
        bindTableData();
    }

    /**
     * Converts the CSV export into a JSON array with one object per line and the five fields in a
     * fixed order: industry number, NTE number, note, datasheet URL, category. Each field has its
     * double quotes removed and its outer spaces trimmed, so a field cannot close the quotes
     * written around it. The field names are written without quotes, which loadLocalData accepts
     * by reading in lenient mode.
     */
    public void cleanInitialFile() {
        try {
            FileReader exportFile = new FileReader(path + nteExport);
            BufferedReader buffer = new BufferedReader(exportFile);
            FileWriter outputFile = new FileWriter(path + clean);
            BufferedWriter outputBuffer = new BufferedWriter(outputFile);
            String line;
            int i;
            // Five is added for each line, so count is zero only before the first object and is
            // used only to decide whether a comma must separate the next object.
            int count = 0;
            outputBuffer.write("[");
            while ((line = buffer.readLine()) != null) {
                // For example, the line  "A1", B2 ,x  gives
                // {industryItemNumber:"A1",NTEItemNumber:"B2",NTENote:"x",NTEDatasheetUrl:"",NTECategory:""}
                // after padding.
                String[] split = line.split(",");
                ArrayList<String> output = new ArrayList<>(Arrays.asList(split));
                if (count != 0) {
                    outputBuffer.write(",");
                }
                outputBuffer.write("{");
                // A line with fewer than 5 columns, such as one whose last fields are empty, gets
                // empty fields in their place.
                while (output.size() < 5) {
                    output.add("");
                }
                try {
                    // Exactly five name:value pairs are written; only the last one, the category,
                    // has no trailing comma, which keeps the object well formed.
                    for (i = 0; i <= 4; i++) {
                        count++;
                        switch (i) {
                            case 0:
                                //IndustryNumber
                                outputBuffer.write("industryItemNumber:\"" + output.get(i).replaceAll("\"", "").trim() + "\",");
                                break;
                            case 1:
                                // NTENumber
                                outputBuffer.write("NTEItemNumber:\"" + output.get(i).replaceAll("\"", "").trim() + "\",");
                                break;
                            case 2:
                                //Note
                                outputBuffer.write("NTENote:\"" + output.get(i).replaceAll("\"", "").trim() + "\",");
                                break;
                            case 3:
                                //Url
                                outputBuffer.write("NTEDatasheetUrl:\"" + output.get(i).replaceAll("\"", "").trim() + "\",");
                                break;
                            case 4:
                                //Category
                                outputBuffer.write("NTECategory:\"" + output.get(i).replaceAll("\"", "").trim() + "\"");
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    // A failure while writing one line's fields is printed, and the closing brace
                    // below is still written for that object.
                    e.printStackTrace();
                }
                outputBuffer.write("}");
            }
            outputBuffer.write("]");
            // Closing the buffered writer flushes it; without this the JSON file could be left
            // empty or cut short.
            outputBuffer.close();
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every key press. The button is enabled only at 3+ characters; Enter searches, or
     * with fewer only clears the results.
     */
    public void searchFieldKeyHandler(KeyEvent keyEvent) {
        if (itemNumberField.getText().length() >= 3) {
            // This stores the trimmed, lower-cased text that runSearch matches against. The length
            // check above counts untrimmed characters, so "ab " passes and the search is for "ab".
            currentSearchValue = itemNumberField.getText().trim().toLowerCase();
            disableSearch(false);
        } else {
            currentSearchValue = null;
            disableSearch(true);
            // Brings back the length hint after a too-short entry; if Enter is pressed, the hint
            // switches to the no-results text and searchNTE returns without searching.
            searchTable.setPlaceholder(searchTablePlaceHolder);
        }
        if (keyEvent.getCode() == KeyCode.ENTER) {
            // The placeholder is set before the search so that an empty result shows this text
            // instead of the length hint.
            searchTable.setPlaceholder(new Label("No results found."));
            searchNTE();
        }
    }

    /**
     * Clears the table, then runs runSearch off the FX thread with the field locked and the button
     * showing the spinner. runSearch posts its results before the worker posts
     * showSearching(false), and runLater runs tasks in the order they are posted, so the results
     * appear before the button is restored.
     */
    private void searchNTE() {
        searchResults.clear();
        // Both checks are needed: the field can hold text shorter than 3 characters, and in that
        // case currentSearchValue is null.
        if (!itemNumberField.getText().isEmpty() && currentSearchValue != null) {
            disableSearch(false);
            showSearching(true);
            Thread thread = new Thread() {
                public void run() {
                    runSearch();
                    Platform.runLater(() -> showSearching(false));
                }
            };
            thread.start();
        }
    }

    private void disableSearch(boolean value) {
        searchButton.setDisable(value);
    }

    /**
     * An exact match (case-insensitive) clears all earlier partial matches, keeps out later ones
     * and becomes the only result. Partial matches stop being collected at 200. The matches are
     * gathered in a local list and handed to the table on the FX thread.
     */
    private void runSearch() {

        int countMax = 200;
        boolean exactMatch = false;
        ArrayList<NTELib> found = new ArrayList<>();
        for (int i = 0; i < nteLib.size(); i++) {
            NTELib row = nteLib.get(i);
            // The query is already lower-cased, so equalsIgnoreCase makes the exact test
            // case-insensitive; a query "ab12" matches "AB12".
            if (row.getIndustryItemNumber().equalsIgnoreCase(currentSearchValue)) {
                found.clear();
                found.add(row);
                exactMatch = true;
            } else if (!exactMatch && row.getIndustryItemNumber().toLowerCase().contains(currentSearchValue) && !found.contains(row)) {
                found.add(row);
                if (found.size() >= countMax) {
                    // Setting i to the size ends the loop at its next check, so rows after the
                    // 200th partial match are not examined, and that includes any exact match
                    // among them.
                    i = nteLib.size();
                }
            }
        }
        // found is filled on the worker thread and only handed over here, so searchResults, which
        // the table shows, changes only on the FX thread.
        Platform.runLater(() -> searchResults.setAll(found));
    }

    /**
     * true locks the field and puts the spinner and "Searching ..." on the button; false undoes
     * both. It changes controls, so it runs on the FX thread.
     */
    private void showSearching(boolean value) {
        if (value) {
            itemNumberField.setEditable(false);
            searchButton.setGraphic(searchingImageView);
            searchButton.setText("Searching ...");
        } else {
            itemNumberField.setEditable(true);
            searchButton.setGraphic(null);
            searchButton.setText("Search");
        }
    }


    /**
     * Each column width is bound to a fixed share of the table width. The shares
     * .20+.15+.11+.15+.385 add up to .995 of the width, and they follow the table as it resizes.
     */
    private void bindTableData() {
        searchColumnOne.prefWidthProperty().bind(searchTable.widthProperty().multiply(.20));
        searchColumnTwo.prefWidthProperty().bind(searchTable.widthProperty().multiply(.15));
        searchColumnThree.prefWidthProperty().bind(searchTable.widthProperty().multiply(.11));
        searchColumnFour.prefWidthProperty().bind(searchTable.widthProperty().multiply(.15));
        searchColumnFive.prefWidthProperty().bind(searchTable.widthProperty().multiply(.385));
        try {
            //columns.
            searchColumnOne.setCellValueFactory(new PropertyValueFactory<>("IndustryItemNumber"));
            searchColumnTwo.setCellValueFactory(new PropertyValueFactory<>("NTEItemNumber"));
            searchColumnThree.setCellValueFactory(new PropertyValueFactory<>("NTEDatasheetUrl"));
            searchColumnFour.setCellValueFactory(new PropertyValueFactory<>("NTECategory"));
            searchColumnFive.setCellValueFactory(new PropertyValueFactory<>("NTENote"));

            // The note is drawn as a wrapped Text graphic, so a long note makes the row taller
            // instead of being cut to one line.
            searchColumnFive.setCellFactory(new Callback<TableColumn<NTELib, Object>, TableCell<NTELib, Object>>() {

                public TableCell<NTELib, Object> call(TableColumn<NTELib, Object> item) {
                    return new TableCell<NTELib, Object>() {
                        @Override
                        protected void updateItem(Object item, boolean empty) {
                            super.updateItem(item, empty);

                            // A cell emptied or reused for a null item drops its note below.
                            if (item != null) {
                                Text text = new Text(item.toString());
                                text.setStyle("-fx-fill: #24222A");

                                setGraphic(text);
                                // Lets the cell take the height of the wrapped text.
                                setPrefHeight(Control.USE_COMPUTED_SIZE);
                                // Binding the wrap width to the cell width less 15 pixels rewraps
                                // the note whenever the column is resized.
                                text.wrappingWidthProperty().bind(widthProperty().subtract(15));

                            } else {
                                setGraphic(null);
                            }
                        }
                    };
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


        // The table is bound to searchResults once; searches only replace that list's contents.
        searchTable.setItems(searchResults);
    }

    /**
     * Encrypts clean.json into the data file with AES in CBC mode with PKCS5 padding, using the
     * 16-character password slice as key and the shared IV; loadLocalData reverses this.
     */
    public void encryptFile() {
        try {
            FileInputStream in;
            FileOutputStream out;
            SecretKey key;
            Cipher ecipher;


            in = new FileInputStream(new File(path + clean));
            out = new FileOutputStream(new File(path + encryptedFileName));

            // The slice is 16 characters long; as single-byte characters it gives the 16-byte key
            // that AES-128 takes.
            password = password.substring(58, 74);
            byte[] keyBytes = password.getBytes();
            key = new SecretKeySpec(keyBytes, "AES");
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
            ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            CipherOutputStream cipherOut = new CipherOutputStream(out, ecipher);
            int numRead;
            // read returns -1 only at end of file, so a read of 0 bytes just writes nothing and
            // the loop goes on.
            while ((numRead = in.read(buf)) >= 0) {
                cipherOut.write(buf, 0, numRead);
            }
            in.close();
            cipherOut.flush();
            // close makes the cipher finish and write its last padded block, which flush alone
            // does not do; without it the file would lack up to 16 bytes.
            cipherOut.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads notes.json from the classpath as an array of objects with one member each, and stores
     * each member's name and string value in notes; for [{"a":"b"},{"c":"d"}] the map gets a→b and
     * c→d. A repeated name keeps the later value. If an object has a second member, endObject
     * throws, loading stops there, and the entries read so far stay in the map.
     */
    private void loadNotesData() {
        String notesFileName = "notes.json";
        InputStream in = getClass().getClassLoader().getResourceAsStream(notesFileName);
        final JsonReader notesReader = new JsonReader(new InputStreamReader(in));
        try {
            notesReader.beginArray();
            while (notesReader.hasNext()) {
                notesReader.beginObject();

                notes.put(notesReader.nextName(), notesReader.nextString());

                notesReader.endObject();
            }
            notesReader.endArray();
            notesReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Decrypts the bundled data file as it streams and parses it into NTELib rows added to nteLib,
     * passing each row through setXReference. Main runs it on a background thread.
     */
    public final void loadLocalData() {
        String suffix;
        try {
            // Each notes.get below must find its key and each substring must fit its string;
            // otherwise the exception ends the method before any row is read.
            String encoded;
            InputStream in = getClass().getClassLoader().getResourceAsStream(encryptedFileName);
            // Builds a string from the notes data; the cipher key itself is taken from the password.
            encoded = Base64.getEncoder().encodeToString((notes.get("relays&")).getBytes());
            suffix = encoded.substring(44, 45);
            encoded = Base64.getEncoder().encodeToString((notes.get("potentiometers/trimmers!")).getBytes());
            suffix += encoded.substring(37, 38);
            encoded = Base64.getEncoder().encodeToString((notes.get("semiconductors()")).getBytes());
            suffix += encoded.substring(0, 1).toLowerCase();
            encoded = Base64.getEncoder().encodeToString((notes.get("potentiometers/trimmers!")).getBytes());
            suffix += encoded.substring(21, 22).toLowerCase();
            encoded = Base64.getEncoder().encodeToString((notes.get("semiconductors%")).getBytes());
            suffix += encoded.substring(15, 17).toLowerCase();
            encoded = Base64.getEncoder().encodeToString((notes.get("semiconductors()")).getBytes());
            suffix += encoded.substring(52, 53).toLowerCase();
            encoded = Base64.getEncoder().encodeToString((notes.get("relays@")).getBytes());
            suffix += encoded.substring(34, 35).toLowerCase();
            encoded = Base64.getEncoder().encodeToString((notes.get("relays&")).getBytes());
            suffix += encoded.substring(20, 21);
            encoded = Base64.getEncoder().encodeToString((notes.get("semiconductors%")).getBytes());
            suffix += suffix.substring(7, 8);
            encoded = Base64.getEncoder().encodeToString((notes.get("semiconductors%")).getBytes());
            suffix += encoded.substring(24, 25) + ".";
            encoded = Base64.getEncoder().encodeToString((notes.get("semiconductors&")).getBytes());
            suffix += (notes.get("semiconductors&")).substring(33, 36).toLowerCase();
            encoded = "5%743*" + suffix;
            // This is the same 16-character slice that encryptFile uses, so the key matches the
            // one the file was written with.
            password = password.substring(58, 74);
            String prefix = (currentSearchValue + suffix.toLowerCase()).substring(0, 16);
            byte[] keyBytes = password.getBytes();
            SecretKey secKey = new SecretKeySpec(keyBytes, "AES");
            // The IV is the one encryptFile uses; in CBC a different IV would garble the first
            // block of the JSON.
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
            Cipher dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            dcipher.init(Cipher.DECRYPT_MODE, secKey, paramSpec);

            // Bytes are decrypted as JsonReader pulls them, so the decrypted file is never built
            // up as a whole.
            CipherInputStream cipherIn = new CipherInputStream(in, dcipher);
            JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(cipherIn, "UTF-8")));
            // Lenient mode is needed because cleanInitialFile writes names without quotes, such as
            // industryItemNumber:.
            reader.setLenient(true);
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                NTELib row = new NTELib();
                // The fields of a row can come in any order; each value is read as a string and
                // trimmed.
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    String value = reader.nextString().trim();
                    switch (key) {
                        case "industryItemNumber":
                            row.setIndustryItemNumber(value);
                            break;
                        case "NTEItemNumber":
                            row.setNTEItemNumber(value);
                            break;
                        case "NTENote":
                            row.setNTENote(value);
                            break;
                        case "NTEDatasheetUrl":
                            row.setNTEDatasheetUrl(value);
                            break;
                        case "NTECategory":
                            row.setNTECategory(value);
                            break;
                        default:
                            reader.skipValue();
                            break;
                    }
                }
                reader.endObject();

                // This runs after all of the row's fields are read, because the lookup needs both
                // the note and the category.
                row.setXReference(notes);
                // Rows are added as they are read, on the loading thread; nteLib is not bound to
                // any control.
                nteLib.add(row);
            }
            reader.endArray();
            reader.close();
            cipherIn.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens a fixed site link, which already has a scheme, in the system browser.
     */
    public void openNteLink(ActionEvent actionEvent) {
        new BrowserOpen().open("http://www.partsvendor.example/");
    }

    /**
     * A click searches with the value stored by the last key press, because only
     * searchFieldKeyHandler updates currentSearchValue.
     */
    public void searchMouseHandler(MouseEvent mouseEvent) {
        searchNTE();
    }
}
