package com.brinorix.sca.scar.server.bom.service.export.utils;

import com.brinorix.sca.scar.server.system.reader.BundleReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Labels and files of the document exports. Labels come from the application message bundle; the
 * DOCX base document and the footer icon are classpath resources.
 */
public class FilesUtils {

    public static final String DOCX_BASE_FILE = "export/bom_export_base.docx";
    public static final String CAST_ICON_FILE = "export/cast_icon.png";

    private final BundleReader bundleReader = new BundleReader(BundleReader.DEFAULT_BASENAME);

    /**
     * Resource path to its extracted temporary file. It is only read and written inside the
     * synchronized extract.
     */
    private final Map<String, File> extractedFiles = new HashMap<>();

    /**
     * The label of the key; a missing key gives "__key__".
     */
    public String t(String key) {
        return bundleReader.getLocalizedMessage(key);
    }

    /**
     * The caller owns and must close the returned stream.
     */
    public FileInputStream loadDocxBaseFile() throws IOException {
        return new FileInputStream(extract(DOCX_BASE_FILE));
    }

    public FileInputStream loadCastIcon() throws IOException {
        return new FileInputStream(extract(CAST_ICON_FILE));
    }

    /**
     * Resources may be packed in the application jar, so each one is copied once to a temporary
     * file, copied again if that file has been removed.
     */
    private synchronized File extract(String resource) throws IOException {
        File file = extractedFiles.get(resource);
        // A file removed since extraction is extracted again rather than returned.
        if (file != null && file.isFile()) {
            return file;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new FileNotFoundException("classpath resource not found: " + resource);
            }
            // The suffix keeps the resource's file name, so the extension such as .docx or .png
            // stays.
            Path tmp = Files.createTempFile("scar-export-", "-" + new File(resource).getName());
            // Temporary files are removed only when the JVM exits.
            tmp.toFile().deleteOnExit();
            // createTempFile has already made the empty file, so the copy must replace it.
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            file = tmp.toFile();
            extractedFiles.put(resource, file);
            return file;
        }
    }
}
