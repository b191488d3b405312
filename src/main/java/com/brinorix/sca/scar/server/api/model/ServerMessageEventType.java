/*
 * Lists the kinds of server-sent events for BOM export, import, build and delete, catalog
 * additions, connection state and disconnect.
 */
package com.brinorix.sca.scar.server.api.model;

/**
 * Enumeration of the possible SSE events.
 *
 */
public enum ServerMessageEventType {
	update_bom_export, //
	update_exporter_status, //
	finish_bom_export, //
	update_bom_import, //
	update_importer_status, //
	finish_bom_import, //
	update_bom_build, //
	finish_bom_build, //
	update_builder_status, //
	finish_bom_delete, //
	finish_catalog_add, //
	connection_state, //
	disconnect;
}
