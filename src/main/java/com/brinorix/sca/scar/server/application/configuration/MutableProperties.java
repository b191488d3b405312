/*
 * Nests ScaProperties and ScarProperties so the object mirrors the sca.scar path, with mode,
 * connection type, saml settings and samUser at the innermost level. The two outer levels start
 * non-null, so getSca().getScar() can be chained without null checks unless a setter stores null.
 */
package com.brinorix.sca.scar.server.application.configuration;

import com.brinorix.sca.scar.server.application.domain.ApplicationConnectionType;
import com.brinorix.sca.scar.server.application.domain.ApplicationMode;
import com.brinorix.sca.scar.server.sam.configuration.SamAccountCredentials;

/**
 * Pojo class of the properties 'sca.scar'.
 */
public class MutableProperties {

    private ScaProperties sca = new ScaProperties();

    public ScaProperties getSca() {
        return sca;
    }

    public void setSca(ScaProperties sca) {
        this.sca = sca;
    }

    public static class ScaProperties {

        private ScarProperties scar = new ScarProperties();

        public ScarProperties getScar() {
            return scar;
        }

        public void setScar(ScarProperties scar) {
            this.scar = scar;
        }
    }

    /**
     * Unlike ScarServerProperties, no field here has a default: mode and connectionType included,
     * each one stays null until its setter runs.
     */
    public static class ScarProperties {
        private ApplicationMode mode;
        private ApplicationConnectionType connectionType;
        private SamlProperties saml;
        private SamAccountCredentials samUser;

        public ApplicationMode getMode() {
            return mode;
        }

        public ApplicationConnectionType getConnectionType() {
            return connectionType;
        }

        public SamlProperties getSaml() {
            return saml;
        }

        public SamAccountCredentials getSamUser() {
            return samUser;
        }

        public void setMode(ApplicationMode mode) {
            this.mode = mode;
        }

        public void setConnectionType(ApplicationConnectionType connectionType) {
            this.connectionType = connectionType;
        }

        public void setSaml(SamlProperties saml) {
            this.saml = saml;
        }

        public void setSamUser(SamAccountCredentials samUser) {
            this.samUser = samUser;
        }
    }
}
