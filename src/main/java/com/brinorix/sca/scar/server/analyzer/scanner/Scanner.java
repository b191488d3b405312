package com.brinorix.sca.scar.server.analyzer.scanner;

import com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration;
import com.brinorix.sca.scar.server.analyzer.scanner.options.ScanOptions;
import com.brinorix.sca.scar.server.analyzer.structure.Bom;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.scar.server.util.Opt;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Class extended by other scanner. Provide common global fields and
 * methods between the scanner.
 */
public abstract class Scanner {

    protected final ScanOptions scanOptions;
    protected final BomWizardConfiguration configuration;

    /**
     * Constructor of the Scanner class
     *
     * @param scanOptions   The scanner options
     * @param configuration The configuration of the Bom Creator
     */
    public Scanner(ScanOptions scanOptions, BomWizardConfiguration configuration) {
        this.scanOptions = scanOptions;
        // Configuration is required; scan options may be null.
        this.configuration = Guards.notNull(configuration);
    }

    public abstract void scan();

    /**
     * Method to get the sub path of a component (deepest part of normalized path)
     *
     * @param paths The collection where the common sub path is searched
     * @return The deepest common sub path in the collection
     */
    protected String findMinimalPath(Set<String> paths) {
        // Common prefix is cut back to its last "/", so "lib/a.js" and "lib/ab.js" give "lib/";
        // with no "/" the result is "".
        String min = StringUtils.getCommonPrefix(paths.toArray(new String[0]));
        return min.substring(0, min.lastIndexOf("/") + 1);
    }

    /**
     * Method to format log messages that are prepared to the bom context.
     *
     * @param logger  The logger that is used to write the final message
     * @param clazz   The clazz of the scanner that is running
     * @param bom     The current BOM used
     * @param format  A format string as described in Format string syntax used for the
     *                message (optional).
     * @param objects Arguments referenced by the format specifiers in the format string. If
     *                there are more arguments than format specifiers, the extra arguments
     *                are ignored.
     */
    protected void log(Logger logger, Class<? extends Scanner> clazz, Bom bom, String format, Object... objects) {
        // Prefix arguments are the scanner's simple class name and "product:project:version", with
        // "unknown" for a null BOM.
        String stdFormat = "[%s][BOM %s] ";
        Optional<Bom> obom = Opt.ofNullable(bom);
        String unknown = "unknown";
        logger.info(
                String.format(
                        Opt.ofNullable(format).map(stdFormat::concat).orElse(stdFormat),
                        Stream.concat(
                                Stream.of(
                                        clazz.getSimpleName(),
                                        String.join(
                                                ":",
                                                obom.map(Bom::getProduct).orElse(unknown),
                                                obom.map(Bom::getProject).orElse(unknown),
                                                obom.map(Bom::getVersion).orElse(unknown)
                                        )
                                ),
                                Opt.ofNullable(objects).stream().flatMap(Stream::of)
                        ).toArray(Object[]::new)
                )
        );
    }

    public ScanOptions getScanOptions() {
        return this.scanOptions;
    }
}
