/*
 * Contract for an exporter turning an export context into document bytes.
 */
package com.brinorix.sca.scar.server.bom.service.export;

import com.brinorix.sca.scar.server.bom.handler.ExporterContext;

public interface ExportSteps {
  byte[] startExport(final ExporterContext context);
}
