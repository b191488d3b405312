/*
 * Jackson target for an SBOM identity reply. Account id, profile and dates bind through the plain
 * setters, while a nested configuration object is flattened into four limit fields. The getters
 * then expose these flattened values directly.
 */
package com.brinorix.sca.scar.server.sam.model.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

public class SamSbomIdentityResponse {

    private String accountId;
    private String profile;
    private Date expiryDate;
    private Date renewalDate;
    private Integer maxBoms;
    private Integer maxUsers;
    private boolean exportEnabled;
    private Integer validityDuration;

    /**
     * Jackson treats this one-argument method as the setter for the configuration property, so the
     * nested object arrives here as a map instead of binding to a field.
     */
    @JsonProperty("configuration")
    public void unpackConfiguration(Map<String, Object> configuration) {
        // A null or empty map leaves all four fields as they were: null for the Integers and false
        // for exportEnabled on a fresh object. For example, given {maxBoms=10, maxUsers=3,
        // exportEnabled=true, validityDuration=12}, the fields become 10, 3, true and 12. Each
        // value is cast, so its JSON type has to match the field.
        if (MapUtils.isNotEmpty(configuration)) {
            this.maxBoms = (Integer) configuration.get("maxBoms");
            this.maxUsers = (Integer) configuration.get("maxUsers");
            this.exportEnabled = (Boolean) configuration.get("exportEnabled");
            this.validityDuration = (Integer) configuration.get("validityDuration");
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public String getProfile() {
        return profile;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public Date getRenewalDate() {
        return renewalDate;
    }

    public Integer getMaxBoms() {
        return maxBoms;
    }

    public Integer getMaxUsers() {
        return maxUsers;
    }

    public boolean isExportEnabled() {
        return exportEnabled;
    }

    public Integer getValidityDuration() {
        return validityDuration;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setRenewalDate(Date renewalDate) {
        this.renewalDate = renewalDate;
    }

    public void setMaxBoms(Integer maxBoms) {
        this.maxBoms = maxBoms;
    }

    public void setMaxUsers(Integer maxUsers) {
        this.maxUsers = maxUsers;
    }

    public void setExportEnabled(boolean exportEnabled) {
        this.exportEnabled = exportEnabled;
    }

    public void setValidityDuration(Integer validityDuration) {
        this.validityDuration = validityDuration;
    }
}
