/*
 * okButton closes the stage passed to setStage, which Main sets to the main window; linkClicked
 * opens a scheme-less site address, and BrowserOpen adds the scheme when it falls back to the open
 * command.
 */
package sample;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.stage.Stage;

public class ExpiredController {

    protected Stage stage;

    public void setStage(Stage stage) {
        this.stage = stage;

    }

    public void okButton(ActionEvent actionEvent) {
        stage.close();
    }

    public void linkClicked(Event event) {
        new BrowserOpen().open("www.partsvendor.example");
    }
}
