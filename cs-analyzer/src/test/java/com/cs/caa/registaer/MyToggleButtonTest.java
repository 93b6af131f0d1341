/*
 * Checks that the toggle button starts with its first icon and caption, shows the second icon and
 * caption when toggled on, and goes back to the first pair when toggled off.
 */
package com.cs.caa.registaer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.ImageIcon;

import org.junit.Test;

public class MyToggleButtonTest {

	private static final String NORMAL = "/org/jdesktop/swingx/plaf/basic/resources/search.gif";
	private static final String ACTIVE = "/org/jdesktop/swingx/plaf/basic/resources/error16.png";

	/**
	 * The icon is matched on the end of its description only, so extra text before the resource
	 * path still matches; the cast fails if the label holds any icon other than an ImageIcon.
	 */
	private static void assertShows(MyToggleButton button, String icon, String caption) {
		assertTrue(((ImageIcon) button.picLabel.getIcon()).getDescription().endsWith(icon));
		assertEquals(caption, button.textLabel.getText());
	}

	@Test
	public void togglingShowsTheActiveIconAndTheSecondCaption() {
		MyToggleButton button = new MyToggleButton(NORMAL, ACTIVE, "Start", "Stop");
		assertShows(button, NORMAL, "Start");
		button.toggleImg(true);
		assertShows(button, ACTIVE, "Stop");
		button.toggleImg(false);
		assertShows(button, NORMAL, "Start");
	}
}
