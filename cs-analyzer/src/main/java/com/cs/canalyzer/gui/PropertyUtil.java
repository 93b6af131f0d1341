package com.cs.canalyzer.gui;

import com.cs.license.LicenseConst;

/**
 * Which product the program is built as, for texts that name it.
 */
public class PropertyUtil {

	/** true when the program is built as "IRSoft", false for "CSSoft" */
	public static boolean isIRLogoType() {
		// Calling equals on the literal makes a null SOFT_TYPE give false instead of throwing.
		return "IRSoft".equals(LicenseConst.SOFT_TYPE);
	}
}
