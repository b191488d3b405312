package com.brinorix.sca.scar.server.bom.model;

import com.brinorix.sca.scar.server.license.model.LightLicenseView;

import java.util.Collection;

/**
 * A file of a BOM, with its hashes and its licenses (compliance under the BOM's policy).
 */
public class FileView extends NodeView {

    private final String path;
    private final String sha256;
    private final String sha1;
    private final String md5;
    /**
     * A boxed Long, returned as is by getSize; unboxing it while it is null throws
     * NullPointerException.
     */
    private final Long size;
    private final String version;
    private final String comments;
    private final String copyright;
    /**
     * The caller's collection is stored without a copy, so later changes the caller makes to it
     * show through getLicenses.
     */
    private final Collection<LightLicenseView> licenses;

    public FileView(String originalId,
                    String id,
                    String name,
                    String path,
                    String sha256,
                    String sha1,
                    String md5,
                    Long size,
                    String version,
                    String comments,
                    String copyright,
                    Collection<LightLicenseView> licenses) {
        // The identity values are handed up before the local fields are set; none of the arguments
        // is validated.
        super(originalId, id, name);
        this.path = path;
        this.sha256 = sha256;
        this.sha1 = sha1;
        this.md5 = md5;
        this.size = size;
        this.version = version;
        this.comments = comments;
        this.copyright = copyright;
        this.licenses = licenses;
    }

    public String getPath() {
        return path;
    }

    public String getSha256() {
        return sha256;
    }

    public String getSha1() {
        return sha1;
    }

    public String getMd5() {
        return md5;
    }

    public Long getSize() {
        return size;
    }

    public String getVersion() {
        return version;
    }

    public String getComments() {
        return comments;
    }

    public String getCopyright() {
        return copyright;
    }

    public Collection<LightLicenseView> getLicenses() {
        return licenses;
    }
}
