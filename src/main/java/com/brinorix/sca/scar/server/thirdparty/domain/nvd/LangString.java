package com.brinorix.sca.scar.server.thirdparty.domain.nvd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * A text of an NVD record (description, weakness).
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class LangString {

    /**
     * Any language field is dropped, so texts in different languages are not told apart.
     */
    private String value;
}
