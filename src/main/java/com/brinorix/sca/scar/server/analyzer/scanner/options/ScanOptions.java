package com.brinorix.sca.scar.server.analyzer.scanner.options;

/**
 * Base of the options a scanner is built with. The options are part of the wizard configuration,
 * which is stored as JSON with the BOM, so every subclass is a plain bean.
 */
public abstract class ScanOptions {
}
