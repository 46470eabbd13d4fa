package sample;

import javafx.application.Platform;

/**
 * Builds the library from the project root: resources/cleaned.csv to resources/clean.json, then
 * to the encrypted resources/ntelibrary.dat. Controller's constructor needs the JavaFX toolkit.
 */
public class BuildLibrary {
    public static void main(String[] args) {
        Platform.startup(() -> { });
        Controller controller = new Controller();
        // encryptFile reads the clean.json that cleanInitialFile writes, so this order is
        // required.
        controller.cleanInitialFile();
        controller.encryptFile();
        Platform.exit();
    }
}
