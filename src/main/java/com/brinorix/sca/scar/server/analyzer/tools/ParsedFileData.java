package com.brinorix.sca.scar.server.analyzer.tools;

/**
 * What FileParsingTool reads from one file: its hashes and its copyright lines. Everything is
 * read into memory, so closing holds nothing to release.
 */
public class ParsedFileData implements AutoCloseable {

    /**
     * Each value stays null until FileParsingTool sets it.
     */
    private String sha1;
    private String sha256;
    private String md5;
    private String copyrights;

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getCopyrights() {
        return copyrights;
    }

    public void setCopyrights(String copyrights) {
        this.copyrights = copyrights;
    }

    /**
     * Being AutoCloseable lets callers use it in try-with-resources.
     */
    @Override
    public void close() {
        // nothing held open
    }
}
