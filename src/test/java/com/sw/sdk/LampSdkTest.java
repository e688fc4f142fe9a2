/*
 * Checks the SDK's observable behaviour against Robolectric's Bluetooth shadows. setUp clears both
 * singletons and builds a fresh SDK whose listeners append each callback to events as a short
 * string, so the tests compare ordered event lists. Time moves only when idle advances the main
 * looper, so timeouts and delayed writes are checked to the millisecond. connect opens a link and
 * answer makes the lamp accept it with its services. written reads the last bytes the shadow GATT
 * received, and frame reads sdk.buffer so frames can be checked without a lamp.
 */
package com.sw.sdk;

import static com.sw.sdk.LampExample.hex;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's jobs as an app runs them; the phone's Bluetooth stack and the lamps are Robolectric's
 * shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class LampSdkTest {

	static final String LAMP1 = "C8:FD:19:00:00:01";
	static final String LAMP2 = "C8:FD:19:00:00:02";

	final List<String> events = new ArrayList<>();
	BluetoothClass sdk;

	@Before
	public void setUp() throws Exception {
		// Robolectric keeps statics from one test to the next: each test starts a fresh SDK.
		for (Field field : asList(BluetoothClass.class.getDeclaredField("bluetoothClass"),
				Query.class.getDeclaredField("query"))) {
			// Both fields are private statics, so reflection is needed to clear them.
			field.setAccessible(true);
			field.set(null, null);
		}
		sdk = BluetoothClass.Initialize(RuntimeEnvironment.getApplication());
		shadowOf(sdk.bluetoothAdapter).setEnabled(true);
		sdk.setBluetoothSearchible(new BluetoothClass.BluetoothSearchible() {
			public void BluetoothDevices(BluetoothDevice bluetoothDevice) {
				events.add("found " + bluetoothDevice.getAddress());
			}

			public void SearchState(int state) {
				events.add("search " + state);
			}
		});
		sdk.setBluetoothConnectible(new BluetoothClass.BluetoothConnectible() {
			public void ConnectState(int connectstate, BluetoothDevice bluetoothDevice) {
				events.add("state " + connectstate + " " + bluetoothDevice.getAddress());
			}

			public void sendData(byte[] data, BluetoothDevice bluetoothDevice) {
				events.add("data " + hex(data) + " " + bluetoothDevice.getAddress());
			}

			public void getrssi(int rssi) {
				events.add("rssi " + rssi);
			}

			public void getEle(String ele) {
				events.add("ele " + ele);
			}
		});
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	String last() {
		return events.get(events.size() - 1);
	}

	BluetoothDevice lamp(String address) {
		BluetoothDevice lamp = sdk.bluetoothAdapter.getRemoteDevice(address);
		shadowOf(lamp).setName("Lamp");
		return lamp;
	}

	void advertise(String address) {
		// getSingleLeScanCallback expects exactly one registered scan callback, so this works only
		// while a search is running.
		shadowOf(sdk.bluetoothAdapter).getSingleLeScanCallback().onLeScan(lamp(address), -60, new byte[0]);
	}

	/** The lamp's newest GATT link, as the SDK opened it. */
	BluetoothGatt gatt(String address) {
		List<BluetoothGatt> gatts = shadowOf(lamp(address)).getBluetoothGatts();
		// The newest link is taken because a reconnect opens another GATT on the same device, and
		// the older ones stay in the list.
		return gatts.get(gatts.size() - 1);
	}

	/** The lamp answers the newest link: it connects and offers its services. */
	BluetoothGatt answer(String address) {
		BluetoothGatt gatt = gatt(address);
		LampExample.addLampServices(gatt, 87);
		shadowOf(gatt).notifyConnection(address);
		idle(0);
		return gatt;
	}

	BluetoothGatt connect(String address) {
		sdk.connectBluetooth(lamp(address));
		return answer(address);
	}

	String written(BluetoothGatt gatt) {
		byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
		// null means nothing was ever written to this link.
		return bytes == null ? null : hex(bytes);
	}

	@Test
	public void isBluetoothOpenFollowsTheAdapter() {
		shadowOf(sdk.bluetoothAdapter).setEnabled(false);
		assertFalse(sdk.isBluetoothOpen());
		shadowOf(sdk.bluetoothAdapter).setEnabled(true);
		assertTrue(sdk.isBluetoothOpen());
	}

	@Test
	public void searchReportsEachLampOnceAndEnds() {
		sdk.searchBluetooth();
		advertise(LAMP1);
		advertise(LAMP2);
		advertise(LAMP1);
		// The search runs for 12 s: at 11999 ms there is no end event yet. LAMP1 advertised twice
		// is reported only once.
		idle(12000 - 1);
		assertEquals(asList("search -2", "found " + LAMP1, "found " + LAMP2), events);
		idle(1);
		assertEquals("search -1", last());
		// Ending the search also unregisters the scan callback.
		assertTrue(shadowOf(sdk.bluetoothAdapter).getLeScanCallbacks().isEmpty());

		sdk.searchBluetooth1();
		// searchBluetooth1 is the same search with a 30 s limit.
		idle(30000 - 1);
		assertEquals("search -2", last());
		idle(1);
		assertEquals("search -1", last());

		sdk.searchBluetooth();
		idle(0);
		sdk.stopSearchBluetooth();
		idle(0);
		assertEquals(asList("search -2", "search -1"), events.subList(events.size() - 2, events.size()));
		assertTrue(shadowOf(sdk.bluetoothAdapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void searchAgainStopsTheSearchAndStartsANewOne() {
		sdk.searchBluetooth();
		advertise(LAMP1);
		// After 5 s the first search still has 7 s left.
		idle(5000);
		events.clear();
		sdk.searchAgainBluetooth();
		idle(0);
		assertEquals(asList("search -1", "search -2"), events);
		assertEquals(-2, sdk.getBluetoothSearchState());
		advertise(LAMP1);
		advertise(LAMP1);
		// The 12 s limit restarts from the new search, not from the old one. LAMP1 is reported
		// again because the new search has forgotten it, but it is still reported only once.
		idle(12000 - 1);
		assertEquals(asList("search -1", "search -2", "found " + LAMP1), events);
		idle(1);
		assertEquals("search -1", last());
		assertTrue(shadowOf(sdk.bluetoothAdapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void connectReportsConnectingThenConnected() {
		sdk.connectBluetooth(lamp(LAMP1));
		idle(0);
		// State 2 is reported at once, before the lamp answers.
		assertEquals(asList("state 2 " + LAMP1), events);
		answer(LAMP1);
		assertEquals(asList("state 2 " + LAMP1, "state 1 " + LAMP1), events);
		assertEquals(lamp(LAMP1), sdk.getDevice());
		assertEquals(1, sdk.getBluetoothConnectedState());
	}

	@Test
	public void aLampThatNeverAnswersFailsAfter10s() {
		sdk.connectBluetooth(lamp(LAMP1));
		// With no answer, state 2 holds for 9999 ms. At 10000 ms state 4 is reported and the link
		// is closed.
		idle(10000 - 1);
		assertEquals("state 2 " + LAMP1, last());
		idle(1);
		assertEquals("state 4 " + LAMP1, last());
		assertTrue(shadowOf(gatt(LAMP1)).isClosed());
	}

	@Test
	public void aLampThatDropsTheLinkIsLost() {
		BluetoothGatt gatt = connect(LAMP1);
		// 19: the lamp ended the link
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 19, BluetoothProfile.STATE_DISCONNECTED);
		idle(0);
		assertEquals("state 3 " + LAMP1, last());
		assertTrue(shadowOf(gatt).isClosed());
		// A lost lamp is removed from both maps, so a later sendData no longer reaches it.
		assertFalse(sdk.getConnectedStateMap().containsKey(lamp(LAMP1)));
		assertFalse(sdk.connectionServiceMap.containsKey(lamp(LAMP1)));
	}

	@Test
	public void disconnectOneLampThenAll() {
		// both connections start before either lamp answers
		sdk.connectBluetooth(lamp(LAMP1));
		sdk.connectBluetooth(lamp(LAMP2));
		BluetoothGatt gatt1 = answer(LAMP1);
		BluetoothGatt gatt2 = answer(LAMP2);
		// Connecting the second lamp before the first answers checks that the two pending links
		// are kept apart.
		sdk.disconnectBluetooth(lamp(LAMP1));
		idle(0);
		assertEquals("state 0 " + LAMP1, last());
		assertFalse(shadowOf(gatt1).isConnected());
		assertTrue(shadowOf(gatt2).isConnected());
		// Only LAMP2 stays in connectionServiceMap after LAMP1 is disconnected.
		assertEquals(asList(lamp(LAMP2)), new ArrayList<>(sdk.connectionServiceMap.keySet()));

		// The call without an argument disconnects every remaining lamp and reports state 0 for
		// each one.
		sdk.disconnectBluetooth();
		idle(0);
		assertEquals("state 0 " + LAMP2, last());
		assertFalse(shadowOf(gatt2).isConnected());
		assertTrue(sdk.connectionServiceMap.isEmpty());
		assertTrue(sdk.getConnectedStateMap().isEmpty());
	}

	@Test
	public void connectGattReconnectsALostLamp() {
		shadowOf(connect(LAMP1)).notifyDisconnection(LAMP1);
		idle(0);
		// connectGatt opens a new link to the lamp connectionService last held. answer then
		// accepts that newest link.
		sdk.connectionService.connectGatt();
		answer(LAMP1);
		assertEquals("state 1 " + LAMP1, last());
		assertTrue(sdk.connectionServiceMap.containsKey(lamp(LAMP1)));
	}

	@Test
	public void sendDataWritesTheLastBufferToTheCurrentOrEveryLamp() {
		BluetoothGatt gatt1 = connect(LAMP1);
		BluetoothGatt gatt2 = connect(LAMP2);
		sdk.sendData(new byte[] {1});
		idle(5);
		sdk.sendData(new byte[] {2});
		// Timeline: {1} at 0 ms, {2} at 5 ms, then 14 ms in total. Only the notification switch 01
		// 00 has been written so far. At 15 ms, which is 10 ms after the last call, only {2} is
		// written, so the earlier buffer is dropped and each call restarts the delay.
		idle(9);
		assertEquals("01 00", written(gatt2));
		idle(1);
		assertEquals("02", written(gatt2));
		assertEquals("02", hex(gatt2.getService(LampExample.uuid("00001802"))
				.getCharacteristic(LampExample.uuid("00002a06")).getValue()));
		// Without connectedAll, only the current device receives the frame. That is LAMP2, the
		// last one connected.
		assertEquals("01 00", written(gatt1));

		sdk.setConnectedAll(true);
		sdk.sendData(new byte[] {3});
		idle(10);
		assertEquals("03", written(gatt1));
		assertEquals("03", written(gatt2));

		sdk.setConnectedAll(false);
		// With connectedAll off again, setDevice decides which single lamp receives the next
		// frame.
		sdk.setDevice(lamp(LAMP1));
		sdk.sendData(new byte[] {4});
		idle(10);
		assertEquals("04", written(gatt1));
		assertEquals("03", written(gatt2));
	}

	@Test
	public void setIsAlamWritesTheAlarmCharacteristic() {
		BluetoothGatt gatt = connect(LAMP1);
		sdk.setIsAlam(new byte[] {5, 6});
		// The alarm write goes out at once, with no idle, and lands on ffe2 in service ffe0.
		assertEquals("05 06", written(gatt));
		assertEquals("05 06", hex(gatt.getService(LampExample.uuid("0000ffe0"))
				.getCharacteristic(LampExample.uuid("0000ffe2")).getValue()));
	}

	@Test
	public void getRssiReadsTheCurrentLamp() {
		// With no connected lamp, getRssi returns 0.
		assertEquals(0, sdk.getRssi());
		shadowOf(connect(LAMP1)).setRssi(-58);
		assertEquals(-58, sdk.getRssi());
		idle(0);
		// getRssi returns the value directly and also reports it to the listener, but the listener
		// call is posted and arrives only after idling.
		assertEquals("rssi -58", last());
	}

	@Test
	public void readEleReportsTheBattery() {
		connect(LAMP1);
		sdk.readEle();
		idle(0);
		assertEquals("ele 87", last());
	}

	@Test
	public void dataFromTheLampReachesTheListener() {
		BluetoothGatt gatt = connect(LAMP1);
		BluetoothGattCharacteristic notify = gatt.getService(LampExample.uuid("0000ffe0"))
				.getCharacteristic(LampExample.uuid("0000ffe1"));
		// the SDK switched the lamp's notifications on: client configuration 01 00
		assertEquals("01 00", written(gatt));
		notify.setValue(new byte[] {1, 2});
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
		idle(0);
		assertEquals("data 01 02 " + LAMP1, last());
	}

	@Test
	public void queryWritesItsFrameOnlyWhileConnected() {
		// The frame is built while no lamp is connected, so nothing is written.
		Query.getInstance().processLampRGB(255, 0, 0);
		idle(10);
		BluetoothGatt gatt = connect(LAMP1);
		idle(10);
		// only the notification switch was written
		assertEquals("01 00", written(gatt));
		Query.getInstance().processLampRGB(255, 0, 0);
		idle(10);
		// Here and in the other expected frames, the byte before CC is the low byte of the sum of
		// the bytes between the header and that checksum. For example 64+64+01+FF = 456, and 456 −
		// 256 = 200, which is C8.
		assertEquals("C0 64 64 01 FF 00 00 00 00 C8 CC", written(gatt));
	}

	@Test
	public void timingWritesWhiteAndColourFrames() {
		BluetoothGatt gatt = connect(LAMP1);
		Timing timing = new Timing();
		timing.sendTiming(100, 7, 30);
		idle(10);
		// White timing: brightness 100, hour 7, minute 30. The checksum is 100+7+30 = 137, which
		// is 89.
		assertEquals("B0 64 00 00 00 00 00 07 1E 89 BB", written(gatt));
		timing.sendTiming(100, 255, 0, 0, 7, 30);
		idle(10);
		// Colour timing: 100+100+1+255+7+30 = 493, and 493 − 256 = 237, which is ED.
		assertEquals("B0 64 64 01 FF 00 00 07 1E ED BB", written(gatt));
	}

	/** The frame the SDK was last asked to send. */
	String frame() {
		return hex(sdk.buffer);
	}

	@Test
	public void queryFrameForEachPattern() {
		// Marking the SDK connected lets frames be built into sdk.buffer with no lamp present.
		sdk.setBluetoothConnectedState(BluetoothClass.STATE_CONNECTED);
		Query query = Query.getInstance();
		query.processLamp(Essential.LAMPPATTERN_WHITELAMP, 50);
		assertEquals("C0 32 64 00 00 00 00 00 00 96 CC", frame());
		query.processLamp(Essential.LAMPPATTERN_MONOCHROMATIC, 80, 1, 2, 3);
		// Only the third byte takes the 80. The second byte stays 32 from the white call, so
		// fields that a call does not set keep their earlier values.
		assertEquals("C0 32 50 01 01 02 03 00 00 89 CC", frame());
		// mixed: the white byte carries the mixed brightness, the colour bytes are fixed; the sum
		// 406 is sent as its low byte
		query.processLamp(Essential.LAMPPATTERN_MIXED, 70);
		assertEquals("C0 46 50 02 4C 96 1C 00 00 96 CC", frame());
	}

	@Test
	public void startFlagAndQueryParameterLastOneFrame() {
		Query query = Query.getInstance();
		query.processDefaultStartSpc();
		sdk.setBluetoothConnectedState(BluetoothClass.STATE_CONNECTED);
		query.QueryInfo();
		// Characters 21 to 26 of the hex string are bytes 7 and 8, since each byte takes three
		// characters.
		assertEquals("00 02", frame().substring(21, 26));
		query.processDefaultStartSpc();
		// The start flag set while disconnected did not reach the QueryInfo frame. Set again, it
		// appears in the next frame, and QueryState then shows it cleared.
		assertEquals("01 00", frame().substring(21, 26));
		query.QueryState();
		assertEquals("00 01", frame().substring(21, 26));
		query.QueryTime();
		assertEquals("00 03", frame().substring(21, 26));
		query.processLampPattern(Essential.LAMPPATTERN_WHITELAMP);
		assertEquals("00 00", frame().substring(21, 26));
	}

	@Test
	public void timingKeepsTheStoredHourAndMinuteForOutOfRangeValues() {
		sdk.setBluetoothConnectedState(BluetoothClass.STATE_CONNECTED);
		Timing timing = new Timing();
		timing.sendTiming(10, 24, 60);
		// Hour 24 and minute 60 are accepted: 18 3C.
		assertEquals("18 3C", frame().substring(21, 26));
		timing.sendTiming(10, 25, 0);
		// When either value is out of range, the whole pair is rejected: minute 0 is not stored
		// alongside the rejected hour 25.
		assertEquals("18 3C", frame().substring(21, 26));
		timing.sendTiming(10, -1, 61);
		assertEquals("18 3C", frame().substring(21, 26));
		timing.sendTiming(10, 0, 1);
		assertEquals("00 01", frame().substring(21, 26));
		timing.sendTiming(10, 1, 2, 3, 25, 0);
		// The colour form follows the same rule, so hour 25 keeps 00 01.
		assertEquals("00 01", frame().substring(21, 26));
	}
}
