package com.brinorix.sca.scar.server.core.component;

/**
 * A component recording the running status of the server.
 */
public class ServerStatusHolder {

	/**
	 * Every new holder starts as STARTING until a caller moves it to READY or RESTARTING.
	 */
	private ServerStatus status = ServerStatus.STARTING;

	public ServerStatus getStatus() {

		return status;
	}

	/**
	 * No null check is made, so a null status is stored and later returned as is.
	 */
	public void setStatus(final ServerStatus status) {

		this.status = status;
	}

	/**
	 * Indicates the running status of the server.
	 */
	public static enum ServerStatus {

		/**
		 * The server is starting.
		 */
		STARTING,

		/**
		 * The server is fully initialized and ready.
		 */
		READY,

		/**
		 * The server is restarting.
		 */
		RESTARTING
	}
}
