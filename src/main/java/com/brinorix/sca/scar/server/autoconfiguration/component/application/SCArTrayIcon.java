/*
 * System tray icon whose popup menu opens the server URL in a browser or disconnects the server.
 * Disconnect notifies through the broadcaster, exits the Spring context with status 0 and removes
 * the icon. Construction loads the icon image from the classpath and adds the icon to the system
 * tray, so creating an instance has that visible side effect.
 */
package com.brinorix.sca.scar.server.autoconfiguration.component.application;

import com.brinorix.sca.scar.server.api.handler.DisconnectBroadcaster;
import com.brinorix.sca.util.java.Args;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

public class SCArTrayIcon extends TrayIcon {

	private static final Logger LOGGER = SCALoggerFactory.getLogger( SCArTrayIcon.class );

	private static final String IMAGE_PATH = "/tray.png";
	private static final String TOOLTIP = "SBOM Manager";

	private final SystemTray tray;
	private final ConfigurableApplicationContext applicationContext;
	private final String url;
	private final DisconnectBroadcaster notifier;

	public SCArTrayIcon(ConfigurableApplicationContext applicationContext, String url,
						DisconnectBroadcaster notifier) throws AWTException {
		// The image is loaded inside the super call, before any field is set, and a missing
		// resource throws RuntimeException at this point.
		super( createImage( IMAGE_PATH, TOOLTIP ), TOOLTIP );
		this.applicationContext = applicationContext;
		this.url = Args.notBlank( url );
		this.notifier = notifier;
		this.tray = SystemTray.getSystemTray();
		setup();
	}

	private void setup() throws AWTException {
		final PopupMenu popup = new PopupMenu();
		final MenuItem browse = new MenuItem( "Open browser" );

		browse.addActionListener( browse() );
		popup.add( browse );

		final MenuItem disconnect = new MenuItem( "Disconnect server" );
		disconnect.addActionListener( disconnect() );
		popup.add( disconnect );

		this.setPopupMenu( popup );
		// Adding to the tray may throw AWTException, which the constructor passes on.
		tray.add( this );
	}

	private ActionListener browse() {
		return event -> {
			// Without Desktop support this falls back to running rundll32 with the URL; failures
			// on either path are only logged.
			if( Desktop.isDesktopSupported() ) {
				final Desktop desktop = Desktop.getDesktop();
				try {
					desktop.browse( new URI( url ) );
				} catch( IOException | URISyntaxException e ) {
					LOGGER.error( "Unable to open browser", e );
				}
			} else {
				final Runtime runtime = Runtime.getRuntime();
				try {
					runtime.exec( "rundll32 url.dll,FileProtocolHandler " + url );
				} catch( IOException e ) {
					LOGGER.error( "Unable to open browser", e );
				}
			}
		};
	}

	private ActionListener disconnect() {
		return event -> {
			notifier.notifyDisconnect();
			// The disconnect notification is sent first, while the context is still open, and exit
			// code 0 marks a normal shutdown.
			SpringApplication.exit( applicationContext, () -> 0 );
			remove();
		};
	}

	public void remove() {
		tray.remove( this );
	}

	/**
	 * The path is resolved through Class.getResource, so a leading slash makes it relative to the
	 * classpath root rather than this class's package.
	 */
	protected static Image createImage(final String path, final String description) {
		final URL imageURL = SCArTrayIcon.class.getResource( path );

		if( imageURL == null ) {
			LOGGER.error( "Failed to create image. Resource not found: " + path );
			throw new RuntimeException();
		}

		return new ImageIcon( imageURL, description ).getImage();
	}
}
