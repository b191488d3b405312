/*
 * Imports files and frameworks from a zip of CSV exports instead of reading source files. scan
 * replaces the Bom's root node with an empty one and reads the zip named by the configuration's
 * source path. Each entry's name picks a CsvType. File rows create FileNodes and FileElements with
 * a SHA-256 in the "Not Scanned" component. Framework rows become Snippets whose file path is
 * remembered. Only after all entries are read are the snippets linked to the file nodes collected
 * under the same path and added to that component. The Bom's file count is then taken from the
 * component.
 */
package com.brinorix.sca.scar.server.analyzer.scanner;

import com.brinorix.sca.scar.server.analyzer.BomCreatorEvents;
import com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration;
import com.brinorix.sca.scar.server.analyzer.structure.Bom;
import com.brinorix.sca.scar.server.analyzer.structure.BomSource;
import com.brinorix.sca.scar.server.analyzer.structure.Component;
import com.brinorix.sca.scar.server.analyzer.structure.DefaultCategory;
import com.brinorix.sca.scar.server.analyzer.structure.FileElement;
import com.brinorix.sca.scar.server.analyzer.structure.FileNode;
import com.brinorix.sca.scar.server.analyzer.structure.Snippet;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.scar.server.util.event.Event;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;

public class HlCsvScanner extends Scanner {
    private static final Logger LOGGER = SCALoggerFactory.getLogger(HlCsvScanner.class);

    private final Bom bom;

    /**
     * Set from the zip entry names before any CSV is parsed, because cleanFilePath strips paths
     * with it. It stays "" when no name matches the pattern.
     */
    private String hlRootFolder;

    /**
     * Maps each framework snippet to the file path it was found in, held until every entry has
     * been read.
     */
    private final Map<Snippet, String> frameworks;

    /**
     * Maps each node path created from file rows to its node, so frameworks can be linked to files
     * listed in any entry.
     */
    private final Map<String, FileNode> filenodes;


    public HlCsvScanner(final Bom bom, final BomWizardConfiguration configuration) {
        super(null, configuration);
        this.bom = bom;
        this.hlRootFolder = "";
        this.frameworks = new HashMap<>();
        this.filenodes = new HashMap<>();
    }

    @Override
    public void scan() {
        configuration.notify(BomCreatorEvents.scan(this));
        info("Start HL-CSV scanner");
        // Any root node already on the Bom is replaced, so nodes come only from this zip.
        bom.setRootNode(new FileNode("", FileNode.FileNodeType.FOLDER, null));
        parseZipFile(configuration.getSourcePath());

        // The file count is the number of file elements in "Not Scanned", so it includes files
        // that other code added to that component before this scan.
        bom.setNumberOfFiles(
                bom
                        .getCategory(DefaultCategory.UNDEFINED)
                        .getComponent("Not Scanned", BomSource.LOCAL)
                        .getFiles()
                        .size()
        );
        final int nbFrameworks = bom
                .getCategory(DefaultCategory.UNDEFINED)
                .getComponent("Not Scanned", BomSource.LOCAL)
                .getSnippets()
                .size();
        info("Found %d files and %d frameworks", bom.getNumberOfFiles(), nbFrameworks);

        info("End HL-CSV scanner");
        configuration.notify(Event.finish(getClass()));
    }

    private void parseZipFile(final String filename) {
        info("Scanning zip file %s", filename);
        try (final ZipFile zip = new ZipFile(filename)) {
            // Every entry name is read once before parsing, so the root folder is known before any
            // path is cleaned.
            hlRootFolder = detectHlRootFolder(
                    zip.stream()
                            .map(ZipEntry::getName)
                            .collect(Collectors.toList())
            );

            // Entries are parsed one at a time because they share the filenodes and frameworks
            // maps.
            zip.stream().sequential().forEach(entry -> {
                info("parsing zip entry %s", entry.getName());
                // A null type means the entry is skipped, though it still counts toward progress.
                Opt.ofNullable(getCsvType(entry.getName())).ifPresent(type -> {
                    try {
                        parseCsvStream(zip.getInputStream(entry), type);
                    } catch (final IOException ignored) {
                    }
                });
                // The share is 100 divided by the entry count, directory entries included. For
                // example, 8 entries send 12.5 each.
                configuration.notify(BomCreatorEvents.read(this, 100.d / zip.size()));
            });
        } catch (final Exception e) {
            throw new IllegalStateException("Unable to parse zip file " + filename, e);
        }
        info("Link frameworks to file nodes and save.");
        final Component notScanned = bom.getCategory(DefaultCategory.UNDEFINED).getComponent("Not Scanned", BomSource.LOCAL);
        // Linking waits until all entries are read because a framework may name a file from an
        // entry read later. A snippet is added whether or not its path matched a node.
        frameworks.forEach((framework, path) -> {
            if (filenodes.containsKey(path)) {
                framework.setFromFile(filenodes.get(path));
            }
            notScanned.addSnippet(framework);
        });
    }

    private void parseCsvStream(final InputStream stream, final CsvType type) throws IOException {
        final Component notScannedComponent = bom.getCategory(DefaultCategory.UNDEFINED).getComponent("Not Scanned", BomSource.LOCAL);
        final BufferedReader csvReader = new BufferedReader(new InputStreamReader(stream));
        // Marks whether the header line has been passed; rows before it are ignored.
        final AtomicBoolean started = new AtomicBoolean(false);
        csvReader
                .lines()
                .sequential()
                .filter(l -> !l.isEmpty() && !l.startsWith("#"))
                .forEach(l -> {
                    if (started.get()) {
                        // Every data row must have at least hashPosition + 1 fields, or indexing
                        // throws and aborts the whole zip.
                        final String[] csvElements = l.split(";");
                        // All types parsed here use column 0 for the path. For STANDARD entries,
                        // cleanFilePath returns null when the path contains "::" but does not end
                        // with "::root".
                        Opt.of(csvElements[type.namePosition])
                                .map(p -> cleanFilePath(p, type))
                                .ifPresent(p -> {
                                    if (type.equals(CsvType.FRAMEWORK)) {
                                        // Framework rows are split again inside parseHlFramework,
                                        // from the raw line.
                                        parseHlFramework(l);
                                    } else {
                                        // The node is created under the root for the cleaned path,
                                        // and its own path is then used as the key for framework
                                        // linking.
                                        final FileNode fileNode = bom.getRootNode().findOrCreate(p);
                                        final FileElement fe = new FileElement();
                                        fe.setFileNode(fileNode);
                                        fe.setSha256(csvElements[type.hashPosition]);
                                        notScannedComponent.addFile(fe);
                                        filenodes.put(fileNode.getPath(), fileNode);
                                    }
                                });
                    } else {
                        // data rows begin after the header line
                        if (l.startsWith(type.startPattern)) {
                            started.set(true);
                        }
                    }
                });
        csvReader.close();
    }

    /**
     * Only lines that split into exactly 17 fields with field 11 empty are used. String.split
     * drops trailing empty fields, so a row whose last columns are empty ends up shorter and is
     * skipped. The language in field 1 picks the project form. For example, "lodash" with "js"
     * gives project "lodash.npm", and with "java" and module "core" in field 6 the name and
     * project become "lodash:core".
     */
    private void parseHlFramework(final String line) {
        final String[] elts = line.split(";");
        if(elts.length == 17 && elts[11].isEmpty()) {
            final Snippet framework = Snippet.builder().name(elts[0]).build();
            switch (elts[1].toLowerCase()) {
                case "java":
                    framework.setName(elts[0]+":"+elts[6]);
                    framework.setScaProject(elts[0]+":"+elts[6]);
                    break;
                case "typescript":
                case "js":
                    framework.setScaProject(elts[0]+".npm");
                    break;
                case "php":
                    framework.setScaProject(elts[0]+".pkg");
                    break;
                case "python":
                    framework.setScaProject(elts[0]+".py");
                    break;
                case "ruby":
                    framework.setScaProject(elts[0]+".rb");
                    break;
                case "cs":
                    framework.setScaProject(elts[0]+".NET");
                    break;
                default:
                    framework.setScaProject(elts[0]);
            }

            // Field 7 is used as the version when it is present. Otherwise the field 3 value has
            // any "~" or "^" removed, so "^4.17.21" becomes "4.17.21".
            if (!elts[7].isEmpty()) {
                framework.setScaVersion(elts[7]);
            } else if (!elts[3].isEmpty()) {
                framework.setScaVersion(elts[3].replaceAll("[~^]",""));
            }
            // The path in field 16 is stripped up to the root folder and prefixed with "/" so it
            // can be looked up in filenodes during linking.
            frameworks.put(framework, "/" + cleanFilePath(elts[16], CsvType.SNIPPET));
        }
    }

    private String detectHlRootFolder(final List<String> filenames) {
        // Example: "app.src_20230101_1200_5.csv" gives group "app.src", and the part before the
        // last dot, "app", is kept. A group without a dot is kept whole.
        final Pattern detector = Pattern.compile("(.+)_[0-9]{8}_[0-9]{4}_[0-9]+\\.csv");
        // The first matching name wins. lookingAt anchors at the start of the name, so a folder
        // prefix in an entry name becomes part of group 1.
        for (String f : filenames) {
            final Matcher m = detector.matcher(f);
            if (m.lookingAt()) {
                final int dot = m.group(1).lastIndexOf(".");
                return dot < 0 ? m.group(1) : m.group(1).substring(0, dot);
            }
        }
        return "";
    }

    private CsvType getCsvType(final String entry) {
        // Prefix checks run before suffix checks. Any entry that is not recognized becomes
        // STANDARD, and if it never contains the STANDARD header line it yields no rows.
        return entry.startsWith("BinaryLibraries") ? CsvType.BINARY :
                entry.startsWith("framework.validated") ? CsvType.FRAMEWORK :
                        entry.endsWith(".CloudReady.csv") ? null :
                                entry.endsWith(".ThirdParties.csv") ? CsvType.THIRDPARTY :
                                        CsvType.STANDARD;
    }

    private void info(final String format, final Object... objects) {
        log(LOGGER, HlCsvScanner.class, bom, format, objects);
    }

    /**
     * For STANDARD, "src/a.c::root" loses its six-character "::root" suffix and becomes "src/a.c".
     * For BINARY and SNIPPET, everything up to the first occurrence of the root folder plus one
     * more character is removed: with root "app", "C:/work/app/lib/x.jar" becomes "lib/x.jar".
     * Other types and paths that do not match are returned unchanged.
     */
    private String cleanFilePath(final String path, final CsvType type) {
        switch (type) {
            case STANDARD:
                if (path.contains("::")) {
                    if (path.endsWith("::root")) {
                        return path.substring(0, path.length() - 6);
                    } else {
                        return null;
                    }
                }
                break;
            case BINARY:
            case SNIPPET:
                if (!hlRootFolder.isEmpty() && path.contains(hlRootFolder)) {
                    return path.substring(path.indexOf(hlRootFolder) + hlRootFolder.length() + 1);
                }
                break;
        }
        return path;
    }

    /**
     * Each type gives the column holding the file path, the column holding the SHA-256 (-1 where
     * none is read), and the prefix of the header line that starts the data rows. SNIPPET is never
     * returned by getCsvType; it only selects the path cleaning for framework paths.
     */
    private enum CsvType {
        STANDARD(0, 3, "Dat_FileName;Dat_Language;Dat_CRC;Dat_SHA256"),
        THIRDPARTY(0, 2, "File;abort cause;SHA"),
        BINARY(0, 1, "file;SHA256"),
        FRAMEWORK(0, -1, "name;techno;deplvl;raw;min;max;module;"),
        SNIPPET(-1, -1, "");

        public final int namePosition;
        public final int hashPosition;
        public final String startPattern;

        CsvType(final int namePosition, final int hashPosition, final String startPattern) {
            this.namePosition = namePosition;
            this.hashPosition = hashPosition;
            this.startPattern = startPattern;
        }
    }
}
