package com.brinorix.sca.scar.server.analyzer.scanner.cyclonedx.domain;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import lombok.Getter;
import lombok.Setter;

/**
 * A component hash: {"alg": "SHA-256", "content": "..."} in JSON, &lt;hash alg="SHA-256"&gt;...&lt;/hash&gt;
 * in XML.
 */
@Getter
@Setter
public class CdxHash {

    /**
     * The attribute and text annotations apply only to XML; in JSON both are plain members.
     */
    @JacksonXmlProperty(isAttribute = true)
    private String alg;
    @JacksonXmlText
    private String content;
}
