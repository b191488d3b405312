/*
 * Validates client requests, turns them into preference objects and saves them through the four
 * storage handlers. Table and BOM names are upper-cased and matched against the TableDefinition
 * and BomType enums before any handler is used. The scanner, BOM and review-step getters fall back
 * to fresh defaults that are not saved, while missing table preferences raise an error. Handlers
 * return the stored instances, so those objects are changed only after validation passes.
 */
package com.brinorix.sca.scar.server.preference.service;

import com.brinorix.sca.scar.server.preference.domain.BomPreferences;
import com.brinorix.sca.scar.server.preference.domain.BomType;
import com.brinorix.sca.scar.server.preference.domain.ReviewStep;
import com.brinorix.sca.scar.server.preference.domain.ScannerPreferences;
import com.brinorix.sca.scar.server.preference.domain.TableDefinition;
import com.brinorix.sca.scar.server.preference.domain.TablePreferences;
import com.brinorix.sca.scar.server.preference.exception.TablePreferencesNotFoundException;
import com.brinorix.sca.scar.server.preference.handler.BomPreferencesHandler;
import com.brinorix.sca.scar.server.preference.handler.ReviewStepsHandler;
import com.brinorix.sca.scar.server.preference.handler.ScannerPreferencesHandler;
import com.brinorix.sca.scar.server.preference.handler.TablePreferencesHandler;
import com.brinorix.sca.scar.server.preference.model.request.BomPreferencesRequest;
import com.brinorix.sca.scar.server.preference.model.request.ScannerPreferencesRequest;
import com.brinorix.sca.scar.server.preference.model.request.TablePreferencesRequest;
import com.brinorix.sca.util.java.Suppliers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;

/**
 * Handles Interaction and Configuration Preferences
 */
public class PreferencesService {

    private static final Integer DEFAULT_ROWS_PER_PAGE = 25;

    private final ScannerPreferencesHandler scannerPrefsHandler;

    private final TablePreferencesHandler tablePrefsHandler;

    private final BomPreferencesHandler bomPreferencesHandler;

    private final ReviewStepsHandler reviewStepsHandler;


    public PreferencesService(ScannerPreferencesHandler scannerPrefsHandler
            , TablePreferencesHandler tablePrefsHandler
            , BomPreferencesHandler bomPreferencesHandler
            , ReviewStepsHandler reviewStepsHandler) {
        this.scannerPrefsHandler = scannerPrefsHandler;
        this.tablePrefsHandler = tablePrefsHandler;
        this.bomPreferencesHandler = bomPreferencesHandler;
        this.reviewStepsHandler = reviewStepsHandler;
    }

    /* ---------------------- Scanner Prefs ---------------------- */

    public ScannerPreferences getScannerPreferences() {
        // The default object is new and not stored, and nothing is written until
        // updateScannerPreferences runs.
        return (ScannerPreferences) this.scannerPrefsHandler.getPreferences().orElse(new ScannerPreferences());
    }

    public void updateScannerPreferences(ScannerPreferencesRequest request) {
        // A new object replaces the stored entry, so both ids are overwritten even when one is
        // null; a null request throws NullPointerException.
        ScannerPreferences prefs = new ScannerPreferences();
        prefs.setRootFolderId(request.getRootFolderId());
        prefs.setLocalRepositoryFolderId(request.getLocalRepositoryFolderId());

        this.scannerPrefsHandler.setPreferences(prefs);
    }

    /* ---------------------- Table Preferences ---------------------- */

    public TablePreferences getTablePreferences(String tableName) {
        // Validate path variable
        TableDefinition definition = this.validTable(tableName);

        // No default is built here: an unsaved table raises TablePreferencesNotFoundException with
        // the enum constant's name.
        return this.tablePrefsHandler.findByTableName(definition.name()).orElseThrow(() -> new TablePreferencesNotFoundException(definition.name()));
    }

    /**
     * Each requested column is looked up in the definition, and an undefined one fails with
     * Unknown column and its name; each column that is found is removed from the required set.
     * With required {id, name}, the columns [id, size] fail on size, [id] fails with Missing
     * required columns, and [name, id] passes. Duplicates stay in the list. A null request or
     * column list counts as no columns, which passes only when the table has no required columns.
     */
    public void updateTablePreferences(String tableName, TablePreferencesRequest request) {
        // Validate table name param
        TableDefinition definition = this.validTable(tableName);

        // Get or Create Table Preferences
        TablePreferences preferences = this.tablePrefsHandler.findByTableName(definition.name()).orElse(new TablePreferences());

        // Null-safe
        Optional<TablePreferencesRequest> oRequest = Optional.ofNullable(request);

        // Required columns
        Set<TableDefinition.ColumnDef> required = definition.getRequiredColumnDefs();

        // Set request columns definitions
        LinkedList<String> columns = oRequest.map(TablePreferencesRequest::getColumns).orElseGet(LinkedList::new).stream().map(c -> definition.getColumn(c).orElseThrow(Suppliers.illegalArgument("Unknown column '" + c + "'"))).peek(required::remove).map(TableDefinition.ColumnDef::getName).collect(Collectors.toCollection(LinkedList::new));

        // Validate all required columns were in the request
        Optional.of(required).filter(Collection::isEmpty).orElseThrow(Suppliers.illegalArgument("Missing required columns"));

        // Set rows per page and columns only once the request is valid: the stored preferences object is shared
        preferences.setRowsPerPage(oRequest.map(TablePreferencesRequest::getRowsPerPage).orElse(DEFAULT_ROWS_PER_PAGE));
        // The list holds the ColumnDef names, not the raw request strings.
        preferences.setColumns(columns);

        // Update preferences
        tablePrefsHandler.setTablePreferences(preferences);
    }

    /**
     * Upper-cases the name, so 'components' would match a constant named COMPONENTS.
     * EnumUtils.getEnum gives null for an unknown name, which becomes the Unknown table name
     * failure, and a null name throws NullPointerException.
     */
    private TableDefinition validTable(String tableName) {
        // Validate table name param
        return Optional.ofNullable(EnumUtils.getEnum(TableDefinition.class, tableName.toUpperCase()))
                .orElseThrow(Suppliers.illegalArgument("Unknown table name"));
    }

    /* ---------------------- BOM Preferences ---------------------- */

    public BomPreferences getBomPreferences(String type) {
        BomType bomType = this.validBomType(type);
        // The fallback carries the type name but is not saved.
        return bomPreferencesHandler.findByType(bomType.name()).orElse(new BomPreferences(bomType.name()));
    }

    public void updateBomPreferences(String type, BomPreferencesRequest request) {
        BomType bomType = this.validBomType(type);
        // Built fresh rather than merged, so every flag comes from the request; a null request
        // throws NullPointerException.
        BomPreferences prefs = new BomPreferences(bomType.name());

        prefs.setMoveSplitComponents(request.isMoveSplitComponents());
        prefs.setMoveMergedComponents(request.isMoveMergedComponents());
        prefs.setDefaultComponentLicensePropagation(request.isDefaultComponentLicensePropagation());
        prefs.setDefaultFileLicensePropagation(request.isDefaultFileLicensePropagation());

        // For types other than CATALOG, this flag keeps whatever value a new BomPreferences starts
        // with.
        if (BomType.CATALOG.equals(bomType)) { prefs.setDefaultLinkedComponentPropagation(request.isDefaultLinkedComponentPropagation()); }

        bomPreferencesHandler.updateBomPrefs(prefs);
    }

    private BomType validBomType(String type) {
        // Uses the same upper-cased enum match as validTable, failing with Unknown type.
        return Optional.ofNullable(EnumUtils.getEnum(BomType.class, type.toUpperCase())).orElseThrow(Suppliers.illegalArgument("Unknown type"));
    }

    /* ---------------------- Review Steps ---------------------- */

    public List<ReviewStep> getReviewSteps() {
        // Returns a new mutable list when nothing is stored; otherwise it returns the stored list
        // itself.
        return this.reviewStepsHandler.getSteps().orElse(new ArrayList<>());
    }

    public Optional<ReviewStep> findReviewStep(int index) {
        // Matches on each step's own index value, not its list position, and returns the first
        // match; with no stored steps the result is empty.
        return this.reviewStepsHandler.getSteps().orElse(List.of()).stream().filter(s -> s.getIndex().equals(index)).findFirst();
    }
}
