/*
 * Loads sample.fxml directly, skipping Main's expiry check, then loads local data and enables the
 * search tab so searches can be driven through the real controls. rows treats the item-number
 * field becoming editable again as a finished search, then flushes FX events before reading the
 * table. A listener on the table items records any change made off the FX application thread. The
 * link test needs an OPEN_LOG environment variable naming a file expected to receive one line per
 * opened URL.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/** Behind the expiry check: the main window driven as Main.start drives it once the check passes. */
@ExtendWith(ApplicationExtension.class)
class SearchTest {
    private Controller controller;
    /**
     * Only ever set, never cleared: the |= keeps it true once any change arrives off the FX
     * thread.
     */
    private boolean changedOffFxThread;

    @Start
    void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(Main.class.getResource("sample.fxml"));
        stage.setScene(new Scene(loader.load()));
        stage.show();
        controller = loader.getController();
        controller.loadLocalData();
        // The tab starts disabled, as MainTest shows, so it must be enabled before its controls
        // take clicks.
        controller.searchTab.setDisable(false);
        controller.searchTable.getItems().addListener((ListChangeListener<NTELib>) change ->
                changedOffFxThread |= !Platform.isFxApplicationThread());
    }

    private List<String> rows() throws Exception {
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> controller.itemNumberField.isEditable());
        // Queued FX updates are flushed so the read below sees the table's final items.
        WaitForAsyncUtils.waitForFxEvents();
        return controller.searchTable.getItems().stream()
                .map(NTELib::getIndustryItemNumber).collect(Collectors.toList());
    }

    private List<String> search(FxRobot robot, String text) throws Exception {
        // Cleared through interact on the FX thread, since the following write appends to any text
        // still in the field.
        robot.interact(controller.itemNumberField::clear);
        robot.clickOn("#itemNumberField").write(text).type(KeyCode.ENTER);
        return rows();
    }

    private String placeholder() {
        return ((Label) controller.searchTable.getPlaceholder()).getText();
    }

    @Test
    void partialNumberListsEachMatchAndExactNumberOnlyItsRow(FxRobot robot) throws Exception {
        // Lower-case input finds upper-case numbers. "bc54" lists four rows, but "bc547" lists
        // only BC547 and not BC547B or BC547C, so an exact number hides its longer matches.
        assertEquals(List.of("BC547", "BC547B", "BC547C", "BC548"), search(robot, "bc54"));
        assertEquals(List.of("BC547"), search(robot, "bc547"));
        assertFalse(changedOffFxThread);
    }

    @Test
    void searchButtonNeedsThreeCharacters(FxRobot robot) throws Exception {
        // Two characters, "rl", leave the button disabled and the initial placeholder in place;
        // adding "y-5v" makes "rly-5v" and enables it.
        robot.clickOn("#itemNumberField").write("rl");
        assertTrue(controller.searchButton.isDisable());
        assertEquals(controller.searchTablePlaceHolder.getText(), placeholder());
        robot.write("y-5v");
        robot.clickOn("#searchButton");
        assertEquals(List.of("RLY-5V-10A"), rows());
        assertEquals("Search", controller.searchButton.getText());
    }

    @Test
    void noteCodeWithAKeyShowsTheNoteAndNoMatchSaysSo(FxRobot robot) throws Exception {
        assertEquals(List.of("RLY-12V-10A"), search(robot, "rly-12v"));
        String note = "Contacts are rated for a lower current than the original; derate the load to suit.";
        // The note is checked both on the row's property and as visible text in the scene.
        assertEquals(note, controller.searchTable.getItems().get(0).NTENoteProperty().get());
        assertTrue(robot.lookup(note).tryQuery().isPresent());
        // A search with no match empties the table, switches the placeholder text and removes the
        // earlier note from the scene.
        assertEquals(List.of(), search(robot, "zzz"));
        assertEquals("No results found.", placeholder());
        assertTrue(robot.lookup(note).tryQuery().isEmpty());
    }

    @Test
    void linksOpenTheirUrlsInTheBrowser(FxRobot robot) throws Exception {
        // Path.of throws if OPEN_LOG is unset. Deleting the file means only this run's URLs are
        // compared.
        Path log = Path.of(System.getenv("OPEN_LOG"));
        Files.deleteIfExists(log);
        search(robot, "bc547c");
        robot.clickOn(robot.from(controller.searchTable).lookup(".hyperlink").queryAs(Hyperlink.class));
        search(robot, "rly-12v");
        robot.clickOn(robot.from(controller.searchTable).lookup(".hyperlink").queryAs(Hyperlink.class));
        robot.clickOn("#nteLink");
        robot.interact(() -> {
            try {
                // Built by hand so its link can be clicked without reaching the expiry path.
                // interact takes a Runnable, so a load failure is rethrown unchecked.
                Stage expired = new Stage();
                expired.setScene(new Scene(new FXMLLoader(Main.class.getResource("expired.fxml")).load()));
                expired.show();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        robot.clickOn("www.partsvendor.example");
        // URLs may reach the log after the clicks return, so wait for at least three lines before
        // comparing the whole file in order.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> Files.exists(log) && Files.readAllLines(log).size() >= 3);
        assertEquals(List.of("http://www.partsvendor.example/datasheets/PQ-123.pdf",
                "http://www.partsvendor.example/", "http://www.partsvendor.example"), Files.readAllLines(log));
    }
}
