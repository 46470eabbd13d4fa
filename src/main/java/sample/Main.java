/*
 * Starts the application. It loads the main window from sample.fxml, shows it, and puts a splash
 * window over it that closes after splashDuration milliseconds. Once a fixed expiry date has
 * passed, it shows an expiry dialog and returns without loading the data. Otherwise it runs
 * Controller.loadLocalData on a background thread and then, on the FX thread, enables the search
 * tab, renames it and sets the table's hint.
 */
package sample;

import java.time.LocalDate;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

public class Main extends Application {
    /**
     * The number of milliseconds the splash window stays open.
     */
    Integer splashDuration = 5000;
    LocalDate expiry;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("sample.fxml"));
        Parent root = loader.load();
        primaryStage.setTitle("Parts QUICKCross");
        primaryStage.getIcons().add(new Image(this.getClass().getClassLoader().getResourceAsStream("NTELogo.jpg")));

        Scene scene = new Scene(root);
        primaryStage.setScene(scene);
        primaryStage.show();
        splash(primaryStage);
        expiry = LocalDate.of(2017, 06, 01);
        // This compares against today's date on the local clock, after both windows are already
        // shown, so the splash and the main window appear even when expired.
        if (LocalDate.now().isAfter(expiry)) {
            // OK in the expiry dialog closes the main window, so the program ends there.
            FXMLLoader expiredLoader = new FXMLLoader(getClass().getResource("expired.fxml"));
            showWindowModal(primaryStage, expiredLoader);
            ExpiredController expiredController = expiredLoader.getController();
            // setStage can run after show because the dialog's OK can only be pressed later, in a
            // later event on the FX thread.
            expiredController.setStage(primaryStage);
            return;
        }
        Controller controller = loader.getController();
        // Loading runs off the FX thread so the window stays responsive; each change to a control
        // is posted back with Platform.runLater and runs in the order posted.
        Thread thread = new Thread() {
            public void run() {
                controller.loadLocalData();
                Platform.runLater(() -> controller.searchTab.setDisable(false));
                Platform.runLater(() -> controller.searchTab.setText("Search"));
                Platform.runLater(() -> controller.searchTable.setPlaceholder(controller.searchTablePlaceHolder));
            }
        };
        thread.start();
    }

    /**
     * Shows splash.fxml as a window-modal child of primaryStage. It must be called after
     * primaryStage is shown.
     * It closes itself after splashDuration milliseconds.
     */
    public void splash(Stage primaryStage) throws Exception {
        Stage splash = showWindowModal(primaryStage, new FXMLLoader(getClass().getResource("splash.fxml")));
        // The pause runs on the FX timeline, so its finish handler closes the splash on the FX
        // thread.
        PauseTransition pause = new PauseTransition(Duration.millis(splashDuration));
        pause.setOnFinished(event -> splash.close());
        pause.play();
    }

    /**
     * Loads the FXML into a new stage that blocks input to primaryStage while it is open.
     * initModality and initOwner must be set before show. Because load runs here, callers can read
     * loader.getController() afterwards, as start does for the expiry dialog.
     */
    private Stage showWindowModal(Stage primaryStage, FXMLLoader loader) throws Exception {
        Stage stage = new Stage();
        stage.setTitle("Parts QUICKCross");
        Parent root = loader.load();
        stage.setScene(new Scene(root));
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(primaryStage);
        stage.toFront();
        stage.show();
        return stage;
    }

}
