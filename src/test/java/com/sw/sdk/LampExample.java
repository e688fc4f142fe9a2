/*
 * Shows one app session end to end against Robolectric's Bluetooth shadows. It registers both
 * listeners before any Bluetooth work, so every found device, state change, data and battery
 * report is printed as it arrives. The shadow adapter is switched on, and the lamp's advertisement
 * is fed by hand into the scan callback the SDK registered. The main looper is then idled so that
 * callbacks posted by the SDK actually run. Frames sent to the lamp are read back from the shadow
 * GATT link. The static helpers build the lamp's GATT table and hex dumps, and LampSdkTest reuses
 * them.
 */
package com.sw.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import java.time.Duration;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 示例，不是测试：一个应用如何使用这个 SDK（找灯、连接、发帧、读电量和信号、断开）。
 * An example, not a test: it prints and asserts nothing. The phone's Bluetooth stack and the lamp
 * are Robolectric's shadows (ShadowBluetoothAdapter, ShadowBluetoothDevice, ShadowBluetoothGatt).
 * Run it with: mvn -q test -Dtest=LampExample
 */
@RunWith(RobolectricTestRunner.class)
public class LampExample {

	/**
	 * The same address is used for getRemoteDevice and notifyConnection, so the connection event
	 * reaches the link the SDK opened on this device.
	 */
	static final String LAMP = "C8:FD:19:00:00:01";

	@Test
	public void run() {
		// 应用：application Context 和打印收到内容的监听
		Application app = RuntimeEnvironment.getApplication();
		BluetoothClass bluetoothClass = BluetoothClass.Initialize(app);
		// A one-element array lets the anonymous listener hand the device back. It stays null if
		// no scan result is delivered, and connectBluetooth would then get null.
		final BluetoothDevice[] found = new BluetoothDevice[1];
		bluetoothClass.setBluetoothSearchible(new BluetoothClass.BluetoothSearchible() {
			public void BluetoothDevices(BluetoothDevice bluetoothDevice) {
				System.out.println("lamp found: " + bluetoothDevice.getName() + " " + bluetoothDevice.getAddress());
				found[0] = bluetoothDevice;
			}

			public void SearchState(int state) {
				System.out.println("search state: " + state);
			}
		});
		bluetoothClass.setBluetoothConnectible(new BluetoothClass.BluetoothConnectible() {
			public void ConnectState(int connectstate, BluetoothDevice bluetoothDevice) {
				System.out.println("connection state: " + connectstate + " " + bluetoothDevice.getAddress());
			}

			public void sendData(byte[] data, BluetoothDevice bluetoothDevice) {
				System.out.println("data from lamp: " + hex(data));
			}

			public void getrssi(int rssi) {
				System.out.println("rssi: " + rssi);
			}

			public void getEle(String ele) {
				System.out.println("battery: " + ele);
			}
		});

		// 手机蓝牙（Robolectric 的 shadow）：蓝牙打开，一盏叫 Lamp 的灯
		BluetoothAdapter adapter = bluetoothClass.bluetoothAdapter;
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice lamp = adapter.getRemoteDevice(LAMP);
		shadowOf(lamp).setName("Lamp");

		System.out.println("Bluetooth open: " + bluetoothClass.isBluetoothOpen());
		bluetoothClass.searchBluetooth();
		// The SDK registered its scan callbacks in searchBluetooth. Each one receives the lamp's
		// advertisement at RSSI -60 with an empty scan record.
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(lamp, -60, new byte[0]);
		}
		// idle(0) runs tasks already posted to the main looper without moving the clock forward,
		// so the found-device report is delivered here.
		idle(0);

		bluetoothClass.connectBluetooth(found[0]);
		idle(0);
		// 灯接受连接，提供它的服务
		BluetoothGatt gatt = shadowOf(lamp).getBluetoothGatts().get(0);
		// The services must be added before notifyConnection so that the discovery following the
		// connection finds them. 87 is the battery level that readEle reports later.
		addLampServices(gatt, 87);
		shadowOf(gatt).setRssi(-58);
		shadowOf(gatt).notifyConnection(LAMP);
		idle(0);

		Query.getInstance().processLampRGB(255, 0, 0);
		// Waits 10 ms because the SDK writes a frame only after that delay, as the sendData test
		// in LampSdkTest shows.
		idle(10);
		System.out.println("lamp received: " + hex(shadowOf(gatt).getLatestWrittenBytes()));
		new Timing().sendTiming(100, 255, 0, 0, 7, 30);
		idle(10);
		System.out.println("lamp received: " + hex(shadowOf(gatt).getLatestWrittenBytes()));

		bluetoothClass.readEle();
		idle(0);
		System.out.println("getRssi: " + bluetoothClass.getRssi());
		idle(0);
		bluetoothClass.disconnectBluetooth();
		idle(0);
	}

	/**
	 * idleFor advances the main looper's clock by millis and runs every task that falls due in
	 * that time.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The lamp's services: alert level, data notify (with its client configuration) and alarm, battery. */
	static void addLampServices(BluetoothGatt gatt, int battery) {
		BluetoothGattService alert = service("00001802");
		alert.addCharacteristic(characteristic("00002a06"));
		BluetoothGattService notify = service("0000ffe0");
		BluetoothGattCharacteristic data = characteristic("0000ffe1");
		// The notify characteristic's client configuration descriptor is where the SDK writes 01
		// 00 to switch notifications on.
		data.addDescriptor(new BluetoothGattDescriptor(uuid("00002902"),
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		notify.addCharacteristic(data);
		notify.addCharacteristic(characteristic("0000ffe2"));
		BluetoothGattService electricity = service("0000180f");
		BluetoothGattCharacteristic level = characteristic("00002a19");
		// The level is stored as one unsigned byte, so 87 is read back and reported as "87".
		level.setValue(new byte[] {(byte) battery});
		electricity.addCharacteristic(level);
		shadowOf(gatt).addDiscoverableService(alert);
		shadowOf(gatt).addDiscoverableService(notify);
		shadowOf(gatt).addDiscoverableService(electricity);
	}

	static BluetoothGattService service(String id) {
		return new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	}

	static BluetoothGattCharacteristic characteristic(String id) {
		return new BluetoothGattCharacteristic(uuid(id),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
	}

	static UUID uuid(String id) {
		// Expands a short id into the Bluetooth base UUID, for example "0000180f" becomes
		// 0000180f-0000-1000-8000-00805f9b34fb.
		return UUID.fromString(id + "-0000-1000-8000-00805f9b34fb");
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// %02X formats a negative byte as its unsigned value, so (byte) 255 prints "FF". Only
			// the first byte gets no leading space.
			sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
