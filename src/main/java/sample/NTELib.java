/*
 * Holds one cross-reference row as JavaFX string properties that the table columns find by method
 * name. Each setter creates a new property object instead of setting a value, so a property
 * returned earlier does not see later sets. setNTENote and setNTECategory ignore null, and
 * setNTEDatasheetUrl ignores an empty string, leaving that field null. setXReference replaces the
 * note with a text from the notes map when the map holds a key for the row's category and note.
 */
package sample;

import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class NTELib {
    private SimpleStringProperty NTEItemNumber;
    private SimpleStringProperty IndustryItemNumber;
    private SimpleStringProperty NTENote;
    private SimpleStringProperty NTECategory;
    private SimpleStringProperty NTEDatasheetUrl;

    public String getIndustryItemNumber() {
        return IndustryItemNumber.get();
    }

    public void setIndustryItemNumber(String industryItemNumber) {
        this.IndustryItemNumber = new SimpleStringProperty(industryItemNumber);
    }

    public SimpleStringProperty industryItemNumberProperty() {
        return IndustryItemNumber;
    }

    /**
     * This second spelling returns the same property; Controller's column asks for
     * "IndustryItemNumber", which matches this capitalised name.
     */
    public SimpleStringProperty IndustryItemNumberProperty() {
        return IndustryItemNumber;
    }

    public void setNTENote(String NTENote) {
        if(NTENote != null) {
            this.NTENote = new SimpleStringProperty(NTENote);
        }
    }

    public SimpleStringProperty NTENoteProperty() {
        return NTENote;
    }

    public void setNTECategory(String NTECategory) {
        if(NTECategory != null) {
            this.NTECategory = new SimpleStringProperty(NTECategory);
        }
    }

    public SimpleStringProperty NTECategoryProperty() {
        return NTECategory;
    }

    public void setNTEItemNumber(String ItemNumber) {
        this.NTEItemNumber = new SimpleStringProperty(ItemNumber);
    }

    public SimpleStringProperty NTEItemNumberProperty() {
        return NTEItemNumber;
    }

    /**
     * Each call builds a new Hyperlink with the pdf icon, already marked visited. The URL is
     * copied into a local first, so the link keeps the address it had when it was built; with no
     * URL the link does nothing when clicked.
     */
    public Hyperlink getNTEDatasheetUrl() {
        Image image = new Image(this.getClass().getClassLoader().getResourceAsStream("pdf.gif"));
        Hyperlink link = new Hyperlink();
        final Tooltip toolTip = new Tooltip("This will open in your browser, you will require an internet connection to view this.");
        link.setTooltip(toolTip);
        link.setGraphic(new ImageView(image));
        link.setVisited(true);
        if (NTEDatasheetUrl != null) {
            String url = NTEDatasheetUrl.get();
            link.setOnAction((event) -> new BrowserOpen().open(url));
        }
        return link;
    }

    public void setNTEDatasheetUrl(String Url) {
        if (! Url.equalsIgnoreCase("")){
            this.NTEDatasheetUrl = new SimpleStringProperty(Url);
        }
    }

    /**
     * The key is the lower-cased category with a leading "nte " removed, followed by the note
     * exactly as stored; for category "NTE Diodes" and note "2" the key is "diodes2". The note
     * changes through set on the existing property, so anything already bound to it sees the new
     * text.
     */
    public void setXReference(Map<String,String> notes) {
        if(NTENote != null && NTECategory != null) {
            String category = NTECategory.get().toLowerCase();
            if(category.startsWith("nte ")){
                category = category.substring(4);
            }
            String key = category+NTENote.get();
            if (notes.containsKey(key)) {

                NTENote.set(notes.get(key));
            }
        }
    }
}
