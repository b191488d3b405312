package com.brinorix.sca.scar.server.thirdparty.domain.nvd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A weakness of a CVE; description values are CWE ids such as CWE-79 (or NVD-CWE-* placeholders).
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Weakness {

    /**
     * One weakness may hold several values, placeholders among them.
     */
    private List<LangString> description;
}
