/*
 * Turns an OrientDB concurrent-modification failure into the server's ConflictException with the
 * fixed code "concurrency_conflict", keeping the original exception as its cause.
 */
package com.brinorix.sca.scar.server.orientdb.exception;

import com.brinorix.sca.scar.server.core.exception.ConflictException;
import com.orientechnologies.orient.core.exception.OConcurrentModificationException;

public class ConcurrencyConflictException extends ConflictException {

	public ConcurrencyConflictException(OConcurrentModificationException exception) {
		super("concurrency_conflict", "Unexpected concurrency error", exception);
	}

}
