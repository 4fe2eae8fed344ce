package com.drataro.mtvctrl;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part under Robolectric, as Android would do it and no more: commservice created,
 * started and bound; Wi-Fi on the stand-in units' subnet (stubs/subnet); an accelerometer; the
 * activity that the app asks for opened and its result handed back.
 */
class Host {
	final Application App = RuntimeEnvironment.getApplication();
	final mtvctrlapp AppData = (mtvctrlapp) App;
	commservice Service;
	ActivityController<mtvctrl> UnitList;
	ActivityController<RemoteOutput> Remote;

	/** Launches mtvctrl from the launcher. */
	Host() throws Exception {
		Arrays.fill(mtvctrlapp.Client, null);
		Field init = commservice.class.getDeclaredField("InitDataClient");
		init.setAccessible(true);
		Arrays.fill((Object[]) init.get(null), null);
		portFree();
		// the phone's Wi-Fi is on the units' subnet, so the broadcast stays on their bridge
		DhcpInfo dhcp = new DhcpInfo();
		String[] net = subnet().split("/");
		dhcp.ipAddress = Integer.reverseBytes(quad(net[0]) + 1);
		dhcp.netmask = Integer.reverseBytes(-1 << (32 - Integer.parseInt(net[1])));
		shadowOf((WifiManager) App.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		shadowOf((SensorManager) App.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Service = Robolectric.buildService(commservice.class).create().get();
		shadowOf(App).setComponentNameAndServiceForBindService(new ComponentName(App, commservice.class),
				Service.onBind(null));
		UnitList = Robolectric.buildActivity(mtvctrl.class).create();
		Service.onStartCommand(shadowOf(App).getNextStartedService(), 0, 1);
		UnitList.start().postCreate(null).resume().visible();
		idle(0);
	}

	static String subnet() throws Exception {
		return Files.readAllLines(Paths.get("stubs/subnet")).get(0).trim();
	}

	static int quad(String ip) {
		int v = 0;
		for (String part : ip.split("\\."))
			v = v << 8 | Integer.parseInt(part);
		return v;
	}

	/** Runs stubs/units.sh, e.g. units("drop", "1"). */
	static void units(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("stubs/units.sh"));
		cmd.addAll(List.of(args));
		new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}

	/** Brings the units' network and every unit back, after a test that took them away. */
	static void unitsBack() throws Exception {
		units("netup");
		units("back", "0");
		units("back", "1");
	}

	/** Idles the main looper for ms of wall-clock time while the service's threads work. */
	void idle(long ms) throws InterruptedException {
		await(() -> false, ms);
	}

	boolean await(BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}

	/** Waits until the loading bar closes: the search is over or an error came. */
	void searched() throws InterruptedException {
		await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return !(d instanceof ProgressDialog && d.isShowing());
		}, 10000);
	}

	List<String> listed() {
		ListView list = UnitList.get().findViewById(R.id.IDDevice);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add((String) list.getAdapter().getItem(i));
		return names;
	}

	/** The remote page shown. */
	View page() {
		return page(Remote.get());
	}

	static View page(RemoteOutput remote) {
		return ((ViewFlipper) remote.findViewById(R.id.IDDeviceFlipper)).getCurrentView();
	}

	private static long Time = android.os.SystemClock.uptimeMillis();

	/** A touch on the page, with one (x, y) per finger. */
	static void touch(RemoteOutput remote, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		Time += 10;
		page(remote).findViewById(R.id.IDZScrollLayout).dispatchTouchEvent(MotionEvent.obtain(Time, Time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static void drag(RemoteOutput remote, float fromX, float fromY, float toX, float toY) {
		touch(remote, MotionEvent.ACTION_DOWN, fromX, fromY);
		for (int i = 1; i <= 5; i++)
			touch(remote, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5);
		touch(remote, MotionEvent.ACTION_UP, toX, toY);
	}

	static void pinch(RemoteOutput remote, float fromDist, float toDist) {
		touch(remote, MotionEvent.ACTION_DOWN, 100, 200);
		touch(remote, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200, 100 + fromDist, 200);
		touch(remote, MotionEvent.ACTION_MOVE, 100, 200, 100 + toDist, 200);
		touch(remote, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200, 100 + toDist, 200);
		touch(remote, MotionEvent.ACTION_UP, 100, 200);
	}


	String title() {
		return ((TextView) page().findViewById(R.id.IDUNitName)).getText().toString();
	}

	/** Taps the row of the unit named and opens the remote that the list asks for. */
	RemoteOutput tap(String name) {
		ListView list = UnitList.get().findViewById(R.id.IDDevice);
		int at = listed().indexOf(name);
		list.performItemClick(null, at, at);
		return openRemote();
	}

	/** What stand-in unit i (0, 1, 2 as in stubs/units.sh) has printed. */
	static String unitLog(int i) {
		try {
			return Files.readString(Paths.get(System.getenv().getOrDefault("UNIT_LOGS", "/tmp/mtv-units"), "unit" + i + ".log"));
		} catch (java.io.IOException e) {
			return "";
		}
	}

	/** Clicks a button of the dialog on top and lets it act. */
	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The error dialog's title, or null. */
	static String alert() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? shadowOf((AlertDialog) d).getTitle().toString() : null;
	}

	/** Opens the activity that the list screen asked for, as Android would. */
	RemoteOutput openRemote() {
		Intent asked = shadowOf(UnitList.get()).getNextStartedActivity();
		if (asked == null)
			return null;
		UnitList.pause();
		Remote = Robolectric.buildActivity(RemoteOutput.class, asked).setup();
		UnitList.stop();
		return Remote.get();
	}

	/** Leaves the remote (back key, unless it finished itself) and hands its result back. */
	void leaveRemote() {
		RemoteOutput remote = Remote.get();
		if (!remote.isFinishing())
			remote.onBackPressed();
		Remote.pause();
		if (!AppData.isDemoMode())
			shadowOf(UnitList.get()).receiveResult(Remote.getIntent(), shadowOf(remote).getResultCode(),
					shadowOf(remote).getResultIntent());
		UnitList.restart().start().resume();
		Remote.stop().destroy();
		Remote = null;
	}

	/** Closes what is open, as the user leaving the app, and waits for the service's threads. */
	void close() throws Exception {
		if (UnitList.get().isDestroyed())
			return;
		if (Remote != null)
			leaveRemote();
		if (!UnitList.get().isFinishing())
			UnitList.get().finish();
		UnitList.pause().stop().destroy();
		Service.onDestroy();
		shadowOf(Looper.getMainLooper()).idle();
		portFree();
	}

	/**
	 * Android delivers ordered broadcasts one at a time; Robolectric gives a receiver the result of
	 * the newest at once, so a second "Add Item" sent before the first is delivered fails. A send
	 * off the main thread waits here until its delivery has run (robolectric.properties).
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class OrderedBroadcasts extends ShadowContextImpl {
		@Implementation
		@Override
		protected void sendOrderedBroadcast(Intent intent, String permission) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				super.sendOrderedBroadcast(intent, permission);
				return;
			}
			CountDownLatch delivered = new CountDownLatch(1);
			android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
			main.post(() -> {
				super.sendOrderedBroadcast(intent, permission);
				main.post(delivered::countDown);
			});
			try {
				delivered.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	static void portFree() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			try (DatagramSocket s = new DatagramSocket(23456)) {
				return;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
	}
}
