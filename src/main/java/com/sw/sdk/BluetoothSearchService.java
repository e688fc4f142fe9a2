/*
 * Runs a Bluetooth LE scan and passes each device to the caller's callback once per scan.
 * searchBluetooth() starts a new dedup list each time, so a device found in an earlier scan is
 * reported again. One LeScanCallback is created and reused, and stopSearchBluetooth() stops
 * scanning with that same object.
 */
package com.sw.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.ArrayList;

/**
 * 搜索蓝牙
 */
public class BluetoothSearchService {
private BluetoothAdapter bluetoothAdapter;
private BluetoothClass.BluetoothSearchible searchible;
private ArrayList<BluetoothDevice> list;
	ScanCallback scanCallback;
	public BluetoothSearchService(BluetoothAdapter bluetoothAdapter) {
		super();
		this.bluetoothAdapter = bluetoothAdapter;
	}
	public void searchBluetooth(BluetoothClass.BluetoothSearchible searchible){
		Log.e("searchBluetooth", "searchBluetooth");
		this.searchible = searchible;
		list = new ArrayList<BluetoothDevice>();
		if (scanCallback== null) {
			scanCallback = new ScanCallback();
		}
		// stopSearchBluetooth() has to receive this same callback object for the scan to stop.
		bluetoothAdapter.startLeScan(scanCallback);
		}
	public void stopSearchBluetooth(){
		bluetoothAdapter.stopLeScan(scanCallback);
	}
	public class ScanCallback extends Activity implements
	BluetoothAdapter.LeScanCallback{

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					System.out.println("Le蓝牙设备名称"
							+ device.getName());
					System.out.println("Le蓝牙设备地址"
							+ device.getAddress());
				// The first device of a scan is added and reported directly. After that, a device
				// is reported only if list.contains finds no equal device already stored.
				if (list.size() > 0) {
					if (!list.contains(device)) {
						list.add(device);
						searchible.BluetoothDevices(device);	
						}
						
					
				}else{
					list.add(device);
					searchible.BluetoothDevices(device);
					
				}	
				}
				
			});
		}

	}

}
