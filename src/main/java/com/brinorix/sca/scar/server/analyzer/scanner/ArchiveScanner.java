/*
 * Unpacks the archive named by a BOM's source path into a new temporary folder, then points the
 * BOM's local source path at that folder so later steps read extracted files. The archive format
 * is picked from the file extension: zip and jar use the JDK zip reader, while tar, optionally
 * gzip or xz compressed, uses Commons Compress. Every entry name passes through zipSlipProtect
 * before anything is written. A scan event is sent at the start and a finish event on success; any
 * IOException, including an unknown extension, becomes a BomScanException.
 */
package com.brinorix.sca.scar.server.analyzer.scanner;

import com.brinorix.sca.scar.server.analyzer.BomCreatorEvents;
import com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration;
import com.brinorix.sca.scar.server.analyzer.exception.BomScanException;
import com.brinorix.sca.scar.server.analyzer.structure.Bom;
import com.brinorix.sca.scar.server.util.event.Event;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.slf4j.Logger;

public class ArchiveScanner extends Scanner {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(ArchiveScanner.class);
    /**
     * BOM being scanned: its source path is read, and its local source path is overwritten with
     * the extraction folder.
     */
    private final Bom scanning;

    public ArchiveScanner(Bom scanning, BomWizardConfiguration configuration) {
        super(null, configuration);
        this.scanning = scanning;
    }

    @Override
    public void scan() {
        configuration.notify(BomCreatorEvents.scan(this));
        this.info("Start Archive scanner");
        try {
            // A fresh temporary directory is created on every scan, so repeated scans never share
            // an extraction folder.
            Path archiveFolder = Files.createTempDirectory("ark");
            String sourcePath = this.getScanning().getSourcePath();
            Path source = Paths.get(sourcePath);
            // Extension checks are case-insensitive, so "LIB.JAR" is unzipped like "lib.jar"; a
            // name like "a.tar.gz" matches only the gzip branch because endsWith needs the full
            // suffix.
            if (sourcePath.toLowerCase().endsWith(".zip") || sourcePath.toLowerCase().endsWith(".jar")) {
                unzipArchive(source, archiveFolder);
            } else if (sourcePath.toLowerCase().endsWith(".tar.gz") || sourcePath.toLowerCase().endsWith(".tgz")) {
                untarArchive(source, archiveFolder, SubCompress.GZ);
            } else if (sourcePath.toLowerCase().endsWith(".tar.xz") || sourcePath.toLowerCase().endsWith(".txz")) {
                untarArchive(source, archiveFolder, SubCompress.XZ);
            } else if (sourcePath.toLowerCase().endsWith(".tar")) {
                untarArchive(source, archiveFolder, SubCompress.NONE);
            } else {
                // Raised inside the try so it is wrapped below like any extraction failure.
                throw new IOException("Unknown archive format");
            }
            // Reached only after extraction succeeded, so the BOM never points at a folder from a
            // failed unpack.
            this.getScanning().setLocalSourcePath(archiveFolder.toFile().getAbsolutePath());
            this.info("End Archive scanner");
            configuration.notify(Event.finish(this.getClass()));
        } catch (IOException e) {
            // Covers unreadable files, unknown formats and entries rejected by zipSlipProtect, all
            // under the code "archive_scanner_error".
            throw new BomScanException("archive_scanner_error", "Unexpected error whilst unpacking archive", e);
        }
    }

    private Bom getScanning() {
        return scanning;
    }

    private void info(String format, Object... objects) {
        log(LOGGER, ArchiveScanner.class, this.getScanning(), format, objects);
    }

    private static void unzipArchive(Path source, Path target) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(source.toFile()))) {
            // list Files
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                boolean isDirectory = zipEntry.isDirectory();
                // An entry is also treated as a directory when its name ends with the platform
                // separator, even if the zip flags it as a file.
                if (!isDirectory && zipEntry.getName().endsWith(File.separator)) {
                    isDirectory = true;
                }
                Path newPath = zipSlipProtect(zipEntry.getName(), target);
                if (isDirectory) {
                    Files.createDirectories(newPath);
                } else {
                    // some zip stored files and Folders separately
                    // e.g data/
                    //     data/folder/
                    //     data/folder/file.txt
                    if (newPath.getParent() != null && Files.notExists(newPath.getParent())) {
                        Files.createDirectories(newPath.getParent());
                    }
                    // Files.copy reads only the current entry's bytes from the zip stream;
                    // REPLACE_EXISTING makes a later entry with the same name overwrite the
                    // earlier one.
                    Files.copy(zis, newPath, StandardCopyOption.REPLACE_EXISTING);
                }
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
        }
    }

    private static void untarArchive(Path source, Path target, SubCompress sub) throws IOException {
        // The tar reader wraps a gzip or xz decompressor for GZ or XZ, or the buffered file stream
        // itself for NONE; try-with-resources closes both streams.
        try (BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(source));
             TarArchiveInputStream tis = new TarArchiveInputStream(
                     sub == SubCompress.GZ ? new GzipCompressorInputStream(bis) :
                             (sub == SubCompress.XZ ? new XZCompressorInputStream(bis) : bis))) {
            ArchiveEntry entry;
            while ((entry = tis.getNextEntry()) != null) {
                // Create a new path, zip slip validate
                Path newPath = zipSlipProtect(entry.getName(), target);
                if (entry.isDirectory()) {
                    Files.createDirectories(newPath);
                } else {
                    Path parent = newPath.getParent();
                    if (parent != null && Files.notExists(parent)) {
                        Files.createDirectories(parent);
                    }
                    // Copy TarArchiveInputStream to Path newPath
                    Files.copy(tis, newPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /*
     * Make sure the file path stay in the target dir for the ZIP archive.
     * In Zip archive, each entry should be check to prevent Path Traversal (e.g ../../etc/passwd)
     */
    private static Path zipSlipProtect(String entryName, Path targetDir) throws IOException {
        // For example, target "/tmp/ark1" with entry "a/../../x" normalizes to "/tmp/x", which
        // does not start with the target, so the entry is rejected.
        Path normalizedPath = targetDir.resolve(entryName).normalize();

        // make sure normalizedPath still has targetDir as the parent folder
        if (!normalizedPath.startsWith(targetDir)) {
            throw new IOException("Bad archive entry: " + entryName);
        }

        return normalizedPath;
    }

    /**
     * Compression layer under a tar stream, chosen in scan from the extension.
     */
    protected enum SubCompress {
        NONE, GZ, XZ
    }
}
