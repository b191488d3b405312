/*
 * Carries the server's top-level settings, with defaults for the plain values: mode UNINITIALIZED,
 * connection SINGLE_USER, proxyPort -1 and openBrowser true. The nested objects and homeFolder
 * start null and stay null unless set, so callers must check them.
 */
package com.brinorix.sca.scar.server.application.configuration;

import com.brinorix.sca.scar.server.application.domain.ApplicationConnectionType;
import com.brinorix.sca.scar.server.application.domain.ApplicationMode;
import com.brinorix.sca.scar.server.sam.configuration.SamAccountCredentials;

/**
 * Pojo class of the properties 'sca.scar'.
 */
public class ScarServerProperties {

    private ApplicationMode mode = ApplicationMode.UNINITIALIZED;

    private ApplicationConnectionType connectionType = ApplicationConnectionType.SINGLE_USER;

    private SamlProperties saml;

    private SamAccountCredentials samUser;

    /**
     * A boxed Integer, so a setter can store null. -1 is the value held when no port is
     * configured.
     */
    private Integer proxyPort = -1;

    private ThreadPoolAsyncProperties threadPoolAsync;

    /**
     * Null until set. The parallel default of 1 inside BomProperties applies only once an instance
     * exists, and the same holds for kpi.
     */
    private BomProperties bom;

    private KpiProperties kpi;

    /**
     * A primitive, so it starts true and can never hold null.
     */
    private boolean openBrowser = true;

    private String homeFolder;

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

    public Integer getProxyPort() {
        return proxyPort;
    }

    public ThreadPoolAsyncProperties getThreadPoolAsync() {
        return threadPoolAsync;
    }

    public BomProperties getBom() {
        return bom;
    }

    public KpiProperties getKpi() {
        return kpi;
    }

    public boolean isOpenBrowser() {
        return openBrowser;
    }

    public String getHomeFolder() {
        return homeFolder;
    }

    public void setMode(final ApplicationMode mode) {
        this.mode = mode;
    }

    public void setConnectionType(final ApplicationConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setSaml(final SamlProperties saml) {
        this.saml = saml;
    }

    public void setSamUser(final SamAccountCredentials samUser) {
        this.samUser = samUser;
    }

    public void setProxyPort(final Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setThreadPoolAsync(final ThreadPoolAsyncProperties threadPoolAsync) {
        this.threadPoolAsync = threadPoolAsync;
    }

    public void setBom(final BomProperties bom) {
        this.bom = bom;
    }

    public void setKpi(final KpiProperties kpi) {
        this.kpi = kpi;
    }

    public void setOpenBrowser(final boolean openBrowser) {
        this.openBrowser = openBrowser;
    }

    public void setHomeFolder(final String homeFolder) {
        this.homeFolder = homeFolder;
    }
}
