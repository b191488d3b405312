/*
 * Holds a read-only snapshot of runtime information in three groups: application, operating system
 * and Java. SystemService.getSystemInfo fills each group through its setters and then wraps the
 * three in this class.
 */
package com.brinorix.sca.scar.server.system.model;

/**
 * Inside this class an unqualified System means the nested class below, not java.lang.System.
 */
public class SystemInfoView {

    private final Application application;
    private final System system;
    private final Java java;

    public Application getApplication() {
        return application;
    }

    public System getSystem() {
        return system;
    }

    public Java getJava() {
        return java;
    }

    public SystemInfoView(Application application, System system, Java java) {
        this.application = application;
        this.system = system;
        this.java = java;
    }

    /**
     * Server version string, the process working directory (user.dir) as rootPath, and the
     * application's default resource location as an absolute path in homePath.
     */
    public static class Application {

        private String version;
        private String rootPath;
        private String homePath;

        public String getVersion() {
            return version;
        }

        public String getRootPath() {
            return rootPath;
        }

        public String getHomePath() {
            return homePath;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setRootPath(String rootPath) {
            this.rootPath = rootPath;
        }

        public void setHomePath(String homePath) {
            this.homePath = homePath;
        }
    }

    /**
     * Operating system name, version and architecture from the JVM system properties, plus the
     * local host address and the physical memory size.
     */
    public static class System {

        private String osName;
        private String osVersion;
        private String osArchitecture;
        /**
         * Stays null when the local host name cannot be resolved.
         */
        private String ipAddress;
        /**
         * Total physical memory in bytes, read from the com.sun.management operating system bean.
         */
        private long totalMemory;

        public String getOsName() {
            return osName;
        }

        public String getOsVersion() {
            return osVersion;
        }

        public String getOsArchitecture() {
            return osArchitecture;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public long getTotalMemory() {
            return totalMemory;
        }

        public void setOsName(String osName) {
            this.osName = osName;
        }

        public void setOsVersion(String osVersion) {
            this.osVersion = osVersion;
        }

        public void setOsArchitecture(String osArchitecture) {
            this.osArchitecture = osArchitecture;
        }

        public void setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        public void setTotalMemory(long totalMemory) {
            this.totalMemory = totalMemory;
        }
    }

    /**
     * Java runtime and JVM identification strings, plus heap figures in bytes taken from
     * java.lang.Runtime.
     */
    public static class Java {

        private String version;
        private String homePath;
        private String vendor;

        private String jvmVersion;
        private String jvmVendor;

        /**
         * Runtime.maxMemory: the most heap the JVM will try to use.
         */
        private long jvmMaxHeapSize;
        /**
         * Runtime.totalMemory: the heap currently reserved, which can grow up to the maximum.
         */
        private long jvmCurrentHeapSize;

        /**
         * Computed as totalMemory minus freeMemory, so used plus free equals the current heap size
         * when both are read at the same moment.
         */
        private long jvmUsedMemory;
        private long jvmFreeMemory;


        public String getVersion() {
            return version;
        }

        public String getHomePath() {
            return homePath;
        }

        public String getVendor() {
            return vendor;
        }

        public String getJvmVersion() {
            return jvmVersion;
        }

        public String getJvmVendor() {
            return jvmVendor;
        }

        public long getJvmMaxHeapSize() {
            return jvmMaxHeapSize;
        }

        public long getJvmCurrentHeapSize() {
            return jvmCurrentHeapSize;
        }

        public long getJvmUsedMemory() {
            return jvmUsedMemory;
        }

        public long getJvmFreeMemory() {
            return jvmFreeMemory;
        }


        public void setVersion(String version) {
            this.version = version;
        }

        public void setHomePath(String homePath) {
            this.homePath = homePath;
        }

        public void setVendor(String vendor) {
            this.vendor = vendor;
        }

        public void setJvmVersion(String jvmVersion) {
            this.jvmVersion = jvmVersion;
        }

        public void setJvmVendor(String jvmVendor) {
            this.jvmVendor = jvmVendor;
        }

        public void setJvmMaxHeapSize(long jvmMaxHeapSize) {
            this.jvmMaxHeapSize = jvmMaxHeapSize;
        }

        public void setJvmCurrentHeapSize(long jvmCurrentHeapSize) {
            this.jvmCurrentHeapSize = jvmCurrentHeapSize;
        }

        public void setJvmUsedMemory(long jvmUsedMemory) {
            this.jvmUsedMemory = jvmUsedMemory;
        }

        public void setJvmFreeMemory(long jvmFreeMemory) {
            this.jvmFreeMemory = jvmFreeMemory;
        }
    }
}
