/*
 * Helpers for reading .NET project files from disk. readXmlFileWithIgnoreCase resolves a path
 * whose letter case may differ from the file on disk. It then parses the file into a DOM document
 * with external entities and external DTD loading turned off, and returns empty on any failure.
 * readSlnFile reads a solution file under a source folder into one string.
 */
package com.brinorix.sca.scar.server.analyzer.tools.processors.nugetprocessor.util;

import com.brinorix.sca.util.log.SCALoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FileUtils {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(FileUtils.class);

    public static Optional<Document> readXmlFileWithIgnoreCase(String xmlUrl) {
        boolean fileIsValid = false;
        File inputFile = new File(xmlUrl);
        // Étant donné que le nom du fichier peut avoir des CASE_SENSITIVE dans le projet
        // on va prendre les fichiers dans dir et extraire le fichier ayant le nom ignoring CASE_SENSTIVE
        if (!inputFile.exists()) {
            // Fallback: scan the parent directory for a name equal when case is ignored, and take
            // the first match in listing order. listFiles gives null when the directory cannot be
            // read, which leaves the file invalid.
            Path dir = Paths.get(inputFile.getParent());
            File[] files = dir.toFile().listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().equalsIgnoreCase(inputFile.getName())) {
                        inputFile = file;
                        fileIsValid = true;
                        break;
                    }
                }
            }
        } else {
            fileIsValid = true;
        }

        Document document = null;
        if (fileIsValid) {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            try {
                // Keep external entities and DTDs out of the parsed project files
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbFactory.setExpandEntityReferences(false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                document = dBuilder.parse(inputFile);
                // normalize merges adjacent text nodes, so each run of text reads as a single
                // node.
                document.getDocumentElement().normalize();

            } catch (ParserConfigurationException | SAXException | IOException e) {
                // Configuration, parse and I/O errors all end here, leaving the document null so
                // the caller gets an empty Optional.
                LOGGER.info("File not found !");
            }
        }
        if (document != null) {
            return Optional.of(document);
        }
        return Optional.empty();
    }

    public static String readSlnFile(String slnFilePath, String sourcePath) {
        StringBuilder sb = new StringBuilder();
        try {

            // The parts are joined with a backslash, which separatorsToSystem turns into the host
            // separator; for example, src and app.sln give src/app.sln on Unix-like systems.
            String path = FilenameUtils.separatorsToSystem(
                    sourcePath + "\\" +
                            slnFilePath
            );
            FileReader fr = new FileReader(path);
            BufferedReader br = new BufferedReader(fr);

            String line;
            // A newline is appended after each line, so CRLF endings come back as LF and a
            // non-empty result ends with a newline.
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            fr.close();

        } catch (IOException e) {
            // On a read failure the text gathered so far is returned, which is empty when the file
            // could not be opened.
            LOGGER.info("File not found !");
        }
        return sb.toString();
    }

}
