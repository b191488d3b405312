/*
 * Reads messages from a ResourceBundle basename. It either dumps a whole locale's messages into
 * Properties, or looks up and formats one key in the default locale.
 */
package com.brinorix.sca.scar.server.system.reader;

import com.brinorix.sca.scar.server.util.Opt;

import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;

public class BundleReader {
    public static final String DEFAULT_BASENAME = "i18n/messages";

    private final String basename;

    public BundleReader(String basename) {
        this.basename = basename;
        // Sets the JVM-wide default locale to English, which affects getLocalizedMessage and any
        // other code that uses Locale.getDefault.
        Locale.setDefault(Locale.ENGLISH);
    }

    public Properties getLocalizedMessages(Locale locale) {
        final Properties props = new Properties();
        // A null locale raises IllegalArgumentException; keySet also includes keys inherited from
        // parent bundles, so fallback messages are copied too.
        final ResourceBundle bundle = ResourceBundle.getBundle(
                basename, Optional.ofNullable(locale).orElseThrow(IllegalArgumentException::new));
        bundle.keySet().forEach(key -> props.setProperty(key, bundle.getString(key)));
        return props;
    }

    public String getLocalizedMessage(String key, Object... args) {
        final ResourceBundle bundle = ResourceBundle.getBundle(basename);
        // With a missing or unknown key, returns the key wrapped in double underscores, e.g.
        // "title" gives "__title__"; args are applied with String.format.
        return Opt.ofBlankString(key)
                .filter(bundle::containsKey)
                .map(bundle::getString)
                .map(s -> String.format(s, args))
                .orElseGet(() -> String.format("__%s__", key));
    }
}
