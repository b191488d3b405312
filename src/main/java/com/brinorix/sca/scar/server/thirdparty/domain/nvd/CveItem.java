package com.brinorix.sca.scar.server.thirdparty.domain.nvd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An NVD CVE record; published has no zone in NVD and is read as UTC.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CveItem {

    /**
     * Every field is null when NVD omits it, including the lists.
     */
    private Date published;

    private List<LangString> descriptions;

    private List<Reference> references;

    private List<Weakness> weaknesses;

    /**
     * This may be null for a record that has not been scored.
     */
    private Metrics metrics;
}
