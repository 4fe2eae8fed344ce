/*
 * Checks the rules under the remote and the list directly: parsing of a unit's answer in UnitObj,
 * packet checks and unit adding in commservice, the settings file written by mtvctrlapp, and the
 * remote's page window, pinch limits and swipe handling. Private members are reached by
 * reflection; AddUnit is given a packet by filling the service's receive buffer as a real receive
 * would. Before each test the static client list is cleared, port 23456 is awaited and a new
 * service is bound. answer builds a 102-byte reply and packet addresses it to loopback port 23456;
 * only the packet test sends anything on the network.
 */
package com.drataro.mtvctrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: packets, units, the settings file, the remote's page rules. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	final mtvctrlapp app = (mtvctrlapp) RuntimeEnvironment.getApplication();
	/**
	 * Built fresh for each test by start, and bound so the app reaches this instance.
	 */
	commservice service;

	@Before
	public void start() throws Exception {
		// mtvctrlapp.Client is static, so it is cleared before each test.
		Arrays.fill(mtvctrlapp.Client, null);
		// Polls up to 100 times, 50 ms apart, until port 23456 can be bound.
		Host.portFree();
		service = Robolectric.buildService(commservice.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, commservice.class),
				service.onBind(null));
	}

	/** A unit's answer to a ping, as the units' protocol has it: firmware date 400, power as given. */
	static byte[] answer(String name, String cpu, int power) {
		// Byte 0 is 0x55 and byte 101 is 0xAA; the model is at 11, the name at 27, the firmware
		// name at 59, the CPU id at 81 and the power flag at 97.
		byte[] p = new byte[102];
		p[0] = 0x55;
		p[5] = 94;
		p[7] = 0x04;
		p[8] = 0x10;
		p[9] = 90;
		System.arraycopy("MTV-1000".getBytes(), 0, p, 11, 8);
		System.arraycopy(name.getBytes(), 0, p, 27, name.length());
		System.arraycopy("Firmware A".getBytes(), 0, p, 59, 10);
		p[79] = (byte) 0x90;
		p[80] = 1;
		System.arraycopy(cpu.getBytes(), 0, p, 81, cpu.length());
		p[97] = (byte) power;
		p[101] = (byte) 0xAA;
		return p;
	}

	static DatagramPacket packet(byte[] p, int length) {
		// The length lets a test pass a short packet, such as 96 of the 102 bytes.
		return new DatagramPacket(p, length, InetAddress.getLoopbackAddress(), 23456);
	}

	static Object field(String name) throws Exception {
		// Reads with a null instance, so it only works for static fields.
		Field f = commservice.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** The answer as the search receives it, handed to AddUnit. */
	private boolean add(byte[] p) throws Exception {
		// Copies the reply into the service's receive buffer and sets the packet's length and
		// sender, then calls AddUnit on the background runnable and returns its result.
		System.arraycopy(p, 0, (byte[]) field("Recvbuf"), 0, p.length);
		((DatagramPacket) field("in")).setLength(p.length);
		((DatagramPacket) field("in")).setAddress(InetAddress.getLoopbackAddress());
		Method add = commservice.StartupRunnable.class.getDeclaredMethod("AddUnit");
		add.setAccessible(true);
		return (Boolean) add.invoke(service.BGThreadRunnable);
	}

	@Test
	public void unitObjChecksTheHeaderAndCutsItsFields() {
		UnitObj unit = new UnitObj(packet(answer("Bedroom", "CPU-B", 1), 102));
		assertEquals("MTV-1000", unit.getModel());
		assertEquals("Bedroom", unit.getName());
		assertEquals("Firmware A (2008-1-29)", unit.getFirmware());
		assertEquals("CPU-B", new String(unit.CPUID, 0, 5));
		// An empty name falls back to the model, and changing byte 79 changes the firmware date.
		byte[] p = answer("", "CPU-B", 1);
		p[79] = (byte) 371;
		assertEquals("MTV-1000", new UnitObj(packet(p, 102)).getName());
		assertEquals("Firmware A (2007-12-31)", new UnitObj(packet(p, 102)).getFirmware());
		byte[] wrongId = answer("Bedroom", "CPU-B", 1);
		wrongId[8] = 0x11;
		byte[] wrongLength = answer("Bedroom", "CPU-B", 1);
		wrongLength[9] = 89;
		// A short packet, a wrong byte 8 and a wrong byte 9 each leave the model as the string
		// "null" and the CPU id zero.
		for (DatagramPacket bad : new DatagramPacket[] { packet(answer("Bedroom", "CPU-B", 1), 96),
				packet(wrongId, 102), packet(wrongLength, 102) }) {
			unit = new UnitObj(bad);
			assertEquals("null", unit.getModel());
			assertEquals(0, unit.CPUID[0]);
		}
	}

	@Test
	public void formatCorrectChecksStartEndAndBounds() throws Exception {
		Method format = commservice.class.getDeclaredMethod("FormatCorrect", byte[].class);
		format.setAccessible(true);
		byte[] p = answer("Bedroom", "CPU-B", 1);
		assertTrue((Boolean) format.invoke(service, p));
		p[0] = 0x54;
		assertFalse((Boolean) format.invoke(service, p));
		p = answer("Bedroom", "CPU-B", 1);
		p[101] = 0;
		assertFalse((Boolean) format.invoke(service, p));
		// Bytes 5 and 6 set to 0xFF are refused.
		p[5] = (byte) 0xFF;
		p[6] = (byte) 0xFF;
		assertFalse((Boolean) format.invoke(service, p));
		// In a 200-byte buffer whose last byte is 0xAA, a value of 192 in byte 5 passes and 193
		// fails.
		byte[] full = new byte[200];
		full[0] = 0x55;
		full[5] = (byte) 192;
		full[199] = (byte) 0xAA;
		assertTrue((Boolean) format.invoke(service, full));
		full[5] = (byte) 193;
		assertFalse((Boolean) format.invoke(service, full));
	}

	@Test
	public void addUnitRefusesRepeatsPoweredOffUnitsAndAFullList() throws Exception {
		// The same CPU id is refused a second time, and a unit whose power byte is 0 is refused;
		// then 19 more fill the list to 20, and a 21st is refused.
		assertTrue(add(answer("Living Room", "CPU-A", 1)));
		assertFalse(add(answer("Living Room", "CPU-A", 1)));
		assertFalse(add(answer("Garage", "CPU-G", 0)));
		assertEquals(1, app.getTotal());
		for (int i = 1; i < 20; i++)
			assertTrue(add(answer("Unit " + i, "CPU-" + i, 1)));
		assertFalse(add(answer("One too many", "CPU-X", 1)));
		assertEquals(20, app.getTotal());
	}

	private static byte[] record(String cpu, int fill) {
		// 32 bytes: the CPU id padded with zeros in the first 16, and the fill value in the other
		// 16.
		byte[] r = new byte[32];
		System.arraycopy(cpu.getBytes(), 0, r, 0, cpu.length());
		Arrays.fill(r, 16, 32, (byte) fill);
		return r;
	}

	@Test
	public void theSettingsFileKeepsItsLayoutAndIsReadBack() throws Exception {
		app.AddUnitObj(packet(answer("Living Room", "CPU-A", 1), 102));
		app.AddUnitObj(packet(answer("Bedroom", "CPU-B", 1), 102));
		app.setUnit(1);
		app.setRatio(0, 1.0f);
		app.setSkin(0, (byte) 1);
		app.setScaleLock(0, true);
		app.setScrollpos(0, 300);
		// The file written beforehand has a 16-byte header, a CPU-Z record and two CPU-A records.
		try (FileOutputStream db = app.openFileOutput("mtvdb", Context.MODE_PRIVATE)) {
			db.write(record("CPU-X", 0), 0, 16);
			db.write(record("CPU-Z", 7));
			db.write(record("CPU-A", 0));
			db.write(record("CPU-A", 9));
		}
		// The file written back is 112 bytes, 16 plus 3 times 32: a header holding the selected
		// unit's CPU id, the CPU-Z record unchanged, and one record each for CPU-A and CPU-B; only
		// the first 31 bytes of each unit record are compared.
		app.UpdateDBList(false);
		byte[] file = new byte[112];
		assertEquals(112, app.openFileInput("mtvdb").read(file));
		byte[] lastSelected = Arrays.copyOf(record("CPU-B", 0), 16);
		byte[] absent = record("CPU-Z", 7);
		byte[] a = Arrays.copyOf(record("CPU-A", 0), 31);
		System.arraycopy(new byte[] { 0, 0, (byte) 0x80, 0x3F, 1, 0, 1, 0x2C, 1, 0, 0, 127, 0, 0, 1 }, 0, a, 16, 15);
		byte[] b = Arrays.copyOf(record("CPU-B", 0), 31);
		System.arraycopy(new byte[] { 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 127, 0, 0, 1 }, 0, b, 16, 15);
		assertArrayEquals(lastSelected, Arrays.copyOfRange(file, 0, 16));
		assertArrayEquals(absent, Arrays.copyOfRange(file, 16, 48));
		assertArrayEquals(a, Arrays.copyOfRange(file, 48, 79));
		assertArrayEquals(b, Arrays.copyOfRange(file, 80, 111));

		// findUnit reads it back; with Wi-Fi off it sends no broadcast
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		Arrays.fill(app.LastSelectedUnitID, (byte) 0);
		service.BGThreadRunnable.findUnit();
		assertArrayEquals(lastSelected, app.LastSelectedUnitID);
		// Adding CPU-A again restores the settings that the file saved for it.
		assertTrue(add(answer("Living Room", "CPU-A", 1)));
		assertEquals(1.0f, app.getRatio(0), 0);
		assertEquals(1, app.getSkin(0));
		assertTrue(app.getScaleLock(0));
		assertFalse(app.getShakeLock(0));
		assertEquals(300, app.getScrollpos(0));
	}

	@Test
	public void packetsReachTheUnitAsTheProtocolSays() throws Exception {
		app.AddUnitObj(packet(answer("Living Room", "CPU-A", 1), 102));
		app.setUnit(0);
		// the ping comes back to the app's own port on loopback, so the buffer holds it as sent
		assertFalse(service.Search_CurrentUnit());
		assertArrayEquals(new byte[] { 0x55, 0, 0, 0x40, 0x40, 4, 0, 1, 0, 0, 0, (byte) 0xAA },
				Arrays.copyOf((byte[]) field("Recvbuf"), 12));
		// This socket receives the key and rename packets; the 3 s timeout makes a missing packet
		// fail the test instead of hanging it.
		try (DatagramSocket unit = new DatagramSocket(23456, InetAddress.getLoopbackAddress())) {
			unit.setSoTimeout(3000);
			DatagramPacket got = new DatagramPacket(new byte[100], 100);
			service.SendRemoteKey(0x12);
			unit.receive(got);
			assertArrayEquals(new byte[] { 0x55, 0, 0, 0x40, 0x40, 8, 0, 4, 0, 4, 0, (byte) 0xD8, 0x2A, 0x12, (byte) 0xED, (byte) 0xAA },
					Arrays.copyOf(got.getData(), got.getLength()));
			Thread.sleep(700);
			service.RenameUnit("Den");
			unit.receive(got);
			// 44 bytes: the header, the name from byte 11 padded with zeros, and 0xAA at the end.
			byte[] rename = new byte[44];
			System.arraycopy(new byte[] { 0x55, 0, 0, 0x40, 0x40, 0x24, 0, 0x0A, 0, 0x20, 0, 'D', 'e', 'n' }, 0, rename, 0, 14);
			rename[43] = (byte) 0xAA;
			assertArrayEquals(rename, Arrays.copyOf(got.getData(), got.getLength()));
		}
	}

	/** RemoteOutput opened on unit current of units found. */
	private RemoteOutput remoteOn(int units, int current) {
		// Clears the app's units before adding new ones, so each call starts over.
		app.clear();
		for (int i = 0; i < units; i++)
			app.AddUnitObj(packet(answer("Unit " + i, "CPU-" + i, 1), 102));
		app.setUnit(current);
		return Robolectric.buildActivity(RemoteOutput.class).setup().get();
	}

	private static String title(RemoteOutput remote) {
		return ((TextView) Host.page(remote).findViewById(R.id.IDUNitName)).getText().toString();
	}

	@Test
	public void thePageWindowHoldsTheCurrentUnit() {
		// With 12 units and a window of 5 pages, the current units 2, 6 and 10 give first pages 0,
		// 4 and 6.
		int[][] currentAndStart = { { 2, 0 }, { 6, 4 }, { 10, 6 } };
		for (int[] c : currentAndStart) {
			RemoteOutput remote = remoteOn(12, c[0]);
			assertEquals(c[1], remote.UnitStart);
			assertEquals(5, remote.FlipperSize);
			assertEquals("Unit " + c[0], title(remote));
		}
	}

	@Test
	public void aPinchStaysWithinItsLimits() {
		RemoteOutput remote = remoteOn(1, 0);
		// Pinching from 100 px apart to 1 px shrinks the frame to half the scroll view's height,
		// within 1 px, and sets the lowest ratio; a wide pinch from 100 px to 1000 px is capped at
		// width/620.
		int height = Host.page(remote).findViewById(R.id.IDZScrollLayout).getHeight();
		Host.touch(remote, MotionEvent.ACTION_DOWN, 100, 200);
		Host.touch(remote, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200, 200, 200);
		Host.touch(remote, MotionEvent.ACTION_MOVE, 100, 200, 101, 200);
		assertEquals(height / 2, Host.page(remote).findViewById(R.id.IDRemoteFrame).getLayoutParams().height, 1);
		Host.touch(remote, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200, 101, 200);
		assertEquals(height / 2604f, app.getRatio(), 0.0001);
		Host.pinch(remote, 100, 1000);
		assertEquals(remote.getWindowManager().getDefaultDisplay().getWidth() / 620f, app.getRatio(), 0.0001);
	}

	@Test
	public void aVerticalMoveDragsAndAHorizontalOneChangesTheUnit() {
		RemoteOutput remote = remoteOn(2, 0);
		// A drag 200 px sideways and 200 px down keeps the unit; a purely sideways 200 px drag
		// moves to Unit 1, and with only one unit the same drag changes nothing.
		Host.drag(remote, 5, 300, 205, 500);
		assertEquals("Unit 0", title(remote));
		Host.drag(remote, 5, 300, 205, 300);
		assertEquals("Unit 1", title(remote));
		assertEquals(1, app.getUnit());
		remote = remoteOn(1, 0);
		Host.drag(remote, 5, 300, 205, 300);
		assertEquals("Unit 0", title(remote));
	}
}
