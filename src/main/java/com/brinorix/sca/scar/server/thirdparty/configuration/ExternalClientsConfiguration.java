/*
 * Holds the settings for the NVD client, and is filled by property binding through setters.
 * NvdPaths supplies the v2 request path that NvdRequester puts on every lookup.
 */
package com.brinorix.sca.scar.server.thirdparty.configuration;

import com.brinorix.sca.scar.server.application.configuration.ServiceClientProperties;

import org.jetbrains.annotations.NotNull;

public class ExternalClientsConfiguration {
    public static class NvdPaths implements ServiceClientProperties.Paths {
        @NotNull
        private String v2;

        /**
         * Rejects null with a NullPointerException, so a bound v2 path is never null.
         */
        public void setV2(@NotNull String v2) {
            if (v2 == null) {
                throw new NullPointerException("v2 is marked non-null but is null");
            }
            this.v2 = v2;
        }

        @NotNull
        public String getV2() {
            return v2;
        }
    }

    /**
     * Binds NvdPaths as its Paths type, so getPaths().getV2() is available to the requester.
     */
    public static class NvdClientConfiguration extends ServiceClientProperties<NvdPaths> {}

    private NvdClientConfiguration nvd;

    public void setNvd(NvdClientConfiguration nvd) {
        this.nvd = nvd;
    }

    public NvdClientConfiguration getNvd() {
        return this.nvd;
    }
}
