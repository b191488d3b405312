/*
 * Static factories and event classes that report BOM creation progress to a visitor. Each concrete
 * event's accept calls visitor.visit(this); Java resolves that call at compile time to the
 * overload for the event's own class, so a BomCreatorVisitor handles every kind without casts. All
 * event constructors are private, so code outside this class can only obtain events through the
 * factories. Scanner events carry the scanner that produced them, and Read also carries a
 * progression value.
 */
package com.brinorix.sca.scar.server.analyzer;

import com.brinorix.sca.scar.server.analyzer.scanner.Scanner;
import com.brinorix.sca.scar.server.util.event.Event;

public final class BomCreatorEvents {

    public static CdxParsingEvent cdxParsing() {
        return new CdxParsingEvent();
    }

    public static CdxMappingEvent cdxMapping() {
        return new CdxMappingEvent();
    }

    public static ConfigureCreator configureCreator() {
        return new ConfigureCreator();
    }

    /**
     * BomCreator calls this once per chosen scanner, before any scanner runs.
     */
    public static <SCANNER extends Scanner> AddScan<SCANNER> addScan(SCANNER scanner) {
        return new AddScan<>(scanner);
    }

    public static <SCANNER extends Scanner> Scan<SCANNER> scan(SCANNER scanner) {
        return new Scan<>(scanner);
    }

    /**
     * The progression is stored as given, with no range check, and may be null.
     */
    public static <SCANNER extends Scanner> Read<SCANNER> read(SCANNER scanner, Double progression) {
        return new Read<>(scanner, progression);
    }

    /**
     * Throws even when reached by reflection, so the class only serves as a holder for static
     * members.
     */
    private BomCreatorEvents() {
        throw new AssertionError();
    }

    /*
       Visitor of the BOM creator events
     */
    public interface BomCreatorVisitor extends Event.EventVisitor {

        /**
         * Declares one overload per concrete event class; adding an event class means adding an
         * overload here and an accept that calls it.
         */
        void visit(CdxParsingEvent event);

        void visit(CdxMappingEvent event);

        void visit(ConfigureCreator event);

        <SCANNER extends Scanner> void visit(AddScan<SCANNER> event);

        <SCANNER extends Scanner> void visit(Scan<SCANNER> event);

        <SCANNER extends Scanner> void visit(Read<SCANNER> event);

    }

    /*
      Classes: Dedicated classes to supply more information
     */
    public static abstract class BomCreatorEvent extends Event<BomCreatorVisitor> {

        /**
         * Re-declared abstract so every concrete event must supply its own visit(this) call, which
         * selects the matching overload.
         */
        @Override
        public abstract void accept(BomCreatorVisitor visitor);

    }

    public static class ConfigureCreator extends BomCreatorEvent {

        private ConfigureCreator() {

        }

        @Override
        public void accept(BomCreatorVisitor visitor) {
            // this has static type ConfigureCreator here, so this call binds to
            // visit(ConfigureCreator).
            visitor.visit(this);
        }
    }


    /*
        CycloneDX parsing
     */
    public static class CdxParsingEvent extends BomCreatorEvent {

        private CdxParsingEvent() {

        }

        @Override
        public void accept(BomCreatorVisitor visitor) {
            visitor.visit(this);
        }

    }

    /*
        CycloneDX mapping
     */
    public static class CdxMappingEvent extends BomCreatorEvent {

        private CdxMappingEvent() {

        }

        @Override
        public void accept(BomCreatorVisitor visitor) {
            visitor.visit(this);
        }

    }

    /*
      Scanner
     */
    public static abstract class BomCreatorScannerEvent<SCANNER extends Scanner> extends BomCreatorEvent {

        /**
         * Set once by the subclass constructor and never changed; it is not checked and may be
         * null.
         */
        private final SCANNER scanner;

        protected BomCreatorScannerEvent(SCANNER scanner) {
            this.scanner = scanner;
        }


        public SCANNER getScanner() {
            return scanner;
        }


    }

    public static class AddScan<SCANNER extends Scanner> extends BomCreatorScannerEvent<SCANNER> {

        private AddScan(SCANNER scanner) {
            super(scanner);
        }

        @Override
        public void accept(BomCreatorVisitor visitor) {
            visitor.visit(this);
        }

    }

    public static class Scan<SCANNER extends Scanner> extends BomCreatorScannerEvent<SCANNER> {

        private Scan(SCANNER scanner) {
            super(scanner);
        }

        @Override
        public void accept(BomCreatorVisitor visitor) {
            visitor.visit(this);
        }

    }

    public static class Read<SCANNER extends Scanner> extends BomCreatorScannerEvent<SCANNER> {

        /**
         * Boxed, so a caller can pass null to mean no progression value.
         */
        private final Double progression;

        private Read(SCANNER scanner, Double progression) {
            super(scanner);
            this.progression = progression;
        }

        public Double getProgression() {
            return progression;
        }

        @Override
        public void accept(BomCreatorVisitor visitor) {
            visitor.visit(this);
        }

    }


}
