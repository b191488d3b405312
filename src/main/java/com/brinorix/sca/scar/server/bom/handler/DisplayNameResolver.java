/*
 * Maps a category reference naming a DefaultCategory constant to that constant's display name,
 * otherwise returning the reference unchanged; an unknown non-blank name makes Enum.valueOf throw
 * IllegalArgumentException.
 */
package com.brinorix.sca.scar.server.bom.handler;

import com.brinorix.sca.scar.server.analyzer.structure.DefaultCategory;
import com.brinorix.sca.scar.server.util.Opt;

public class DisplayNameResolver {
	public String byCategoryReference(String categoryReference) {
		return
			Opt.ofBlankString(categoryReference)
				.map(DefaultCategory::valueOf)
				.map(DefaultCategory::getName)
				.orElse(categoryReference);
		
	}
}
