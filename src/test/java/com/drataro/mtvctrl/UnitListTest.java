package com.drataro.mtvctrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The list screen's jobs (../shared/JOBS.md 1-6 and 15) against the stand-in units. */
@RunWith(RobolectricTestRunner.class)
public class UnitListTest {
	Host host;

	/**
	 * Runs after every test, failed ones too; each test must have assigned host, or close throws a
	 * NullPointerException.
	 */
	@After
	public void close() throws Exception {
		host.close();
		Host.unitsBack();
	}

	/**
	 * The two units may be listed in either order, so this checks the count and membership, not
	 * positions.
	 */
	private void assertFound() throws Exception {
		host.searched();
		List<String> names = host.listed();
		assertEquals(2, names.size());
		assertTrue(names.containsAll(List.of("Living Room", "Bedroom")));
	}

	/**
	 * Both units are silenced before the Host exists, so its first search finds nothing and ends
	 * in the ping dialog.
	 */
	private void launchWithNoUnitAnswering() throws Exception {
		Host.units("drop", "0");
		Host.units("drop", "1");
		host = new Host();
		host.searched();
	}

	@Test
	public void findUnitsListsEachPoweredOnUnitOnce() throws Exception {
		host = new Host();
		assertTrue(Host.unitLog(2).contains("ping from"));
		assertFound();
		assertEquals(null, Host.alert());
	}

	@Test
	public void nothingFoundOffersRetryAndQuit() throws Exception {
		launchWithNoUnitAnswering();
		assertEquals(host.App.getString(R.string.R_PING_ERROR), Host.alert());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.App.getString(R.string.R_PING_CONTENT), shadowOf(dialog).getMessage().toString());
		// Units come back before Retry, so the repeated search finds both.
		Host.unitsBack();
		Host.click(DialogInterface.BUTTON_NEUTRAL);
		assertFound();
		host.close();
		launchWithNoUnitAnswering();
		Host.click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.UnitList.get().isFinishing());
	}

	@Test
	public void networkDownShowsTheErrorAndRetryWorks() throws Exception {
		Host.units("netdown");
		host = new Host();
		host.searched();
		String net = host.App.getString(R.string.R_NET_ERROR);
		// The network error dialog need not be the latest one shown, so every shown dialog is
		// searched by its title.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> net.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))));
		assertNotNull(Host.alert());
		assertFalse(host.UnitList.get().isFinishing());
		Host.units("netup");
		Host.click(DialogInterface.BUTTON_NEUTRAL);
		assertFound();
	}

	@Test
	public void demoOpensTheRemoteThatSendsNothing() throws Exception {
		launchWithNoUnitAnswering();
		// Unit 0 answers again, so any key the demo remote sent would show in its log.
		Host.units("back", "0");
		Host.click(DialogInterface.BUTTON_POSITIVE);
		RemoteOutput remote = host.openRemote();
		assertEquals("DemoUnit", host.title());
		remote.findViewById(R.id.IDButtonPwr).performClick();
		host.idle(500);
		assertFalse(Host.unitLog(0).contains("key"));
		host.leaveRemote();
		assertTrue(host.UnitList.get().isFinishing());
	}

	@Test
	public void refreshSearchesAgain() throws Exception {
		host = new Host();
		assertFound();
		// Menu item 0 starts a new search, which empties the list until the answers arrive.
		shadowOf(host.UnitList.get()).clickMenuItem(0);
		assertEquals(0, host.listed().size());
		assertFound();
	}

	@Test
	public void tappingARowOpensThatUnitAndSelectsIt() throws Exception {
		host = new Host();
		assertFound();
		RemoteOutput remote = host.tap("Bedroom");
		assertEquals("Bedroom", host.title());
		assertArrayEquals("CPU0000BEDROOM02".getBytes(), host.AppData.LastSelectedUnitID);
	}

	/** The scroll that the record of the unit in mtvdb holds. */
	private int keptScroll(String cpu) throws Exception {
		// The file opens with the 16-byte CPU ID of the last selected unit.
		byte[] db = host.App.openFileInput("mtvdb").readAllBytes();
		assertEquals(cpu, new String(db, 0, 16));
		// ISO-8859-1 maps each byte to one char, so the string index is the byte offset; searching
		// from 16 skips that leading ID. If the record starts at 40, the scroll is read from bytes
		// 63 to 66.
		int at = new String(db, StandardCharsets.ISO_8859_1).indexOf(cpu, 16);
		return ByteBuffer.wrap(db, at + 23, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	@Test
	public void lastSelectedUnitAutoRunsAndSettingsAreKept() throws Exception {
		// an earlier copy into mtvdb was cut off before it wrote anything
		RuntimeEnvironment.getApplication().openFileOutput("mtvdb", 0).close();
		host = new Host();
		assertFound();
		RemoteOutput remote = host.tap("Bedroom");
		host.AppData.setRatio(0.25f);
		host.AppData.setSkin((byte) 1);
		host.AppData.setScaleLock(true);
		// Dragging from y 300 up to y 150 scrolls at least 150, as the next check expects.
		Host.drag(remote, 5, 300, 5, 150);
		host.close();
		int kept = keptScroll("CPU0000BEDROOM02");
		assertTrue(kept >= 150);
		host = new Host();
		// The remote opens on its own after the search, so this polls for up to 6000 ms.
		assertTrue(host.await(() -> host.openRemote() != null, 6000));
		assertEquals("Bedroom", host.title());
		int at = host.AppData.getUnit();
		assertEquals(0.25f, host.AppData.getRatio(at), 0);
		assertEquals(1, host.AppData.getSkin(at));
		assertTrue(host.AppData.getScaleLock(at));
		assertFalse(host.AppData.getShakeLock(at));
		assertEquals(kept, host.AppData.getScrollpos(at));
		host.idle(0);
		// Idling lets the layout apply the restored scroll before it is read.
		assertEquals(kept, host.page().findViewById(R.id.IDZScrollLayout).getScrollY());
		host.close();
		assertEquals(kept, keptScroll("CPU0000BEDROOM02"));
	}
}
