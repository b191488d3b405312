/*
 * Lists the columns each table accepts, marking each column as required or optional. Each constant
 * builds its column set once, when the enum is initialised. getColumn finds a column by
 * case-insensitive name, and getRequiredColumnDefs filters out the mandatory ones.
 */
package com.brinorix.sca.scar.server.preference.domain;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.brinorix.sca.scar.server.preference.domain.TableDefinition.ColumnDef.optional;
import static com.brinorix.sca.scar.server.preference.domain.TableDefinition.ColumnDef.required;

public enum TableDefinition {
    /**
     * Requires NAME and FILES; PATH and SOURCE are the columns it adds over CATALOG_COMPONENTS.
     */
    BOM_COMPONENTS( Stream.of(required("NAME"), optional("VERSIONS"), optional("LATEST"),
            optional("OBSOLESCENCE"), optional("VULNERABILITIES"), optional("LICENSES"),
            optional("PATH"), optional("SCA_ID"), required("FILES"), optional("SOURCE"), optional("COPYRIGHT"))
            .collect(Collectors.toSet())),
    /**
     * PATH is required here but absent from CATALOG_FILES, which otherwise has the same columns.
     */
    BOM_FILES( Stream.of(required("NAME"), required("EXTENSION"), optional("SIZE"), required("PATH"),
            optional("LICENSES"), optional("SHA256"), optional("COPYRIGHT"))
            .collect(Collectors.toSet())),
    CATALOG_COMPONENTS(Stream.of(required("NAME"), optional("VERSIONS"), optional("LATEST"),
            optional("OBSOLESCENCE"), optional("VULNERABILITIES"), optional("LICENSES"),
            optional("SCA_ID"), required("FILES"), optional("COPYRIGHT"))
            .collect(Collectors.toSet())),
    CATALOG_FILES(Stream.of(required("NAME"), required("EXTENSION"), optional("SIZE"),
            optional("LICENSES"), optional("SHA256"), optional("COPYRIGHT"))
            .collect(Collectors.toSet())),
    /**
     * Only VERSION and STEP are required.
     */
    VERSIONS(Stream.of(required("VERSION"), required("STEP"), optional("FILES"), optional("COMPONENTS"),
            optional("LICENSES"), optional("VULNERABILITIES"), optional("CREATED"), optional("UPDATED"))
            .collect(Collectors.toSet())),
    ;

    /**
     * ColumnDef keeps Object identity equality, so the set never merges two definitions that share
     * a name. Names within each constant are distinct, which keeps getColumn unambiguous.
     */
    private final Set<ColumnDef> columnsDefs;

    private TableDefinition(final Set<ColumnDef> columnsDefs) {
        this.columnsDefs = columnsDefs;
    }

    public Set<ColumnDef> getColumnsDefs() {
        return columnsDefs;
    }

    /**
     * Matches ignoring case, so getColumn("sha256") on BOM_FILES finds SHA256; an unknown or null
     * name gives an empty result.
     */
    public Optional<ColumnDef> getColumn(final String name) {
        return getColumnsDefs().stream()
                .filter(c -> c.getName().equalsIgnoreCase(name))
                .findFirst();
    }

    /**
     * Builds a new set on each call; for BOM_COMPONENTS it holds NAME and FILES.
     */
    public Set<ColumnDef> getRequiredColumnDefs() {
        return getColumnsDefs().stream()
                .filter(ColumnDef::isRequired)
                .collect(Collectors.toSet());
    }

    public static class ColumnDef {
        private final String name;
        private final boolean required;

        private ColumnDef(final String name, final boolean required) {
            this.name = name;
            this.required = required;
        }

        public String getName() {
            return name;
        }

        public boolean isRequired() {
            return required;
        }

        public static ColumnDef required(final String name) {
            return new ColumnDef(name, true);
        }

        public static ColumnDef optional(final String name) {
            return new ColumnDef(name, false);
        }
    }
}
