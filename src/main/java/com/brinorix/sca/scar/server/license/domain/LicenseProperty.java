package com.brinorix.sca.scar.server.license.domain;

import java.util.stream.Stream;

/**
 * License properties (rules). The constant names are the property keys of the licenses data file
 * (defaults/licenses_1.0.0.json); their prefix (CAN_, MUST_, CANNOT_, SUPPORT_/FOR_) is what the
 * exports group them by, and "scar_license_property_" + the lower-case name is their label key.
 */
public enum LicenseProperty {
    /**
     * Prefixes must agree with the group, since exports group by prefix. CANNOT_ does not start
     * with CAN_, so the prefixes do not overlap.
     */
    CAN_USE_COMMERCIALLY(Group.PERMISSION, "Commercial use"),
    CAN_MODIFY(Group.PERMISSION, "Modification"),
    CAN_DISTRIBUTE(Group.PERMISSION, "Distribution"),
    CAN_USE_PRIVATELY(Group.PERMISSION, "Private use"),
    CAN_USE_PATENTS(Group.PERMISSION, "Patent use"),
    CAN_SUBLICENSE(Group.PERMISSION, "Sublicensing"),
    MUST_INCLUDE_COPYRIGHT(Group.CONDITION, "Include copyright"),
    MUST_INCLUDE_LICENSE(Group.CONDITION, "Include license"),
    MUST_INCLUDE_NOTICE(Group.CONDITION, "Include notice"),
    MUST_STATE_CHANGES(Group.CONDITION, "State changes"),
    MUST_DISCLOSE_SOURCE(Group.CONDITION, "Disclose source"),
    MUST_DISCLOSE_SOURCE_OVER_NETWORK(Group.CONDITION, "Disclose source for network use"),
    MUST_USE_SAME_LICENSE(Group.CONDITION, "Same license"),
    CANNOT_HOLD_LIABLE(Group.LIMITATION, "No liability"),
    CANNOT_CLAIM_WARRANTY(Group.LIMITATION, "No warranty"),
    CANNOT_USE_TRADEMARK(Group.LIMITATION, "No trademark use"),
    /**
     * The OTHER group covers two prefixes, SUPPORT_ and FOR_.
     */
    SUPPORT_LINKING(Group.OTHER, "Linking allowed"),
    FOR_DOCUMENTATION(Group.OTHER, "For documentation"),
    FOR_FONTS(Group.OTHER, "For fonts");

    public enum Group {
        PERMISSION, CONDITION, LIMITATION, OTHER
    }

    private final Group group;
    /**
     * The title is display text; the label key comes from the name, e.g. CAN_MODIFY gives
     * scar_license_property_can_modify.
     */
    private final String title;

    LicenseProperty(Group group, String title) {
        this.group = group;
        this.title = title;
    }

    public static Stream<LicenseProperty> stream() {
        return Stream.of(values());
    }

    public Group getGroup() {
        return group;
    }

    public String getTitle() {
        return title;
    }
}
