package com.brinorix.sca.scar.server.core.db.initialization.structure;

import com.brinorix.sca.scar.server.license.domain.LicenseCategory;
import com.brinorix.sca.scar.server.license.domain.LicenseProperty;

import java.util.ArrayList;
import java.util.List;

public class License {

    public static final String FIELD_SPDX_ID = "spdxId";

    private String spdxId;
    private String title;

    private LicenseCategory category;
    /**
     * Starts empty, so the add methods work on a new instance without any setup; no setter
     * replaces this list or the properties list.
     */
    private List<String> exceptions = new ArrayList<>();

    private List<LicenseProperty> properties = new ArrayList<>();
    private String url;

    private String text;

    public void addException(String exception) {
        exceptions.add(exception);
    }

    public void addProperty(LicenseProperty property) {
        properties.add(property);
    }

    public String getSpdxId() {
        return spdxId;
    }

    public String getTitle() {
        return title;
    }

    public LicenseCategory getCategory() {
        return category;
    }

    /**
     * Returns the list itself, so changes a caller makes to it alter this license.
     */
    public List<String> getExceptions() {
        return exceptions;
    }

    public List<LicenseProperty> getProperties() {
        return properties;
    }

    public String getUrl() {
        return url;
    }

    public String getText() {
        return text;
    }

    public void setSpdxId(String spdxId) {
        this.spdxId = spdxId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCategory(LicenseCategory category) {
        this.category = category;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setText(String text) {
        this.text = text;
    }
}
