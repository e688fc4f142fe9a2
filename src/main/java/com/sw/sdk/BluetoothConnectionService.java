/*
 * Keeps one Bluetooth LE GATT link to a lamp device and reports each event to the caller's Handler
 * as a Message whose what is a BluetoothClass code. connection() starts a 10-second timeout and
 * opens the link. The callback then discovers services, caches the characteristics that write()
 * and setAlam() need, turns on notifications, and posts STATE_CONNECTED. From then on,
 * notifications, RSSI reads and electricity reads come back asynchronously as messages. close(),
 * the timeout and a dropped link each tear down the GATT object and post a message, and the
 * reportLostConnection flag tells a requested disconnect apart from a lost one.
 */
package com.sw.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.UUID;

/**
 * 蓝牙连接
 */
public class BluetoothConnectionService {
	Context context;
	Handler handler;
	BluetoothAdapter bluetoothAdapter;

	public BluetoothDevice bluetoothDevice;
	public BluetoothGatt bluetoothGatt;
	BluetoothSocket bluetoothSocket;

	BluetoothLeGattCallback bluetoothLeGattCallback;
	BluetoothGattCharacteristic bluetoothGattCharacteristic;
	BluetoothGattCharacteristic alarmCharacteristic;
	/**
	 * Shared by most callbacks and by close() and the timeout: each one builds a new Message here
	 * before sending it.
	 */
	Message msg;
	String string = null;
	StringBuffer sb = new StringBuffer();
	Feedback feedback;
	InputStream inputStream;
	OutputStream outputStream;
	public Timer timer = new Timer();
	boolean isBluetoothLe = false;
	final UUID UUID_BAOJIN_CHARACTERISTICS = UUID
			.fromString("00002a06-0000-1000-8000-00805f9b34fb");
	final UUID UUID_BAOJIN_SERVICE = UUID
			.fromString("00001802-0000-1000-8000-00805f9b34fb");
	final UUID UUID_NOTIFY_CHARACTERISTICS = UUID
			.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	final UUID UUID_NOTIFY_SERVICE = UUID
			.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	final UUID UUID_NOTIFY1_CHARACTERISTICS = UUID
			.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

	private UUID UUID_SERVICE_ELECTRICITY = UUID
			.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	private UUID UUID_CHARACTERISTICS_ELECTRICITY = UUID
			.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	final UUID MY_UUID_INSECURE = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	final UUID UUID_NOTIFY2 = UUID
			.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	final UUID UUID_NOTIFY = UUID
			.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	final UUID UUID_SERVICE = UUID
			.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

	final UUID UUID_SLEEP_NOTIFY = UUID
			.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	final UUID UUID_SLEEP_SERVICE = UUID
			.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	
	
	final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


	public BluetoothConnectionService(Context context, Handler handler,BluetoothAdapter bluetoothAdapter) {
		super();
		this.context = context;
		this.handler = handler;
		this.bluetoothAdapter = bluetoothAdapter;

	}

	/**
	 * False only between close() and the next disconnect callback, so a disconnect the caller
	 * asked for is not also reported as a lost connection.
	 */
	boolean reportLostConnection;

	public void connection(BluetoothDevice bluetoothDevice) {
		// Posted before connecting: if neither a successful connect nor a disconnect callback
		// removes it within 10000 ms, runnableTimeout reports STATE_CONNECTION_FAILED.
		handler.postDelayed(runnableTimeout, 10000);
		reportLostConnection = true;
		// Looks the device up again by address through the adapter, and keeps that object as the
		// one sent in msg.obj of later messages.
		this.bluetoothDevice = bluetoothAdapter.getRemoteDevice(bluetoothDevice
				.getAddress());
		// This callback object is kept so that connectGatt() can reuse it for later reconnects.
		bluetoothLeGattCallback = new BluetoothLeGattCallback();
		bluetoothGatt = this.bluetoothDevice.connectGatt(context, false,
				bluetoothLeGattCallback);
	}
	public class BluetoothLeGattCallback extends BluetoothGattCallback {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			Log.e("onConnectionStateChange", status + "---" + newState);
			// Only a successful connect starts service discovery. A disconnected state is handled
			// whatever its status, and any other state change is only logged.
			if (status == BluetoothGatt.GATT_SUCCESS
					&& newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
				handler.removeCallbacks(runnableTimeout);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

				Log.e("BluetoothGatt",
						gatt.getDevice().getAddress() + "--"
								+ gatt.getDevice().getName());
				// After close() this is false, so the loss is not posted and the timeout is left
				// alone. The flag is then set back to true, so that later drops are reported
				// again.
				if (reportLostConnection) {
					gatt.close();
					gatt = null;
					msg = new Message();
					msg.obj = bluetoothDevice;
					msg.what = BluetoothClass.STATE_LOSE_CONNECTION;
					handler.sendMessage(msg);
					handler.removeCallbacks(runnableTimeout);
				}
				reportLostConnection = true;
			}
			super.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.e("onCharacteristicWrite", gatt.getDevice().getName());
			super.onCharacteristicWrite(gatt, characteristic, status);
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			byte[] data=null;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Bytes are joined as signed decimals with commas, so {0x64} gives "100" and
				// {(byte)0xC8, 5} gives "-56,5". The string goes to the Handler under the key
				// "ele".
				if (characteristic.getUuid().equals(UUID_CHARACTERISTICS_ELECTRICITY)) {
					data = characteristic.getValue();
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < data.length; i++) {
						sb.append(data[i]);
						if (i != data.length - 1) {
							sb.append(",");
						}
					}
					msg= Message.obtain();
					Bundle bundle =new Bundle();
					bundle.putString("ele", sb.toString());
					msg.setData(bundle);
					msg.what = BluetoothClass.READ_ELECTRICITY;
					handler.sendMessage(msg);
					Log.e("READ_ELECTRICITY",sb+"--"+data.length+"---"+characteristic.getUuid());
				}
			}
			super.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

			// Stores the value that getrssi() returns next, and posts it under "rssi" whatever the
			// status is.
			rs=rssi;
			 Log.e("onReadRemoteRssi",""+ rs);
				 msg=new Message();
				 Bundle bundle =new Bundle();
				 bundle.putInt("rssi", rssi);
				 msg.setData(bundle);
				 msg.what=BluetoothClass.READ_RSSI;
				 handler.sendMessage(msg);
			super.onReadRemoteRssi(gatt, rssi, status);
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// When the device reports no name, neither characteristic is cached, so write()
				// and setAlam() send nothing. STATE_CONNECTED is still posted below.
				if (bluetoothDevice.getName() != null) {
					BluetoothGattService bluetoothGattService = gatt
							.getService(UUID_BAOJIN_SERVICE);
					if (bluetoothGattService != null) {
						// This characteristic becomes the target of every write() call.
						bluetoothGattCharacteristic = bluetoothGattService
								.getCharacteristic(UUID_BAOJIN_CHARACTERISTICS);
					}
					BluetoothGattService notifyService = gatt
							.getService(UUID_NOTIFY_SERVICE);
					if (notifyService != null) {
						BluetoothGattCharacteristic notifyCharacteristic = notifyService
								.getCharacteristic(UUID_NOTIFY_CHARACTERISTICS);
						// Enables delivery of 0xffe1 changes to onCharacteristicChanged, here and, by
						// writing its client configuration descriptor, on the lamp. 0xffe2 is kept for
						// setAlam().
						gatt.setCharacteristicNotification(
								notifyCharacteristic, true);
						BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CCCD);
						if (descriptor != null) {
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							gatt.writeDescriptor(descriptor);
						}
						alarmCharacteristic = notifyService
								.getCharacteristic(UUID_NOTIFY1_CHARACTERISTICS);
					}

				}

				msg = new Message();
				msg.what = BluetoothClass.STATE_CONNECTED;
				msg.obj = bluetoothDevice;
				handler.sendMessage(msg);
				handler.removeCallbacks(runnableTimeout);
			}
			super.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Unlike the other callbacks, this one uses its own pooled Message, not the shared msg
			// field. The raw bytes are sent under "data", along with the device's name and
			// address.
			byte[] data = characteristic.getValue();
			Log.e("onCharacteristicChanged", data[0] + "--"
					+ characteristic.getUuid());
			Message msg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putString("name", gatt.getDevice().getName());
			bundle.putString("address", gatt.getDevice().getAddress());
			bundle.putByteArray("data", data);
			msg.setData(bundle);
			msg.obj = bluetoothDevice;
			msg.what = BluetoothClass.RECEIVE_DATA;
			handler.sendMessage(msg);
			super.onCharacteristicChanged(gatt, characteristic);
		}

	}

	/**
	 * Sends only once service discovery has cached the characteristic and a GATT link exists;
	 * otherwise the bytes are dropped and only the log lines run. bluetoothDevice has to be set by
	 * connection() first.
	 */
	public void write(byte[] value) {
		if (bluetoothGattCharacteristic != null) {
			if (bluetoothGatt != null) {
				bluetoothGattCharacteristic.setValue(value);
				bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
			}
		}
		if (bluetoothGatt != null) {
			Log.e("write", bluetoothGatt.getDevice().getAddress() + "--写入数据了");
		}
		System.out.println(bluetoothDevice.getAddress() + "--写入数据了");
	}

	/**
	 * Starts an RSSI read; the value arrives later in onReadRemoteRssi.
	 */
	Runnable runnableRssi = new Runnable() {

		@Override
		public void run() {
			bluetoothGatt.readRemoteRssi();
		}
	};
	public int rs=0;
	/**
	 * The read is asynchronous, so this returns the value from an earlier callback. The first call
	 * returns 0, and the new reading replaces rs only once onReadRemoteRssi runs.
	 */
	public int getrssi(){
		
		if (bluetoothGatt!=null) {
			 bluetoothGatt.readRemoteRssi();	
		}
		return rs;
		
	}
	/**
	 * Writes to the second characteristic of the notify service, under the same rules as write().
	 */
	public void setAlam(byte[] value) {
		if (alarmCharacteristic != null) {
			if (bluetoothGatt != null) {
				alarmCharacteristic.setValue(value);
				bluetoothGatt.writeCharacteristic(alarmCharacteristic);
			}
		}
		System.out.println(bluetoothDevice.getAddress() + "--写入数据了");
	}
	/**
	 * Asks for a read when the service and characteristic both exist. The value arrives in
	 * onCharacteristicRead as READ_ELECTRICITY; otherwise nothing is sent.
	 */
	public void readElectricity(){
		Log.e("readElectricity", "readElectricity");
		if (bluetoothGatt!=null) {
			BluetoothGattService service =bluetoothGatt.getService(UUID_SERVICE_ELECTRICITY);
			if (service!=null) {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID_CHARACTERISTICS_ELECTRICITY);
				if (characteristic!=null) {
					bluetoothGatt.readCharacteristic(characteristic);
				}
			}
		}
		
	}
	// Connection timeout: drops the pending GATT connection and reports it
	Runnable runnableTimeout = new Runnable() {

		@Override
		public void run() {
			Log.e("run",(bluetoothGatt != null)+"");
			if (bluetoothGatt != null) {
				bluetoothGatt.disconnect();
				bluetoothGatt.close();
				bluetoothGatt = null;
			}
			msg = new Message();
			msg.what = BluetoothClass.STATE_CONNECTION_FAILED;
			msg.obj = bluetoothDevice;
			handler.sendMessage(msg);
			// Also removes any other pending copies, so a second connection() call cannot report
			// the failure twice.
			handler.removeCallbacks(runnableTimeout);
		}
	};

	public void close() {
		// Set before disconnecting, so a disconnect callback that still arrives is not posted as
		// STATE_LOSE_CONNECTION. STATE_DISCONNECT is posted even when no link exists.
		reportLostConnection = false;
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
			bluetoothGatt.close();

			bluetoothGatt = null;
			
			
		}
		msg = new Message();
		msg.obj = bluetoothDevice;
		msg.what = BluetoothClass.STATE_DISCONNECT;
		handler.sendMessage(msg);
	}

	private boolean checkIsSamsung() {
		String brand = Build.BRAND;
		Log.e("", " brand:" + brand);
		// Compared in lower case, so any spelling of the brand in upper or mixed case matches.
		if (brand.toLowerCase().equals("samsung")) {
			return true;
		}
		return false;
	}

	Runnable runnableReconnect = new Runnable() {

		@Override
		public void run() {
			if (bluetoothGatt != null) {
				// If connect() refuses, this runnable runs again 10000 ms later, and a new GATT
				// object is built at once. Since bluetoothGatt is then set, the next run retries
				// connect() on it.
				boolean result = bluetoothGatt.connect();
				if (!result) {
					handler.postDelayed(this, 10000);
					connectGatt();
				}
			}
		}
	};

	/**
	 * Replaces any existing GATT object with a new one that reuses the callback created by
	 * connection().
	 */
	public void connectGatt() {
		if (bluetoothDevice != null) {
			if (bluetoothGatt != null) {
				bluetoothGatt.close();
				bluetoothGatt.disconnect();
				bluetoothGatt = null;
			}
			bluetoothGatt = bluetoothDevice.connectGatt(context, false,
					bluetoothLeGattCallback);
		} else {
			Log.e("connectGatt()",
					"the bluetoothDevice is null, please reset the bluetoothDevice");
		}
	}
}
