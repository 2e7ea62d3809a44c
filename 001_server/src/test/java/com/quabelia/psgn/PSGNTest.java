package com.quabelia.psgn;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PSGNTest extends PSGNTestCase {

	@Test
	public void testModeToastsEachAction() {
		PSGN.setProperty("TEST_MODE", "1", activity);
		PSGN.doAction(PSGNConst.PSGN_HIDE_ICON);
		assertEquals("TEST MODE::: doAction(PSGN_HIDE_ICON)", ShadowToast.getTextOfLatestToast());
	}
}
