/*
 * Holds six-digit RGB hex strings for export colours, returns them as ordered palettes for each
 * chart kind, and decodes hex to bytes, turning a decode failure into null.
 */
package com.brinorix.sca.scar.server.bom.service.export.utils;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class ColorUtils {

	public static final String GREEN_COLOR = "8DC53E";
	public static final String YELLOW_COLOR = "EDDD1F";
	public static final String ORANGE_COLOR = "FFA500";
	public static final String RED_COLOR = "F50F50";
	public static final String PURPLE_COLOR = "BA55D3";
	public static final String BLUE_COLOR = "4AA3DF";
	public static final String LIGHT_BLUE_COLOR = "E6F7FF";
	
	public static final String BLACK_COLOR = "000000";
	public static final String WHITE_COLOR = "FFFFFF";
	
	public static final String GREY_COLOR = "7F7F7F";
	
	public static final String LIGHT_GREY_COLOR = "A9A9A9";
	
	/**
	 * Each palette getter builds a new array, so callers may change their copy; this one lists the
	 * same colours in the same order as the YES, CONDITIONAL, NO, UNKNOWN and NONE entries of
	 * XlsxColorUtils' compliance map.
	 */
	public static String[] getComplianceColors() {
		return new String[] { GREEN_COLOR, ORANGE_COLOR, RED_COLOR, LIGHT_GREY_COLOR, GREY_COLOR };
	}

	public static String[] getObsolescenceColors() {
		return new String[] { PURPLE_COLOR, RED_COLOR, ORANGE_COLOR, YELLOW_COLOR, GREEN_COLOR, LIGHT_GREY_COLOR };
	}

	public static String[] getVulnerabilitiesColors() {
		return new String[] { PURPLE_COLOR, RED_COLOR, ORANGE_COLOR, YELLOW_COLOR, GREEN_COLOR, LIGHT_GREY_COLOR };
	}

	public static String[] getCategoryColors() {
		return new String[] { BLUE_COLOR, GREEN_COLOR, ORANGE_COLOR, PURPLE_COLOR, LIGHT_GREY_COLOR };
	}

	public static String[] getGlobalCountsColors() {
		return new String[] { GREEN_COLOR, ORANGE_COLOR, PURPLE_COLOR, RED_COLOR };
	}
	
	public static String[] getSourcesColors() {
		return new String[] { GREEN_COLOR, ORANGE_COLOR, PURPLE_COLOR, BLUE_COLOR, GREY_COLOR };
	}
	
	/**
	 * Each pair of hex digits becomes one byte, so "8DC53E" gives 0x8D, 0xC5, 0x3E; odd length or
	 * a non-hex character returns null, so callers must check.
	 */
	public static byte[] safeDecodeHex(String hexColor) {
		try {
			return Hex.decodeHex(hexColor);
		} catch (DecoderException ignore) {
		}
		return null;
	}

}
