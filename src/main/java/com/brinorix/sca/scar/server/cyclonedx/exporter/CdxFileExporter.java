package com.brinorix.sca.scar.server.cyclonedx.exporter;

import com.brinorix.sca.scar.server.bom.model.FileView;
import com.brinorix.sca.scar.server.cyclonedx.domain.CdxFileProperty;
import com.brinorix.sca.scar.server.cyclonedx.utils.CdxPropertyUtils;
import com.brinorix.sca.scar.server.util.Fields;
import com.brinorix.sca.scar.server.util.Opt;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.model.Component;
import org.cyclonedx.model.Hash;
import org.jetbrains.annotations.NotNull;

/**
 * Exports the contents of a {@link FileView} into the type {@link Component.Type#FILE} in a CycloneDX
 * specifications.
 */
public class CdxFileExporter {

    private final CdxLicenseExporter cdxLicenseExporter;

    /**
     * Extracts a CycloneDX component of type {@link Component.Type#FILE FILE}.
     *
     * @param file The file which needs to be packed into a CycloneDX file.
     * @param isFullExport if true, the properties of the CycloneDX file will include more metadata.
     *                     If false, only the minimal characteristic will be added.
     * @return The extracted file as a {@link Component CycloneDX file}.
     */
    public Component extractCdxFile(FileView file, boolean isFullExport) {
        Component cdxFile = new Component();
        cdxFile.setType(Component.Type.FILE);

        // Set up the triple, from name/version.
        // The final part of the triple is a UUID, in order to avoid collisions.
        cdxFile.setBomRef(String.format("%s%s@%s",
                file.getName(),
                // If there's a version, add it to the reference; otherwise, skip it.
                Opt.ofBlankString(file.getVersion()).map(v -> "@" + v).orElse(""),
                UUID.randomUUID()));

        // Basic fields used by library and files.
        Fields.field(file.getName(), cdxFile::setName);
        Fields.field(file.getComments(), cdxFile::setDescription);
        Fields.field(file.getVersion(), cdxFile::setVersion);
        Fields.field(file.getCopyright(), cdxFile::setCopyright);

        // Set up the digests.
        addCdxFileHash(file.getMd5(), Hash.Algorithm.MD5, cdxFile);
        addCdxFileHash(file.getSha1(), Hash.Algorithm.SHA1, cdxFile);
        addCdxFileHash(file.getSha256(), Hash.Algorithm.SHA_256, cdxFile);

        // Properties that need to be there if values exist (and the export is full).
        cdxFile.setProperties(new ArrayList<>());
        if (isFullExport) {
            CdxPropertyUtils.cdxPropField(file.getPath(), CdxFileProperty.PATH, cdxFile);
            // The extension comes from the file name, not the path; names without an extension add
            // no property.
            Opt.ofBlankString(file.getName())
                    .map(FilenameUtils::getExtension).filter(StringUtils::isNotBlank)
                    .ifPresent(e -> CdxPropertyUtils.cdxPropField(e, CdxFileProperty.EXTENSION, cdxFile));
            // Size is written through its string form and skipped when null.
            Opt.ofNullable(file.getSize()).map(Object::toString).ifPresent(s -> CdxPropertyUtils.cdxPropField(s, CdxFileProperty.SIZE, cdxFile));
        }

        // Licenses are only set when the collection is present and not empty.
        Opt.ofEmptyCollection(file.getLicenses())
                .map(cdxLicenseExporter::extractCdxLicenses)
                .ifPresent(cdxFile::setLicenseChoice);

        return cdxFile;
    }

    /**
     * Adds a hash to a {@link Component.Type#FILE FILE}.
     *
     * @param hash The value of the hash, usually obtained by a dedicated algorithm (e.g. MD5).
     * @param algorithm The algorithm used when the hash was computed.
     * @param cdxFile The CycloneDX file, to which the hash should be added.
     */
    private static void addCdxFileHash(String hash, @NotNull Hash.Algorithm algorithm, @NotNull Component cdxFile) {
        Opt.ofBlankString(hash)
                .map(h -> new Hash(algorithm, h))
                .ifPresent(h -> {
                    // Created lazily so that a file without any digest keeps a null hash list.
                    if (cdxFile.getHashes() == null) {
                        cdxFile.setHashes(new ArrayList<>());
                    }
                    cdxFile.getHashes().add(h);
                });
    }

    public CdxFileExporter(CdxLicenseExporter cdxLicenseExporter) {
        this.cdxLicenseExporter = cdxLicenseExporter;
    }

}
