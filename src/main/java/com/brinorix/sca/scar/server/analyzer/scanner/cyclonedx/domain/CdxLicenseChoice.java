/*
 * Builds a license choice from either BOM format through the nested Deserializer, which reads the
 * whole member as a tree and fills one fresh choice. The static read method walks that tree
 * recursively: arrays are unrolled item by item, "license" nodes become CdxLicense entries and an
 * "expression" node sets the expression. JSON input such as
 * [{"license":{"id":"MIT"}},{"expression":"MIT OR Apache-2.0"}] ends with one license, MIT, and
 * that expression.
 */
package com.brinorix.sca.scar.server.analyzer.scanner.cyclonedx.domain;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The "licenses" member of a component: a list of licenses or an SPDX expression. JSON gives an
 * array of {"license": {...}} and {"expression": "..."} items; XML gives one object holding the
 * license element(s) and the expression.
 */
@Getter
@Setter
@JsonDeserialize(using = CdxLicenseChoice.Deserializer.class)
public class CdxLicenseChoice {

    /**
     * Starts empty and is only appended to by the deserializer, so a member with no license nodes
     * leaves an empty list rather than null.
     */
    private List<CdxLicense> licenses = new ArrayList<>();
    /**
     * Holds a single value; when several expression nodes appear, the last one read wins.
     */
    private String expression;

    static class Deserializer extends StdDeserializer<CdxLicenseChoice> {

        Deserializer() {
            super(CdxLicenseChoice.class);
        }

        @Override
        public CdxLicenseChoice deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
            final CdxLicenseChoice choice = new CdxLicenseChoice();
            read(p.readValueAsTree(), choice);
            return choice;
        }

        /**
         * Shared by the top-level node and every array item, so all of them add to the same choice
         * object; a null node adds nothing.
         */
        private static void read(final JsonNode node, final CdxLicenseChoice choice) {
            if (node == null) {
                return;
            }
            if (node.isArray()) {
                node.forEach(item -> read(item, choice));
                return;
            }
            // A single license object and an array of them are both accepted, since XML with
            // several license elements arrives as an array.
            if (node.hasNonNull("license")) {
                final JsonNode license = node.get("license");
                if (license.isArray()) {
                    license.forEach(l -> choice.getLicenses().add(toLicense(l)));
                } else {
                    choice.getLicenses().add(toLicense(license));
                }
            }
            if (node.hasNonNull("expression")) {
                final JsonNode expression = node.get("expression");
                // Plain text is used as is; otherwise the value of the member with an empty name
                // is taken, or null when there is none.
                choice.setExpression(expression.isTextual() ? expression.asText() : expression.path("").asText(null));
            }
        }

        private static CdxLicense toLicense(final JsonNode node) {
            final CdxLicense license = new CdxLicense();
            // Each absent or null member is stored as null rather than as an empty string.
            license.setSpdxId(node.path("id").asText(null));
            license.setName(node.path("name").asText(null));
            license.setUrl(node.path("url").asText(null));
            return license;
        }
    }
}
