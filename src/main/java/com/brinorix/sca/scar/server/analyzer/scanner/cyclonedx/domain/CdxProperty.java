package com.brinorix.sca.scar.server.analyzer.scanner.cyclonedx.domain;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import lombok.Getter;
import lombok.Setter;

/**
 * A name/value property: {"name": "...", "value": "..."} in JSON, &lt;property name="..."&gt;value&lt;/property&gt;
 * in XML.
 */
@Getter
@Setter
public class CdxProperty {

    @JacksonXmlProperty(isAttribute = true)
    private String name;
    @JacksonXmlText
    private String value;
}
