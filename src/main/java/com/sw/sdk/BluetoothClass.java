/*
 * Singleton front end to Android Bluetooth that runs timed device searches, opens one connection
 * service per device, and routes status, battery, signal and data reports through one Handler to
 * the registered listener interfaces. A service created by connectBluetooth waits in a pending map
 * and moves to the connected map only when the Handler gets STATE_CONNECTED for that device;
 * disconnect or loss removes it again. The device chosen by setDevice decides which service
 * single-device calls reach. Initialize must run before getBluetoothClass returns an instance, and
 * listeners should be set before searching or connecting, since the Handler calls them directly.
 */
package com.sw.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class BluetoothClass {

	public BluetoothAdapter bluetoothAdapter;

	public BluetoothManager bluetoothManager;

	private static BluetoothClass bluetoothClass;

	private BluetoothSearchService searchService;

	public BluetoothConnectionService connectionService;
	
	private int bluetoothSearchState;
	/**
	 * Stays -1 until a connection message is handled or setDevice restores a device's recorded
	 * state.
	 */
	int bluetoothConnectedState = -1;
	
	
	/**
	 * Last state per device, filled by the Handler on connecting and connected, and read by
	 * setDevice.
	 */
	private Map<BluetoothDevice, Integer>connectedStateMap;
	public Map<BluetoothDevice, BluetoothConnectionService> connectionServiceMap;
	/**
	 * Services whose connection attempt has started, keyed by device, until STATE_CONNECTED moves
	 * them to connectionServiceMap.
	 */
	private Map<BluetoothDevice, BluetoothConnectionService> connectingServiceMap;
	
	Message msg;	
	
	Context context;
	
	/**正在搜索**/
	public static final int STATE_SEARCH_IN = -2;
	
	/**搜索结束**/
	public static final int STATE_SEARCH_OVER = -1;
	
	/**已断开连接**/
	public static final int STATE_DISCONNECT = 0;
	
	/**已连接到设备**/
	public static final int STATE_CONNECTED = 1;
	
	/**正在连接设备**/
	public static final int STATE_CONNECTION = 2;
	
	/**失去设备连接**/
	public static final int STATE_LOSE_CONNECTION = 3;
	
	/**连接失败**/
	public static final int STATE_CONNECTION_FAILED = 4;
	
	public static final int READ_ELECTRICITY = 5;
	public static final int READ_RSSI = 6;
	public static final int RECEIVE_DATA = 10;
	
	public interface	BluetoothSearchible {
	
	/**搜索到蓝牙设备**/
	void BluetoothDevices(BluetoothDevice bluetoothDevice);
	
	/**搜索状态**/
	void SearchState(int state);

	}
	
	public interface BluetoothConnectible {
		
		/**蓝牙连接状态**/
		void ConnectState(int connectstate,BluetoothDevice bluetoothDevice);
		
		void sendData(byte[] data, BluetoothDevice bluetoothDevice);
		
		void getrssi(int rssi);
		
		void getEle(String ele);
		
	}
	
	public interface BluetoothConnectible1 {
		
		/**蓝牙连接状态**/
		void ConnectState(int connectstate,BluetoothGatt bluetoothGatt);
		
		void sendData(byte[] BLE_UPDATA_RECEIVE_Data);
		
	}
	
	public BluetoothSearchible searchible;
	public BluetoothConnectible connectible;
	public BluetoothConnectible1 connectible1;
	
	/**
	 * Created without an explicit Looper, so it runs on the thread that built the singleton;
	 * services post here with the device in msg.obj and extra values in the Bundle under "ele",
	 * "rssi" or "data".
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			
			// Search messages carry no obj, so the device is null for those cases.
			BluetoothDevice bluetoothDevice = (BluetoothDevice)msg.obj;
			
			switch (msg.what) {
			case STATE_SEARCH_IN:
				bluetoothSearchState = STATE_SEARCH_IN;
				searchible.SearchState(STATE_SEARCH_IN);
				break;
			case STATE_SEARCH_OVER:
				bluetoothSearchState = STATE_SEARCH_OVER;
				searchible.SearchState(STATE_SEARCH_OVER);
				break;
				
			case STATE_DISCONNECT:
				connectedStateMap.remove(bluetoothDevice);
				connectionServiceMap.remove(bluetoothDevice);
				bluetoothConnectedState = STATE_DISCONNECT;
				connectible.ConnectState(STATE_DISCONNECT,bluetoothDevice);
			
				break;
			case STATE_CONNECTED:
				
				// The most recently connected device becomes the current one; setDevice reads its
				// name, so a connected message needs a device.
				setDevice(bluetoothDevice);
				// Pairs the device with the service that connectBluetooth opened for it.
				connectionServiceMap.put(bluetoothDevice, connectingServiceMap.get(bluetoothDevice));
				connectedStateMap.put(bluetoothDevice, STATE_CONNECTED);
				bluetoothConnectedState = STATE_CONNECTED;
				connectible.ConnectState(STATE_CONNECTED,bluetoothDevice);
				break;
			case STATE_CONNECTION:
				
				connectedStateMap.put(bluetoothDevice, STATE_CONNECTION);
				bluetoothConnectedState = STATE_CONNECTION;
				
				connectible.ConnectState(STATE_CONNECTION,bluetoothDevice);
				
				break;
			case STATE_LOSE_CONNECTION:
				
				connectedStateMap.remove(bluetoothDevice);
				connectionServiceMap.remove(bluetoothDevice);
				
				bluetoothConnectedState = STATE_LOSE_CONNECTION;
				// Only this case skips the listener when no device came with the message.
				if (bluetoothDevice!=null) 
				connectible.ConnectState(STATE_LOSE_CONNECTION,bluetoothDevice);
				break;
				
			case STATE_CONNECTION_FAILED:
				bluetoothConnectedState = STATE_CONNECTION_FAILED;
				connectible.ConnectState(STATE_CONNECTION_FAILED,bluetoothDevice);
				break;
				
			case READ_ELECTRICITY:
				Bundle ele = msg.getData();
				String elenum = ele.getString("ele");
				connectible.getEle(elenum);
				break;
				
			case READ_RSSI:
				Bundle rssibundle = msg.getData();
				int rssi = rssibundle.getInt("rssi");
				connectible.getrssi(rssi);
				break;
				
			case RECEIVE_DATA:
				Bundle databundle = msg.getData();
				byte[] b = databundle.getByteArray("data");
				connectible.sendData(b,bluetoothDevice);
				
				break;
			default:
				break;
			}
		}

	};
	
	public BluetoothDevice getDevice() {
		return device;
	}
	
	private BluetoothDevice device;
	
	/**
	 * Restores the state recorded for this device; a device with no entry leaves
	 * bluetoothConnectedState as it was.
	 */
	public void setDevice(BluetoothDevice device) {
		Log.e("setDevice", "" + device.getName());
		this.device = device;
		
		if (connectedStateMap.get(device)!=null) {
			
			bluetoothConnectedState = connectedStateMap.get(device);
		}
		
	}
	
	/**
	 * Reaches only the current device's service and does nothing if that device is not in the
	 * connected map.
	 */
	public void setIsAlam(byte[] bt) {
		BluetoothConnectionService connectionService = connectionServiceMap.get(device);
		if (connectionService!=null) {
			connectionService.setAlam(bt);
		}
	}
	

	public int getBluetoothSearchState() {
		return bluetoothSearchState;
	}

	public int getBluetoothConnectedState() {
		return bluetoothConnectedState;
	}

	public void setBluetoothConnectedState(int bluetoothConnectedState) {
		this.bluetoothConnectedState = bluetoothConnectedState;
	}

	private boolean isConnectedAll = false;
	
	public boolean isConnectedAll() {
		return isConnectedAll;
	}

	public void setConnectedAll(boolean isConnectedAll) {
		this.isConnectedAll = isConnectedAll;
	}
	
	public Map<BluetoothDevice, Integer> getConnectedStateMap() {
		return connectedStateMap;
	}

	public static BluetoothClass getBluetoothClass() {
		return bluetoothClass;
	}

	/**
	 * Only the first call's context is kept; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static BluetoothClass Initialize(Context context) {
		if (bluetoothClass == null) {

			bluetoothClass = new BluetoothClass(context);
		}
		return bluetoothClass;
	}
	
	public void setBluetoothSearchible(BluetoothSearchible searchible) {
		this.searchible = searchible;
	}
	
	public void setBluetoothConnectible(BluetoothConnectible connectible) {
		this.connectible = connectible;
	}
	
	public void setConnectible1(BluetoothConnectible1 connectible1) {
		this.connectible1 = connectible1;
	}

	@SuppressLint("NewApi")
	private BluetoothClass(Context context) {
		this.context = context;
		bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		searchService = new BluetoothSearchService(bluetoothAdapter);
		
		connectedStateMap = new HashMap<BluetoothDevice, Integer>();		
		connectionServiceMap = new HashMap<BluetoothDevice, BluetoothConnectionService>();
		connectingServiceMap = new HashMap<BluetoothDevice, BluetoothConnectionService>();
	}

	/**
	 * 判断是否开启了蓝牙
	 */
	public boolean isBluetoothOpen() {
		// False when the platform gave no adapter or Bluetooth is switched off.
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 搜索蓝牙（12s） 
	 */
	public void searchBluetooth() {
		// Marks the search as running, starts scanning with the current search listener, and
		// schedules run_search to stop it 12 000 ms later.
		if (bluetoothSearchState!=STATE_SEARCH_IN) {
			msg = new Message();
			msg.what = STATE_SEARCH_IN;
			handler.sendMessage(msg);
			searchService.searchBluetooth(searchible);
			handler.postDelayed(run_search, 12*1000);
		}
	}
	
	/**
	 * 搜索蓝牙（30s）
	 */
	public void searchBluetooth1() {
		// Same flow as searchBluetooth, but the stop is scheduled after 30 000 ms.
		if (bluetoothSearchState!=STATE_SEARCH_IN) {
			msg = new Message();
			msg.what = STATE_SEARCH_IN;
			handler.sendMessage(msg);
			searchService.searchBluetooth(searchible);
			handler.postDelayed(run_search, 30*1000);
		}
	}
	
	public void stopSearchBluetooth() {
		if (bluetoothSearchState==STATE_SEARCH_IN) {
			// Removing the pending timeout keeps a stale run_search from ending a later search
			// early.
			handler.removeCallbacks(run_search);
			searchService.stopSearchBluetooth();
			// Set now, not when the message is handled, so a search can start right after this call.
			bluetoothSearchState = STATE_SEARCH_OVER;
			msg = new Message();
			msg.what = STATE_SEARCH_OVER;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Works because stopSearchBluetooth sets the state at once, so the guard in searchBluetooth
	 * passes straight away.
	 */
	public void searchAgainBluetooth() {
		stopSearchBluetooth();
		searchBluetooth();
	}
	
	/**
	 * 连接蓝牙
	 */
	public void connectBluetooth(BluetoothDevice bluetoothDevice) {
		// Each call builds a new service that reports to this Handler; a second attempt on the
		// same device replaces the pending entry, and the connectionService field always points to
		// the latest attempt.
		System.err.println("连接中...");
		msg = new Message();
		msg.what = STATE_CONNECTION;
		msg.obj = bluetoothDevice;
		handler.sendMessage(msg);
		
		connectionService = new BluetoothConnectionService(context,handler,bluetoothAdapter);
		connectingServiceMap.put(bluetoothDevice, connectionService);
		connectionService.connection(bluetoothDevice);
	}
	
	/**
	 * 断开所有蓝牙
	 */
	public void disconnectBluetooth() {
		// Closes each service in the connected map; entries are removed from that map only by the
		// Handler.
		for (BluetoothDevice bluetooth : connectionServiceMap.keySet()) {
            //获取每一个设备的服务
			BluetoothConnectionService service = connectionServiceMap.get(bluetooth);
			service.close();
		}
	}
	
	/**
	 * 断开蓝牙
	 */
	public void disconnectBluetooth(BluetoothDevice bluetoothDevice) {
		// The device must already be in the connected map.
		BluetoothConnectionService service = connectionServiceMap.get(bluetoothDevice);
		service.close();
	}
	
	
	
	/**
	 * 向所有连接蓝牙或当前设备发送数据
	 */
	byte[] buffer;
	/**
	 * Debounces sends by 10 ms: each call replaces buffer and reschedules run_data, so calls 2 ms
	 * apart with arrays A, B, C result in one write of C, about 10 ms after the last call.
	 */
	public void sendData(byte[] b){
		buffer = b;
				handler.removeCallbacks(run_data);
				handler.postDelayed(run_data, 10);
	}
	
	/**
	 * 获取当前设备Rssi
	 */
	public int getRssi() {
		// Returns 0 when the current device has no connected service.
		BluetoothConnectionService service = connectionServiceMap.get(device);
		if (service != null) 
		return service.getrssi();
		else return 0;
	}
	
	/**
	 * 读取当前设备电量
	 */
	public void readEle(){
		// The level arrives later as a READ_ELECTRICITY message and is passed on through getEle.
		BluetoothConnectionService service = connectionServiceMap.get(device);

        if (service!=null) {
            service.readElectricity();
		}
	}
	
	/**
	 * Timeout that ends a search started by either search method.
	 */
	Runnable run_search = new Runnable() {
		
		@Override
		public void run() {
			stopSearchBluetooth();
		}
	};
	
	Runnable run_data = new Runnable() {
		
		@Override
		public void run() {
			// When isConnectedAll is set, the same buffer goes to every connected service;
			// otherwise it goes only to the current device's service, if it has one.
			if (isConnectedAll) {
				for (BluetoothDevice bluetooth : connectionServiceMap.keySet()) {
		            //获取每一个设备的服务
					BluetoothConnectionService service = connectionServiceMap.get(bluetooth);
					service.write(buffer);
				}
			}else {

				BluetoothConnectionService service = connectionServiceMap.get(device);
	            if (service!=null) {
					service.write(buffer);
				}
			}	
		}
	};
}
