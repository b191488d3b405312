package com.brinorix.sca.scar.server.autoconfiguration.util;

import com.brinorix.sca.scar.server.application.configuration.ScarServerProperties;

import java.util.Optional;

import org.springframework.boot.autoconfigure.web.ServerProperties;

public final class Browsers {

	private Browsers() {
		throw new AssertionError();
	}

	public static String buildURL(ScarServerProperties scarServerProperties, ServerProperties serverProperties) {
		return "http://localhost:"
		       .concat( String.valueOf( Optional.ofNullable( scarServerProperties )
				       .map( ScarServerProperties::getProxyPort )
				       .filter( p -> p > 0 )
				       .orElseGet( () -> Optional.ofNullable( serverProperties )
						       .map( ServerProperties::getPort )
						       .orElse( 8080 ) ) ) );
	}
}
