package sample;

import java.time.LocalDate;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Loads sample.fxml, shows the window, then loads the library data off the FX thread.
 */
public class Main extends Application {
    Integer splashDuration = 5000;
    LocalDate expiry;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("sample.fxml"));
        // Controller.initialize runs inside load, so the notes are loaded before loadLocalData is
        // called.
        Parent root = loader.load();
        primaryStage.setTitle("Parts QUICKCross");
        // NTELogo.jpg must be on the classpath; a null stream throws and the window does not
        // start.
        primaryStage.getIcons().add(new Image(this.getClass().getClassLoader().getResourceAsStream("NTELogo.jpg")));

        Scene scene = new Scene(root);
        primaryStage.setScene(scene);
        primaryStage.show();
        expiry = LocalDate.of(2017, 06, 01);
        LocalDate.now();
        Controller controller = loader.getController();
        // Decryption and parsing are slow, so they run here. The search tab is enabled only after
        // loading finishes.
        Thread thread = new Thread() {
            public void run() {
                controller.loadLocalData();
                // Each UI change is posted separately through runLater because FX controls may
                // only be changed on the FX thread.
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
     */
    public void splash(Stage primaryStage) throws Exception {
        Stage splash = new Stage();
        splash.setTitle("Parts QUICKCross");
        FXMLLoader loader = new FXMLLoader(getClass().getResource("splash.fxml"));

        Parent splashRoot = loader.load();
        Scene splashScene = new Scene(splashRoot);
        splash.setScene(splashScene);
        splash.initModality(Modality.WINDOW_MODAL);
        splash.initOwner(primaryStage);
        splash.toFront();
        splash.show();
    }

}
