/*
 * Starts the real Main on the stage TestFX supplies, with a shorter splash, and checks what
 * follows. The stage is titled and has an icon, and a splash window owned by it shows first. Once
 * the splash closes, the expiry dialog is up and the first tab is disabled. Pressing OK must close
 * the main stage.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/** The real start: today is past the expiry date, so it always ends in the expiry dialog. */
@ExtendWith(ApplicationExtension.class)
class MainTest {
    private Stage stage;

    @Start
    void start(Stage stage) throws Exception {
        this.stage = stage;
        Main main = new Main();
        // Set before start so the splash uses it; 2000 ms sits well inside the ten-second wait for
        // the splash to close.
        main.splashDuration = 2000;
        main.start(stage);
    }

    @Test
    void startShowsSplashAndExpiryDialogWhoseOkEndsTheProgram(FxRobot robot) throws Exception {
        assertEquals("Parts QUICKCross", stage.getTitle());
        assertFalse(stage.getIcons().isEmpty());
        // The splash is taken to be the first window whose scene root is a bare Label.
        Window splash = robot.listWindows().stream()
                .filter(window -> window.getScene().getRoot() instanceof Label).findFirst().orElseThrow();
        assertEquals(stage, ((Stage) splash).getOwner());
        assertTrue(splash.isShowing());
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !splash.isShowing());

        // OK is found by its button text; its window showing means the expiry dialog is open.
        assertTrue(robot.lookup("OK").query().getScene().getWindow().isShowing());
        assertTrue(robot.from(stage.getScene().getRoot()).lookup(".tab-pane").queryAs(TabPane.class)
                .getTabs().get(0).isDisable());
        robot.clickOn("OK");
        assertFalse(stage.isShowing());
    }
}
