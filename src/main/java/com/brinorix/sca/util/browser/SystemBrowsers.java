package com.brinorix.sca.util.browser;

import com.brinorix.sca.util.log.SCALoggerFactory;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * Opens a URL in the default browser of the host. Never throws: failures (e.g. on a host without a
 * display) are only logged.
 */
public final class SystemBrowsers {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(SystemBrowsers.class);

    private SystemBrowsers() {
        throw new AssertionError();
    }

    public static void open(String url) {
        try {
            // Headless hosts skip Desktop entirely; the support checks keep browse from being
            // called where it is unsupported.
            if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Throwable t) {
            // e.g. AWTError when no display can be reached: try the system command instead
            LOGGER.debug("Desktop browse unavailable, falling back to a system command", t);
        }
        try {
            // Output is discarded so the child never blocks on a full pipe; the process is not
            // waited for.
            new ProcessBuilder(command(url)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (Throwable t) {
            // Only the message is logged, and the method returns normally.
            LOGGER.warn(String.format("Unable to open browser on %s: %s", url, t.getMessage()));
        }
    }

    private static String[] command(String url) {
        // A missing os.name, like any name not matched below, falls back to xdg-open.
        final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
        }
        if (os.contains("mac")) {
            return new String[] { "open", url };
        }
        return new String[] { "xdg-open", url };
    }
}
