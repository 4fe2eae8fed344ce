package com.drataro.mtvctrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs the app as a user does, from the launcher screen mtvctrl, in its host
 * Robolectric against the stand-in units, and prints what the screen shows. A run, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		Host host = new Host();
		host.searched();
		String alert = Host.alert();
		System.out.println(alert != null ? "Dialog: " + alert : "Units: " + String.join(", ", host.listed()));
		if (host.openRemote() != null)
			System.out.println("Auto-run: remote of " + host.AppData.getUnitName());
		host.close();
	}
}
