/*
 * Drives the remote screen end to end under Robolectric against the unit processes that
 * stubs/units.sh runs. Each test opens a unit's remote as a user would: Host is built, the search
 * runs and the row is tapped. It then presses keys, picks menu items, sends touches and
 * accelerometer events, and checks the app's state, the page's views and what each unit has
 * logged. Tests share the host and remote fields that open sets. After each test, @After closes
 * the app and brings every unit and the network back, so a test may drop units or take the network
 * down. Waits on the units poll with host.await instead of sleeping a fixed time.
 */
package com.drataro.mtvctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;

/** The remote screen's jobs (../shared/JOBS.md 7-14 and 16) against the stand-in units. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
	Host host;
	RemoteOutput remote;

	/**
	 * Host.close leaves the remote, finishes the list, destroys the service and waits for port
	 * 23456 to be free; unitsBack then restores the network and units 0 and 1, whatever the test
	 * took away.
	 */
	@After
	public void close() throws Exception {
		host.close();
		Host.unitsBack();
	}

	/** Searches and opens the remote of the unit named, as a user does. */
	private void open(String name) throws Exception {
		// Host's constructor launches the list and starts the search; searched waits up to 10 s
		// for the loading dialog to close; tap returns null if the row click started no activity.
		host = new Host();
		host.searched();
		remote = host.tap(name);
	}

	/**
	 * Sends one event with z equal to g times earth gravity, so shake(3) is about 29.4 m/s² and
	 * shake(1) is resting weight; idling lets the handlers that the event posts run before the
	 * test checks them.
	 */
	private void shake(float g) {
		SensorManager sensors = (SensorManager) host.App.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, new float[] { 0, 0, g * SensorManager.GRAVITY_EARTH }).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void menu(int item) {
		// The item's work runs on the main looper, so the looper is idled before the test checks
		// the result.
		shadowOf(remote).clickMenuItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types a name into the rename dialog and confirms it. */
	private void rename(String name) {
		menu(R.id.MenuRename);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		// The dialog's custom view is the EditText itself, as the cast shows.
		Host.click(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void keysSendTheirCodesAndFlashTheLed() throws Exception {
		open("Living Room");
		View led = host.page().findViewById(R.id.IDLED);
		// each key is pressed once the unit took the one before, while that one awaits its reply
		for (int i = 0; i < RemoteOutput.id.length; i++) {
			// Only log text written after this press is searched, so a code already logged by an
			// earlier key cannot satisfy the check.
			int before = Host.unitLog(0).length();
			host.page().findViewById(RemoteOutput.id[i]).performClick();
			assertEquals(View.VISIBLE, led.getVisibility());
			// Two upper-case hex digits, so a RemoteCode of 0x11 gives "key 0x11".
			String code = String.format("key 0x%02X", RemoteOutput.RemoteCode[i]);
			assertTrue(code, host.await(() -> Host.unitLog(0).substring(before).contains(code), 2000));
		}
		// Advances the looper's clock by 300 ms so the LED's delayed hide runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.INVISIBLE, led.getVisibility());
		View power = host.page().findViewById(R.id.IDButtonPwr);
		Drawable cover = power.getBackground();
		// A raw press swaps the key's background for a bitmap; the release must restore the very
		// same drawable object, which assertSame checks.
		power.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertNotNull(((BitmapDrawable) power.getBackground()).getBitmap());
		power.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertSame(cover, power.getBackground());
	}

	@Test
	public void aKeyThatCannotBeSentClosesTheRemoteAndTheList() throws Exception {
		open("Living Room");
		// With the units' network down, the key cannot be sent and the error alert is expected
		// within 3 s.
		Host.units("netdown");
		host.page().findViewById(R.id.IDButtonPwr).performClick();
		assertTrue(host.await(() -> host.App.getString(R.string.R_REMOTE_ERROR).equals(Host.alert()), 3000));
		// The neutral button finishes the remote; leaveRemote then hands its result to the list,
		// which finishes as well.
		Host.click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(remote.isFinishing());
		host.leaveRemote();
		assertTrue(host.UnitList.get().isFinishing());
	}

	@Test
	public void renameReachesTheUnitOrRestoresTheTitle() throws Exception {
		open("Living Room");
		// The title changes at once, but the app's name changes only after the unit has taken the
		// rename, hence the wait.
		rename("Den");
		assertEquals("Den", host.title());
		assertTrue(host.await(() -> "Den".equals(host.AppData.getUnitName()), 3000));
		assertTrue(Host.unitLog(0).endsWith("rename Den\n"));
		// Renaming to the current name must send nothing, so the unit's log length stays the same
		// after 300 ms.
		int sent = Host.unitLog(0).length();
		rename("Den");
		host.idle(300);
		assertEquals(sent, Host.unitLog(0).length());
		rename("Living Room");
		assertTrue(host.await(() -> "Living Room".equals(host.AppData.getUnitName()), 3000));

		// An empty name and a 34-character name each raise their own alert; after the negative
		// button, the latest rename dialog still holds the text that was typed.
		rename("");
		assertEquals(host.App.getString(R.string.Invalid_Rename), Host.alert());
		String tooLong = "A name that is far too long for it";
		rename(tooLong);
		assertEquals(host.App.getString(R.string.Invalid_Rename_len), Host.alert());
		Host.click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(tooLong, ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());

		// With unit 0 gone, the new title shows at first, and after the rename error both the
		// title and the app's name go back to the old name.
		Host.units("drop", "0");
		rename("Attic");
		assertEquals("Attic", host.title());
		assertTrue(host.await(() -> host.App.getString(R.string.R_RENAME_ERROR).equals(Host.alert()), 3000));
		assertEquals("Living Room", host.title());
		assertEquals("Living Room", host.AppData.getUnitName());
	}

	@Test
	public void infoShowsModelFirmwareAndIp() throws Exception {
		open("Living Room");
		menu(R.id.MenuInfo);
		CharSequence[] lines = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		String base = Host.subnet().replaceAll("\\.0/.*", ".");
		assertEquals("[Model: MTV-1000, Firmware: Firmware A (2008-1-29), IP: " + base + "2]", Arrays.toString(lines));
	}

	@Test
	public void locksToggleTheirIconsAndScaleLockStopsAPinch() throws Exception {
		open("Living Room");
		// The menu is built once so that onPrepareOptionsMenu can refresh the icons after each
		// pair of toggles; a pinch with scale lock on must leave the ratio exactly unchanged.
		RoboMenu items = new RoboMenu(remote);
		remote.onCreateOptionsMenu(items);
		menu(R.id.MenuScaleLock);
		menu(R.id.MenuShakeLock);
		remote.onPrepareOptionsMenu(items);
		assertEquals(R.drawable.btn_check_on, shadowOf(items.findItem(R.id.MenuScaleLock).getIcon()).getCreatedFromResId());
		assertEquals(R.drawable.btn_check_off, shadowOf(items.findItem(R.id.MenuShakeLock).getIcon()).getCreatedFromResId());
		assertTrue(host.AppData.getScaleLock() && host.AppData.getShakeLock());
		float ratio = host.AppData.getRatio();
		Host.pinch(remote, 100, 50);
		assertEquals(ratio, host.AppData.getRatio(), 0);
		menu(R.id.MenuScaleLock);
		menu(R.id.MenuShakeLock);
		remote.onPrepareOptionsMenu(items);
		assertEquals(R.drawable.btn_check_off, shadowOf(items.findItem(R.id.MenuScaleLock).getIcon()).getCreatedFromResId());
		assertEquals(R.drawable.btn_check_on, shadowOf(items.findItem(R.id.MenuShakeLock).getIcon()).getCreatedFromResId());
		Host.pinch(remote, 100, 50);
		assertNotEquals(ratio, host.AppData.getRatio(), 0);
	}

	@Test
	public void aShakeChangesTheSkinUnlessLocked() throws Exception {
		open("Living Room");
		LinearLayout wall = host.page().findViewById(R.id.IDRemoteCoreBG);
		shake(3);
		assertEquals(1, host.AppData.getSkin());
		assertEquals(0xFFFFFFFF, ((ColorDrawable) wall.getBackground()).getColor());
		menu(R.id.MenuShakeLock);
		// Waits 1.6 s of wall-clock time before the second shake.
		Thread.sleep(1600);
		shake(1);
		// Both shakes were broadcast, yet the skin stays 1, so the lock kept the second shake from
		// changing it.
		assertTrue(shadowOf(host.App).getBroadcastIntents().stream().filter(i -> "Shake detcted".equals(i.getAction())).count() == 2);
		assertEquals(1, host.AppData.getSkin());
	}

	@Test
	public void dragPinchAndFlingMoveThePage() throws Exception {
		open("Living Room");
		ZoomScrollView page = Host.page(remote).findViewById(R.id.IDZScrollLayout);
		// A 100 px upward drag scrolls the page by exactly 100.
		Host.drag(remote, 5, 300, 5, 200);
		assertEquals(100, page.getScrollY());
		// The last steps move 100 px then 100 px, fast enough for a fling on release; after 100
		// ms, computeScroll must have moved the page further.
		Host.touch(remote, MotionEvent.ACTION_DOWN, 5, 300);
		Host.touch(remote, MotionEvent.ACTION_MOVE, 5, 250);
		Host.touch(remote, MotionEvent.ACTION_MOVE, 5, 150);
		Host.touch(remote, MotionEvent.ACTION_UP, 5, 50);
		int released = page.getScrollY();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		page.computeScroll();
		assertTrue(page.getScrollY() > released);
		// A new touch stops the fling, so the position holds through the next 100 ms.
		Host.touch(remote, MotionEvent.ACTION_DOWN, 5, 300);
		int held = page.getScrollY();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		page.computeScroll();
		assertEquals(held, page.getScrollY());
		Host.touch(remote, MotionEvent.ACTION_UP, 5, 300);

		// Pinching from 100 px to 50 px halves the ratio, from width/620 to width/620/2.
		Host.pinch(remote, 100, 50);
		host.idle(0);
		assertEquals(remote.getWindowManager().getDefaultDisplay().getWidth() / 620f / 2, host.AppData.getRatio(), 0.001);

		String first = host.title();
		int unit = host.AppData.getUnit();
		// A 50 px sideways drag keeps the unit; a 200 px one switches it, and the title then names
		// the new current unit.
		Host.drag(remote, 5, 300, 55, 300);
		assertEquals(first, host.title());
		Host.drag(remote, 5, 300, 205, 300);
		assertNotEquals(first, host.title());
		assertEquals(host.AppData.getName(host.AppData.getUnit()), host.title());
		assertNotEquals(unit, host.AppData.getUnit());

		// a tap on a key sends its code; a swipe that starts on it changes the unit and sends none
		View power = host.page().findViewById(R.id.IDButtonPwr);
		// Host.touch dispatches to the scroll view, so the key's centre is turned into the scroll
		// view's coordinates.
		int[] key = new int[2], view = new int[2];
		power.getLocationInWindow(key);
		host.page().findViewById(R.id.IDZScrollLayout).getLocationInWindow(view);
		float[] on = { key[0] - view[0] + power.getWidth() / 2f, key[1] - view[1] + power.getHeight() / 2f };
		Drawable cover = power.getBackground();
		// The current unit is now the second one, whose process writes unit1.log; 0x11 is the
		// power key's code.
		int before = Host.unitLog(1).length();
		Host.touch(remote, MotionEvent.ACTION_DOWN, on[0], on[1]);
		Host.touch(remote, MotionEvent.ACTION_UP, on[0], on[1]);
		assertTrue(host.await(() -> Host.unitLog(1).substring(before).contains("key 0x11"), 2000));
		host.idle(300);
		int sent = Host.unitLog(1).length();
		// A 200 px swipe to the left from the key returns to the first unit, restores the key's
		// cover and sends no code.
		Host.drag(remote, on[0], on[1], on[0] - 200, on[1]);
		assertEquals(first, host.title());
		assertEquals(unit, host.AppData.getUnit());
		assertSame(cover, power.getBackground());
		host.idle(300);
		assertEquals(sent, Host.unitLog(1).length());
	}

	@Test
	public void aUnitThatAppearsGetsAPage() throws Exception {
		// Unit 1 is absent at the first start, so the remote starts with one page; at the second
		// start the list opens the remote by itself, and the page for unit 1 is added once that
		// unit is found.
		Host.units("drop", "1");
		open("Living Room");
		host.close();
		Host.units("back", "1");
		host = new Host();
		assertTrue(host.await(() -> (remote = host.openRemote()) != null, 5000));
		ViewFlipper pages = remote.findViewById(R.id.IDDeviceFlipper);
		assertEquals(1, pages.getChildCount());
		assertTrue(host.await(() -> pages.getChildCount() == 2, 5000));
		assertEquals(2, ((LinearLayout) remote.findViewById(R.id.IDUnitcountDisplay)).getChildCount());
	}

	@Test
	public void backFromTheBackgroundChecksTheUnit() throws Exception {
		open("Living Room");
		// Going to the background and back with the unit still present keeps the remote open.
		host.Remote.pause().stop().restart().start().resume();
		assertFalse(remote.isFinishing());
		Host.units("drop", "0");
		// With unit 0 gone, returning finishes the remote with result code 1; the list stays open
		// and a new search lists only the unit that is left.
		host.Remote.pause().stop().restart().start().resume();
		assertTrue(remote.isFinishing());
		assertEquals(1, shadowOf(remote).getResultCode());
		host.leaveRemote();
		assertFalse(host.UnitList.get().isFinishing());
		host.searched();
		assertEquals(java.util.List.of("Bedroom"), host.listed());
	}
}
