/*
 * Defines the progress events raised during a BOM export and the visitor that handles them. Static
 * factories in BomExporterEvents build each event. Some events carry a total count (context
 * elements, components, files, licences, vulnerabilities). The rest are payload-free markers for a
 * single step, such as one component, a column resize, writing or downloading. Every concrete
 * event extends BomExporterEvent and overrides accept to call visitor.visit(this), so a
 * BomExporterVisitor gets a separate method per event type without casts. Fields are final and set
 * only in constructors, so a built event never changes.
 */
package com.brinorix.sca.scar.server.bom.handler;

import com.brinorix.sca.scar.server.util.event.Event;

public final class BomExporterEvents {
    /**
     * Holds only factories and nested types. The constructor throws AssertionError, so even a
     * reflective call fails instead of producing an instance.
     */
    private BomExporterEvents() { throw new AssertionError(); }

    /**
     * The count is stored exactly as given, null included. Like every factory here that takes an
     * argument, it passes it straight to the constructor without checks.
     */
    public static ExportContextPreparingEvent exportContextPreparing(Integer numberOfContextElements) {
        return new ExportContextPreparingEvent(numberOfContextElements);
    }

    /**
     * Each call returns a new object, so no event instance is shared between calls.
     */
    public static ExportContextPreparingIncrementEvent exportContextPreparingIncrementEvent() {
        return new ExportContextPreparingIncrementEvent();
    }

    public static ExportBomInfosEvent exportBomInfos() {
        return new ExportBomInfosEvent();
    }

    /**
     * Takes a Long, unlike the Integer counts used for context elements and Xlsx or Docx
     * components.
     */
    public static ExportComponentsAndFilesEvent exportComponentsAndFiles(Long numberOfComponentsAndFiles) {
        return new ExportComponentsAndFilesEvent(numberOfComponentsAndFiles);
    }

    public static ExportComponentOrFileEvent exportComponentOrFile() {
        return new ExportComponentOrFileEvent();
    }

    /**
     * Xlsx and Docx component counts are Integer, while the CycloneDx count below is Long, so
     * callers must supply the matching wrapper type.
     */
    public static ExportXlsxComponentsEvent exportXlsxComponents(Integer numberOfComponents) {
        return new ExportXlsxComponentsEvent(numberOfComponents);
    }

    public static ExportDocxComponentsEvent exportDocxComponents(Integer numberOfComponents) {
        return new ExportDocxComponentsEvent(numberOfComponents);
    }

    public static ExportCycloneDxComponentsEvent exportCycloneDxComponents(Long numberOfComponents) {
        return new ExportCycloneDxComponentsEvent(numberOfComponents);
    }

    public static ExportComponentEvent exportComponent() {
        return new ExportComponentEvent();
    }

    /**
     * Despite the general method name, this returns the Xlsx-specific files event. No Docx or
     * CycloneDx files event exists in this class.
     */
    public static ExportXlsxFilesEvent exportFiles(Long numberOfFiles) {
        return new ExportXlsxFilesEvent(numberOfFiles);
    }

    public static ExportFileEvent exportFile() {
        return new ExportFileEvent();
    }

    /**
     * Returns the Xlsx licences event. The Integer argument is unboxed into the constructor's int,
     * so a null count throws NullPointerException here rather than later in a visitor. For
     * example, exportLicences(3) stores 3.
     */
    public static ExportXlsxLicencesEvent exportLicences(Integer numberOfLicences) {
        return new ExportXlsxLicencesEvent(numberOfLicences);
    }

    public static ExportLicenceEvent exportLicence() {
        return new ExportLicenceEvent();
    }

    /**
     * The four resize factories, for component, file, licence and vulnerability columns, build
     * events without data. BomExporterVisitor has a distinct overload for each.
     */
    public static ResizeComponentColumnsEvent resizeComponentColumns() {
        return new ResizeComponentColumnsEvent();
    }

    public static ResizeFileColumnsEvent resizeFileColumns() {
        return new ResizeFileColumnsEvent();
    }

    public static ResizeLicenseColumnsEvent resizeLicenseColumns() {
        return new ResizeLicenseColumnsEvent();
    }

    public static ResizeVulnerabilityColumnsEvent resizeVulnerabilityColumns() {
        return new ResizeVulnerabilityColumnsEvent();
    }

    /**
     * KPI events exist for Xlsx and Docx only.
     */
    public static ExportXlsxKPIsEvent exportXlsxKPIs() {
        return new ExportXlsxKPIsEvent();
    }

    public static ExportDocxKPIsEvent exportDocxKPIs() {
        return new ExportDocxKPIsEvent();
    }

    /**
     * The Integer argument is unboxed into the constructor's int parameter, so passing null throws
     * NullPointerException at this call.
     */
    public static ExportVulnerabilitiesEvent exportVulnerabilities(Integer numberOfVulnerabilities) {
        return new ExportVulnerabilitiesEvent(numberOfVulnerabilities);
    }

    public static ExportVulnerabilityEvent exportVulnerability() {
        return new ExportVulnerabilityEvent();
    }

    /**
     * Writing and downloading events come in three per-format variants each: Xlsx, Docx and
     * CycloneDx.
     */
    public static ExportXlsxWritingEvent exportXlsxWriting() {
        return new ExportXlsxWritingEvent();
    }

    public static ExportDocxWritingEvent exportDocxWriting() {
        return new ExportDocxWritingEvent();
    }

    public static ExportCycloneDxWritingEvent exportCycloneDxWriting() {
        return new ExportCycloneDxWritingEvent();
    }

    public static ExportXlsxDownloadingEvent exportXlsxDownloading() {
        return new ExportXlsxDownloadingEvent();
    }

    public static ExportDocxDownloadingEvent exportDocxDownloading() {
        return new ExportDocxDownloadingEvent();
    }

    public static ExportCycloneDxDownloadingEvent exportCycloneDxDownloading() {
        return new ExportCycloneDxDownloadingEvent();
    }

    /** Events used to implement the Visitor design pattern **/
    /* Custom visitor */
    public interface BomExporterVisitor extends Event.EventVisitor {
        /**
         * Each of these 28 overloads matches exactly one concrete event class below. Adding an
         * event means adding its overload here, and every implementing visitor must then implement
         * it too.
         */
        void visit(ExportContextPreparingEvent event);
        void visit(ExportContextPreparingIncrementEvent event);
        void visit(ExportBomInfosEvent event);
        void visit(ExportXlsxComponentsEvent event);
        void visit(ExportDocxComponentsEvent event);
        void visit(ExportCycloneDxComponentsEvent event);
        void visit(ExportComponentEvent event);
        void visit(ExportComponentsAndFilesEvent event);
        void visit(ExportComponentOrFileEvent event);
        void visit(ExportXlsxFilesEvent event);
        void visit(ExportFileEvent event);
        void visit(ExportXlsxLicencesEvent event);
        void visit(ExportDocxLicencesEvent event);
        void visit(ExportLicenceEvent event);
        void visit(ExportXlsxKPIsEvent event);
        void visit(ExportDocxKPIsEvent event);
        void visit(ExportVulnerabilitiesEvent event);
        void visit(ExportVulnerabilityEvent event);
        void visit(ExportXlsxWritingEvent event);
        void visit(ExportDocxWritingEvent event);
        void visit(ExportCycloneDxWritingEvent event);
        void visit(ExportXlsxDownloadingEvent event);
        void visit(ExportDocxDownloadingEvent event);
        void visit(ExportCycloneDxDownloadingEvent event);
        void visit(ResizeComponentColumnsEvent event);
        void visit(ResizeFileColumnsEvent event);
        void visit(ResizeLicenseColumnsEvent event);
        void visit(ResizeVulnerabilityColumnsEvent event);
    }
    /* Parent event */
    public abstract static class BomExporterEvent extends Event<BomExporterVisitor> {}
    /* Children events */
    public static class ExportContextPreparingEvent extends BomExporterEvent {
        /**
         * Boxed Integer, so a null passed to the factory is kept and returned unchanged by the
         * getter.
         */
        private final Integer numberOfContextElements;

        public ExportContextPreparingEvent(Integer numberOfContextElements) {
            this.numberOfContextElements = numberOfContextElements;
        }

        public Integer getNumberOfContextElements() {
            return numberOfContextElements;
        }

        @Override
        public void accept(BomExporterVisitor visitor) {
            // visit(ExportContextPreparingEvent) is selected only because this has the subclass's
            // static type here. That is why every subclass repeats this same one-line body instead
            // of inheriting it from BomExporterEvent.
            visitor.visit(this);
        }
    }

    public static class ExportContextPreparingIncrementEvent extends BomExporterEvent {
        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ExportBomInfosEvent extends BomExporterEvent {
        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ExportXlsxComponentsEvent extends BomExporterEvent {
        private final Integer numberOfComponents;

        public ExportXlsxComponentsEvent(Integer numberOfComponents) {
            this.numberOfComponents = numberOfComponents;
        }

        public Integer getNumberOfComponents() {
            return numberOfComponents;
        }

        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ExportDocxComponentsEvent extends BomExporterEvent {
        private final Integer numberOfComponents;

        public ExportDocxComponentsEvent(Integer numberOfComponents) {
            this.numberOfComponents = numberOfComponents;
        }

        public Integer getNumberOfComponents() {
            return numberOfComponents;
        }

        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ExportCycloneDxComponentsEvent extends BomExporterEvent {
        /**
         * Long here, whereas the Xlsx and Docx component events keep an Integer count.
         */
        private final Long numberOfComponents;

        public ExportCycloneDxComponentsEvent(Long numberOfComponents) {
            this.numberOfComponents = numberOfComponents;
        }

        public Long getNumberOfComponents() {
            return numberOfComponents;
        }

        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ExportComponentEvent extends BomExporterEvent {
        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Long count, so it can be built from a long total without narrowing.
     */
    public static class ExportComponentsAndFilesEvent extends BomExporterEvent {
        private final Long numberOfComponentsAndFiles;

        public ExportComponentsAndFilesEvent(Long numberOfComponentsAndFiles) {
            this.numberOfComponentsAndFiles = numberOfComponentsAndFiles;
        }

        public Long getNumberOfComponentsAndFiles() {
            return numberOfComponentsAndFiles;
        }

        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ExportComponentOrFileEvent extends BomExporterEvent {
        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ExportXlsxFilesEvent extends BomExporterEvent {
        /**
         * Long count, the only file-count event in this class.
         */
        private final Long numberOfFiles;

        public ExportXlsxFilesEvent(Long numberOfFiles) {
            this.numberOfFiles = numberOfFiles;
        }

        public Long getNumberOfFiles() {
            return numberOfFiles;
        }

        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ExportFileEvent extends BomExporterEvent {
        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ExportXlsxLicencesEvent extends BomExporterEvent {
        /**
         * Primitive int, so this event can never carry a null count.
         */
        private final int numberOfLicences;

        public ExportXlsxLicencesEvent(int numberOfLicences) {
            this.numberOfLicences = numberOfLicences;
        }

        public int getNumberOfLicences() {
            return numberOfLicences;
        }

        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Unlike the Xlsx variant, this class has no static factory above. It is built only through
     * its public constructor, yet it still has its own visitor overload.
     */
    public static class ExportDocxLicencesEvent extends BomExporterEvent {
        private final int numberOfLicences;

        public ExportDocxLicencesEvent(int numberOfLicences) {
            this.numberOfLicences = numberOfLicences;
        }

        public int getNumberOfLicences() {
            return numberOfLicences;
        }

        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ExportLicenceEvent extends BomExporterEvent {
        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ResizeComponentColumnsEvent extends BomExporterEvent {
        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ResizeFileColumnsEvent extends BomExporterEvent {
        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ResizeLicenseColumnsEvent extends BomExporterEvent {
        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ResizeVulnerabilityColumnsEvent extends BomExporterEvent {
        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ExportXlsxKPIsEvent extends BomExporterEvent {
        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ExportDocxKPIsEvent extends BomExporterEvent {
        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ExportVulnerabilitiesEvent extends BomExporterEvent {
        /**
         * Stored boxed but always set from an int and read back as an int. It therefore never
         * holds null, and autoboxing happens on each set and get.
         */
        private final Integer numberOfVulnerabilities;

        public ExportVulnerabilitiesEvent(int numberOfVulnerabilities) {
            this.numberOfVulnerabilities = numberOfVulnerabilities;
        }

        public int getNumberOfVulnerabilities() {
            return numberOfVulnerabilities;
        }

        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ExportVulnerabilityEvent extends BomExporterEvent {
        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ExportXlsxWritingEvent extends BomExporterEvent {
        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ExportDocxWritingEvent extends BomExporterEvent {
        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ExportCycloneDxWritingEvent extends BomExporterEvent {
        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ExportXlsxDownloadingEvent extends BomExporterEvent {
        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class ExportDocxDownloadingEvent extends BomExporterEvent {
        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Like each of the 28 concrete events, this one maps to exactly one overload in
     * BomExporterVisitor through its accept method.
     */
    public static class ExportCycloneDxDownloadingEvent extends BomExporterEvent {
        @Override
        public void accept(BomExporterVisitor visitor) {
            visitor.visit(this);
        }
    }
}
