/*
 * Maps export labels to three-byte RGB colours, decoded once at class load from ColorUtils' hex
 * strings; the labels are risk levels, component categories, obsolescence, compliance states and
 * file sources. Each public method returns a lookup over one fixed map. Any label missing from
 * that map, including null or a different letter case, gets the light grey of RISK_UNKNOWN. The
 * returned byte arrays are shared instances, so writing into one changes that colour for every
 * later lookup.
 */
package com.brinorix.sca.scar.server.bom.service.export.utils;

import static com.brinorix.sca.scar.server.bom.service.export.utils.ColorUtils.GREEN_COLOR;
import static com.brinorix.sca.scar.server.bom.service.export.utils.ColorUtils.GREY_COLOR;
import static com.brinorix.sca.scar.server.bom.service.export.utils.ColorUtils.LIGHT_GREY_COLOR;
import static com.brinorix.sca.scar.server.bom.service.export.utils.ColorUtils.ORANGE_COLOR;
import static com.brinorix.sca.scar.server.bom.service.export.utils.ColorUtils.PURPLE_COLOR;
import static com.brinorix.sca.scar.server.bom.service.export.utils.ColorUtils.RED_COLOR;
import static com.brinorix.sca.scar.server.bom.service.export.utils.ColorUtils.YELLOW_COLOR;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class XlsxColorUtils {

	/**
	 * Same decoder as ColorUtils.safeDecodeHex: two hex digits give one byte, and bad input yields
	 * null rather than an exception.
	 */
	public static byte[] safeDecodeHex(String hexColor) {
		try {
			return Hex.decodeHex(hexColor);
		} catch (DecoderException ignore) {
		}
		return null;
	}

	/**
	 * Static fields initialise in textual order, so these arrays must stay above the static blocks
	 * below; moved beneath them, the maps would store null.
	 */
	private static final byte[] RISK_CRITICAL = safeDecodeHex(PURPLE_COLOR);
	private static final byte[] RISK_HIGH = safeDecodeHex(RED_COLOR);
	private static final byte[] RISK_MEDIUM = safeDecodeHex(ORANGE_COLOR);
	private static final byte[] RISK_LOW = safeDecodeHex(YELLOW_COLOR);
	private static final byte[] RISK_NONE = safeDecodeHex(GREEN_COLOR);
	private static final byte[] RISK_UNKNOWN = safeDecodeHex(LIGHT_GREY_COLOR);
	
	/**
	 * Grey, distinct from the light grey used for UNKNOWN, marks the compliance state NONE.
	 */
	private static final byte[] COMPLIANCE_NONE = safeDecodeHex(GREY_COLOR);

	private static final Map<String, byte[]> RISK_COLORS;

	static {
		RISK_COLORS = new HashMap<>();
		RISK_COLORS.put("CRITICAL", RISK_CRITICAL);
		RISK_COLORS.put("HIGH", RISK_HIGH);
		RISK_COLORS.put("MEDIUM", RISK_MEDIUM);
		RISK_COLORS.put("LOW", RISK_LOW);
		RISK_COLORS.put("NONE", RISK_NONE);
		RISK_COLORS.put("UNKNOWN", RISK_UNKNOWN);
	}

	private static final Map<String, byte[]> CATEGORY_COLORS;

	static {
		CATEGORY_COLORS = new HashMap<>();
		// These literals repeat ColorUtils' BLUE, GREEN, ORANGE, PURPLE and LIGHT_GREY values
		// instead of referencing them, so changing those constants does not reach this map.
		CATEGORY_COLORS.put("PROPRIETARY", safeDecodeHex("4AA3DF"));
		CATEGORY_COLORS.put("OPENSOURCE", safeDecodeHex("8DC53E"));
		CATEGORY_COLORS.put("SANDBOX", safeDecodeHex("FFA500"));
		CATEGORY_COLORS.put("EXCLUDED", safeDecodeHex("BA55D3"));
		CATEGORY_COLORS.put("UNDEFINED", safeDecodeHex("A9A9A9"));
	}

	private static final Map<String, byte[]> OBSOLESCENCE_COLORS;

	static {
		OBSOLESCENCE_COLORS = new HashMap<>();
		// Obsolescence reuses the risk colours: OUTDATED takes the critical purple and UPTODATE
		// the green of NONE.
		OBSOLESCENCE_COLORS.put("OUTDATED", RISK_CRITICAL);
		OBSOLESCENCE_COLORS.put("HIGH", RISK_HIGH);
		OBSOLESCENCE_COLORS.put("MEDIUM", RISK_MEDIUM);
		OBSOLESCENCE_COLORS.put("LOW", RISK_LOW);
		OBSOLESCENCE_COLORS.put("UPTODATE", RISK_NONE);
		OBSOLESCENCE_COLORS.put("UNKNOWN", RISK_UNKNOWN);
	}

	private static final Map<String, byte[]> COMPLIANCE_COLORS;

	static {
		COMPLIANCE_COLORS = new HashMap<>();
		COMPLIANCE_COLORS.put("YES", RISK_NONE);
		COMPLIANCE_COLORS.put("CONDITIONAL", RISK_MEDIUM);
		COMPLIANCE_COLORS.put("NO", RISK_HIGH);
		COMPLIANCE_COLORS.put("UNKNOWN", RISK_UNKNOWN);
		COMPLIANCE_COLORS.put("NONE", COMPLIANCE_NONE);
	}
	
	private static final Map<String, byte[]> SOURCE_COLORS;

	static {
		SOURCE_COLORS = new HashMap<>();
		// Literal copies of ColorUtils' GREEN, ORANGE, PURPLE and BLUE, so these too do not follow
		// changes to those constants.
		SOURCE_COLORS.put("LOCAL", safeDecodeHex("8DC53E"));
		SOURCE_COLORS.put("PREVIOUS", safeDecodeHex("FFA500"));
		SOURCE_COLORS.put("CATALOG", safeDecodeHex("BA55D3"));
		SOURCE_COLORS.put("SCA", safeDecodeHex("4AA3DF"));
	}
	

	public static Function<String, byte[]> risk() {
		// For example apply("HIGH") gives the bytes of F50F50, while "high" or "SEVERE" fall back
		// to RISK_UNKNOWN.
		return c -> RISK_COLORS.getOrDefault(c, RISK_UNKNOWN);
	}

	public static Function<String, byte[]> componentCategories() {
		return c -> CATEGORY_COLORS.getOrDefault(c, RISK_UNKNOWN);
	}

	public static Function<String, byte[]> componentObsolescence() {
		return c -> OBSOLESCENCE_COLORS.getOrDefault(c, RISK_UNKNOWN);
	}

	public static Function<String, byte[]> componentCompliance() {
		return c -> COMPLIANCE_COLORS.getOrDefault(c, RISK_UNKNOWN);
	}
	
	public static Function<String, byte[]> fileSources() {
		return c -> SOURCE_COLORS.getOrDefault(c, RISK_UNKNOWN);
	}

	/**
	 * Throws even when reached through reflection, so the class is only used through its static
	 * members.
	 */
	private XlsxColorUtils() {
		throw new AssertionError();
	}

}
