/*
 * Fixed set of permissions, each tied to a dotted string name; valueOfName finds constants by that
 * name through a map built once when the class loads.
 */
package com.brinorix.sca.scar.server.user.domain;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public enum UserPermission {

	VULNERABILITY_READ("vulnerability.read"),
	VULNERABILITY_WRITE("vulnerability.write"),
	LICENSE_READ("license.read"),
	LICENSE_WRITE("license.write"),
	CATALOG_READ("catalog.read"),
	CATALOG_WRITE("catalog.write"),
	BOM_READ("bom.read"),
	BOM_WRITE("bom.write"),
	USER_READ("user.read"),
	USER_WRITE("user.write");

	private static final Map<String, UserPermission> BY_NAME = new HashMap<>();
	static {
		// Filled from values() after every constant exists, so for example "bom.read" maps to
		// BOM_READ.
		for (UserPermission permission : UserPermission.values()) BY_NAME.put(permission.name, permission);
	}

	private final String name;

	public static UserPermission valueOfName(String name) {
		// Unknown or null names miss the map and throw IllegalArgumentException.
		return Optional.ofNullable(BY_NAME.get(name)).orElseThrow(() -> new IllegalArgumentException("No such permission : " + UserPermission.class.getCanonicalName() + "." + name));
	}

	UserPermission(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Returns the dotted name rather than the constant name, so string concatenation yields
		// "user.write" instead of USER_WRITE.
		return this.name;
	}
}
