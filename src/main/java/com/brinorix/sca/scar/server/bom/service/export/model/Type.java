/*
 * Describes one level, such as a license risk or a vulnerability severity, by name, hex display
 * color and a running component count. The static factories build new Type instances on every
 * call, each starting at a count of zero. The String-array methods list level names in fixed
 * orders for the export code to use.
 */
package com.brinorix.sca.scar.server.bom.service.export.model;

public class Type {

    private final String levelName;
    private String color;
    private Double componentsNumber = 0D;

    public Type(String levelName, String color) {
        this.levelName = levelName;
        this.color = color;
    }

    /**
     * Callers that increment counts must keep the returned array, since a second call gives fresh
     * instances with zero counts.
     */
    public static Type[] getNewLicensesRisks() {
        return new Type[] {
                new Type("LOW", "8DC53E"),
                new Type("MEDIUM", "FFA500"),
                new Type("HIGH", "F50F50"),
                new Type("UNDEFINED", "7F7F7F")
        };
    }

    /**
     * Matched by exact, case-sensitive name against a vulnerability's severity when its id is
     * colored in the components table.
     */
    public static Type[] getVulnerabilitySeverities() {
        return new Type[] {
                new Type("LOW", "8DC53E"),
                new Type("MEDIUM", "FFA500"),
                new Type("HIGH", "F50F50"),
                new Type("CRITICAL", "BA55D3"),
                new Type("UNKNOWN", "7F7F7F")
        };
    }

    public static String[] getCategoryTypes() {
        return new String[]{"PROPRIETARY", "OPENSOURCE", "SANDBOX", "EXCLUDED", "UNDEFINED"};
    }

    public static String[] getVulnerabilityLevels() {
        return new String[]{"CRITICAL", "HIGH", "MEDIUM", "LOW", "NONE", "UNKNOWN"};
    }

    public static String[] getObsolescenceLevels() {
        return new String[]{"OUTDATED", "HIGH", "MEDIUM", "LOW", "UPTODATE", "UNKNOWN"};
    }

    public static String[] getComplianceLevels() {
        return new String[]{"YES", "CONDITIONAL", "NO", "UNKNOWN", "NONE"};
    }

    /**
     * Order must match the values array built in BomInfosService, which pairs the two by index.
     */
    public static String[] getBomInfosCountsTypes() {
        return new String[]{"COMPONENTS", "FILES", "LICENSES", "VULNERABILITIES"};
    }

    public static String[] getSourcesTypes() {
        return new String[]{"LOCAL", "PREVIOUS", "CATALOG", "SCA", "IMPORT"};
    }

    public void increment() {
        this.componentsNumber++;
    }

    public String getLevelName() {
        return levelName;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Double getComponentsNumber() {
        return componentsNumber;
    }

    public void setComponentsNumber(Double componentsNumber) {
        this.componentsNumber = componentsNumber;
    }
}
