package sample;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * Opens a URL in the system browser and falls back to the "open" shell command when Desktop is
 * unavailable or browsing fails.
 */
public class BrowserOpen {
    public void open(String url) {
        try {
            URI u = new URI(url);
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(u);
            } else {
                // Runs only when Desktop is unsupported; the command is a single concatenated
                // string.
                Runtime.getRuntime().exec("open " + u.toString());
            }
        } catch (Exception e) {
            try {
                // Only a URL without a scheme, such as "www.partsvendor.example", needs "http://".
                Runtime.getRuntime().exec("open " + (url.contains("://") ? url : "http://" + url));
            } catch (IOException e1) {
                e1.printStackTrace();

            }
        }
    }
}
