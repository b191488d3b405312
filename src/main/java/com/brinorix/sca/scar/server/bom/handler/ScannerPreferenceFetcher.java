/*
 * Returns the local repository folder id from scanner preferences, decoded by
 * Normalizes.decodeBase64URL, or null when no preferences or no folder id are present.
 */
package com.brinorix.sca.scar.server.bom.handler;

import com.brinorix.sca.scar.server.preference.domain.ScannerPreferences;
import com.brinorix.sca.scar.server.preference.handler.ScannerPreferencesHandler;
import com.brinorix.sca.scar.server.util.Normalizes;

public class ScannerPreferenceFetcher {
	private final ScannerPreferencesHandler scannerPreferencesHandler;

	public ScannerPreferenceFetcher(ScannerPreferencesHandler scannerPreferencesHandler) {
		this.scannerPreferencesHandler = scannerPreferencesHandler;
	}

	public String getLocalRepository() {
		return scannerPreferencesHandler.getPreferences().map(ScannerPreferences::getLocalRepositoryFolderId)
				.map(Normalizes::decodeBase64URL).orElse(null);
	}
}
