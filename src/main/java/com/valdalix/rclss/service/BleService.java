/*
 * Runs a bound Android service that owns a single BLE link through the FastBle library. It scans,
 * connects, subscribes to notifications and writes command frames, all in response to Packet
 * events on EventBus, and answers with Status, Reply, DeviceInfo and DeviceState posts. Outgoing
 * commands go through sendWithRetry, which rewrites the same bytes every sendDelay ms through
 * handler message 1 until frame 0x0D or 0x0E clears it, the link drops, or maxRetries is reached;
 * message 2 then publishes the result. Incoming notifications pass PacketBuilder.isValidFrame and
 * are decoded by parseResponse into the shared deviceInfo and deviceSettings objects. After each
 * connect, a 0x20 frame must arrive within three seconds or message 4 disconnects; passive
 * disconnects and Bluetooth turning on call autoConnect with the MAC saved in preferences.
 */
package com.valdalix.rclss.service;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.scan.BleScanner;
import com.clj.fastble.utils.HexUtil;
import com.valdalix.rclss.R;
import com.valdalix.rclss.c.Packet;
import com.valdalix.rclss.c.Reply;
import com.valdalix.rclss.c.Status;
import com.valdalix.rclss.model.DeviceInfo;
import com.valdalix.rclss.model.DeviceScanner;
import com.valdalix.rclss.model.DeviceState;
import com.valdalix.rclss.g.BluetoothUtils;
import com.valdalix.rclss.g.PacketBuilder;
import com.valdalix.rclss.g.PermissionHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The EventBus subscriber runs in MAIN mode and the handler uses the main looper, so retryCount
 * changes from those two paths happen on one thread.
 */
public class BleService extends Service {

	/**
	 * Created once in initCallbacks and set to null in onDestroy; autoConnect's scan checks
	 * connectCallback for null before connecting.
	 */
	private BleScanCallback scanCallback;
	private BleGattCallback connectCallback;
	private BleWriteCallback writeCallback;
	private BleNotifyCallback notifyCallback;

	/**
	 * Set on a successful connect; on failure or disconnect it is cleared only if the manager no
	 * longer reports it connected, and writeData drops writes while it is null.
	 */
	private BleDevice connectedDevice;

	private SharedPreferences prefs;
	/**
	 * Loaded from the "CONNECTDEVICE" preference, and also replaced by Packet type 2 before that
	 * connect succeeds; an empty value makes autoConnect do nothing.
	 */
	private String savedDeviceMac;
	/**
	 * True from onStartConnect until a success, failure or disconnect callback; while set, Packet
	 * type 2 is refused and autoConnect returns early.
	 */
	private boolean connecting;
	private StateReceiver stateReceiver;

	// ====================== 状态信息 ======================
	private DeviceScanner deviceCache;
	/**
	 * Filled from frames 0x01, 0x02 and 0x03, and posted on frame 0x03 or on Packet type 5.
	 */
	private DeviceInfo deviceInfo;
	/**
	 * Updated by frames 0x03 to 0x08 and posted on frames 0x0F and 0x0D, and by handleReceive for
	 * every finished command not starting with 0xA1.
	 */
	private DeviceState deviceSettings;

	// ====================== 发送参数 ======================
	private int sendDelay = 300;
	/**
	 * With sendDelay 300, writes happen at 0, 300, …, 2700 ms, and the tick at 3000 ms finds
	 * retryCount 10 and finishes the send through message 2.
	 */
	private int maxRetries = 10;
	/**
	 * Counts the writes made for the command in flight; zero means a new command, which makes
	 * sendWithRetry post Reply(0) before the first write.
	 */
	private int retryCount = 0;

	// ====================== 自动重连开关：6 关闭，7 开启 ======================
	private int reconnectMode = 7;

	// ====================== Handler消息 ======================

	private Handler handler;

	/**
	 * The binder has no methods, so a client binds only to keep the service running; all traffic
	 * goes over EventBus.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// ---- 蓝牙库初始化 ----
		BleManager.getInstance().init(getApplication());
		// Only one connection is allowed at a time, and each write is split by the library into
		// 20-byte chunks.
		BleManager
				.getInstance()
				.enableLog(true)
				.setReConnectCount(1, 5000)// 自动重连：尝试1次，间隔5秒
				.setSplitWriteNum(20)
				.setConnectOverTime(10000)// 连接超时10秒
				.setOperateTimeout(5000)
				.setMaxConnectCount(1);

		// ---- 内部状态 ----
		deviceCache = new DeviceScanner();

		deviceInfo = new DeviceInfo();
		deviceSettings = new DeviceState();

		// The callbacks must exist before autoConnect below, because connect receives
		// connectCallback.
		initCallbacks();

		// Registration lets onMessageEvent receive Packet events; onDestroy unregisters it.
		EventBus.getDefault().register(this);
		prefs = getSharedPreferences("config", MODE_PRIVATE);
		savedDeviceMac = prefs.getString("CONNECTDEVICE", "");

		// Without coarse location the first connect waits for a Bluetooth STATE_ON broadcast or
		// Packet type 7.
		if (PermissionHelper.hasPermissions(this,
				Manifest.permission.ACCESS_COARSE_LOCATION))
			autoConnect(savedDeviceMac);

		// Handler message codes: 1 is the next retry of a write, with that command's own attempt
		// count in arg1, 2 finishes a send and publishes the reply, 3 clears all pending send
		// state, 4 forces a disconnect when no 0x20 reply arrived in time.
		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					retryCount = msg.arg1;
					sendWithRetry((byte[]) msg.obj);
					break;
				case 2:
					handleReceive((byte[]) msg.obj);
					break;
				case 3:
					resetWriteQueue();
					break;
				case 4:
					disconnect();
					break;
				}
			}
		};

		// The receiver is what calls autoConnect when the adapter turns on; onDestroy unregisters
		// it.
		registerBluetoothReceiver();
	}

	// =====================================================
	// 初始化回调
	// =====================================================

	private void initCallbacks() {
		// Used only for the scan started by Packet type 0; autoConnect uses its own callback.
		scanCallback = new BleScanCallback() {

			@Override
			public void onScanStarted(boolean success) {
				// 清空缓存并通知 UI
				deviceCache.clear();

				EventBus.getDefault().post(
						new Status(4));

			}

			@Override
			public void onScanning(BleDevice device) {
				if (deviceCache == null)
					return;
				// The cache is posted only for a device it had not seen before, so listeners get
				// one post per new device rather than one per advertisement.
				deviceCache.onDeviceScanned(device,
						new DeviceScanner.ScanCallback() {
							@Override
							public void onDeviceChanged(boolean existed, boolean changed) {
								if (!existed)
									EventBus.getDefault().post(deviceCache);
							}
						});
			}

			@Override
			public void onScanFinished(List<BleDevice> scanResultList) {
				EventBus.getDefault().post(
						new Status(5));
			}

		};

		// Shared by user-requested connects and by autoConnect.
		connectCallback = new BleGattCallback() {
			@Override
			public void onStartConnect() {
				Log.e("123", "onStartConnect");
				connecting = true;
			}

			@Override
			public void onConnectFail(BleDevice bleDevice, BleException exception) {
				Log.e("123", "onConnectFail" + exception.getDescription());
				connecting = false;
				// The isConnected check keeps connectedDevice when a failed attempt leaves an
				// earlier link still up.
				if (!BleManager.getInstance().isConnected(connectedDevice))
					connectedDevice = null;

				EventBus.getDefault().post(
						new Status(6));
			}

			@Override
			public void onConnectSuccess(BleDevice bleDevice,
					BluetoothGatt gatt, int status) {

				Log.e("123", "onConnectSuccess");
				connecting = false;

				connectedDevice = bleDevice;
				// Notifications use the same service and characteristic as writeData, so replies
				// arrive in notifyCallback.onCharacteristicChanged.
				BleManager
						.getInstance()
						.notify(bleDevice, "0000ffe0-0000-1000-8000-00805F9B34FB",
								"0000ffe1-0000-1000-8000-00805F9B34FB", notifyCallback);

				// 通知 UI 连接成功
				EventBus.getDefault().post(
						new Status(3));
				// Starts the three-second wait for a 0x20 frame.
				notifyConnected();

				// 持久化连接设备
				if (bleDevice.getMac() != null && !bleDevice.getMac().equals("")) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("CONNECTDEVICE",
							bleDevice.getMac());
					editor.apply();
				}
			}

			@Override
			public void onDisConnected(boolean isActive, BleDevice device,
					BluetoothGatt gatt, int status) {

				Log.e("123", "onDisConnected" + isActive);
				connecting = false;
				if (!BleManager.getInstance().isConnected(connectedDevice))
					connectedDevice = null;

				// An active disconnect, including the one from message 4 or from a notify failure,
				// posts Status(0) and does not reconnect.
				if (isActive) {
					// 主动断开：不自动重连
					EventBus.getDefault().post(
							new Status(0));
				} else {
					// 被动断开：3秒后尝试自动连接
					EventBus.getDefault().post(
							new Status(1));
					// After the delay, autoConnect still checks the adapter, reconnectMode and
					// existing connections before scanning.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							autoConnect(savedDeviceMac);
						}
					}, 3000L);// 延迟3秒

				}
			}
		};

		// Only logs; retries are driven by the handler timer, not by write results.
		writeCallback = new BleWriteCallback() {
			@Override
			public void onWriteSuccess(int current, int total, byte[] justWritten) {
				Log.e("123", "justWrite      "
						+ HexUtil.formatHexString(justWritten));
			}

			@Override
			public void onWriteFailure(BleException exception) {
				Log.e("123", "onWriteFailure     " + exception.getDescription());
			}
		};

		notifyCallback = new BleNotifyCallback() {

			@Override
			public void onNotifySuccess() {

			}

			// disconnectAllDevice is an active disconnect, so onDisConnected will not schedule a
			// reconnect.
			@Override
			public void onNotifyFailure(BleException exception) {
				Toast.makeText(BleService.this, R.string.The_connection_disconnected,
						Toast.LENGTH_SHORT).show();
				BleManager.getInstance().disconnectAllDevice();// 断开连接
			}

			@Override
			public void onCharacteristicChanged(byte[] data) {
				Log.e("123", "notify     "
						+ HexUtil.formatHexString(data));
				// parseResponse reads fixed byte offsets, up to index 15 for type 0x06.
				if (PacketBuilder.isValidFrame(data))
					parseResponse(data);
			}
		};
	}

	// =====================================================
	// Service 销毁
	// =====================================================

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("123", "onDestroy");

		// getInstance is checked for null before reading the scan state.
		if (BleScanner.getInstance() != null) {
			if (BleScanner.getInstance().getScanState() != BleScanState.STATE_IDLE) {
				BleManager.getInstance().cancelScan();
			}
		}

		scanCallback = null;
		connectCallback = null;
		writeCallback = null;
		notifyCallback = null;

		BleManager.getInstance().destroy();// 清理连接
		// Clearing the handler drops pending retries, completions, the delayed reconnect runnable
		// and the message 4 timeout.
		handler.removeCallbacksAndMessages(null);

		EventBus.getDefault().unregister(this);

		if (stateReceiver != null) {
			unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
	}

	// =====================================================
	// 连接后3秒内等待设备应答
	// =====================================================

	private void notifyConnected() {
		// 1. 通知连接已建立
		EventBus.getDefault().post(
				new Reply(3));
		// 2. 3秒内未收到 0x20 应答则断开连接
		handler.sendEmptyMessageDelayed(4,
				3000L);

	}

	/**
	 * Runs when message 4 fires; Reply(4) is posted before the links are dropped, and
	 * onDisConnected then sees an active disconnect.
	 */
	private void disconnect() {
		EventBus.getDefault().post(new Reply(4));
		BleManager.getInstance().disconnectAllDevice();
	}

	/**
	 * Called on a 0x20 frame; removing message 4 keeps the connection alive.
	 */
	private void cancelPendingCheck() {
		EventBus.getDefault().post(
				new Reply(5));
		handler.removeMessages(4);

	}

	// =====================================================
	// 写数据：供 sendWithRetry 和 resendCommand 使用
	// =====================================================

	private void writeData(byte[] data) {
		// Writes are skipped silently while disconnected; the retry timer keeps running, and the
		// next sendWithRetry tick detects the lost link.
		if (connectedDevice == null)
			return;

		if (!BleManager.getInstance().isConnected(connectedDevice)) {
			return;
		}

		// Same UUIDs as the notify subscription in onConnectSuccess.
		BleManager
				.getInstance()
				.write(connectedDevice, "0000ffe0-0000-1000-8000-00805F9B34FB",
						"0000ffe1-0000-1000-8000-00805F9B34FB", data, writeCallback);
	}

	// =====================================================
	// 发送（带重试）
	// =====================================================

	private void sendWithRetry(byte[] data) {
		// If the link drops mid-send, the queued retries for this array are removed (matched by
		// array identity) and message 2 still finishes the command, so Reply(1) is posted.
		if (connectedDevice == null || !BleManager.getInstance().isConnected(connectedDevice)) {// 断开
			if (retryCount != 0) {// 发送进行中：结束本次发送
				handler.removeMessages(1, data);
				Message msg = Message.obtain();
				msg.what = 2;
				msg.obj = data;
				handler.sendMessage(msg);
			}
			return;
		}
		// 连接中
		if (retryCount == 0)
			EventBus.getDefault().post(
					new Reply(0,
							data));
		// Trace: count 0 gives a write, count 1 and message 1 with arg1=1 after 300 ms; the
		// handler restores retryCount from arg1 and calls here again, up to the tenth write.
		if (retryCount < maxRetries) {// 不超过10次
			writeData(data);
			retryCount++;

			Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = data;
			msg.arg1 = retryCount;
			handler.sendMessageDelayed(msg, sendDelay);
		} else {
			// Limit reached: any leftover retry for this array is removed and completion is
			// published at once.
			handler.removeMessages(1, data);
			Message msg = Message.obtain();
			msg.what = 2;
			msg.obj = data;
			handler.sendMessage(msg);

		}
	}

	// =====================================================
	// 收包
	// =====================================================

	private void handleReceive(byte[] data) {

		// The counter is cleared when a send completes; each new command also starts from zero.
		retryCount = 0;

		// For message 2 this array is always the command that was sent, not a received frame;
		// settings are posted for every command except one starting with 0xA1.
		if (data[0] != (byte) 0xA1) {
			EventBus.getDefault().post(deviceSettings);
		}

		// 将收到的原始字节发出
		EventBus.getDefault().post(
				new Reply(1
						, data));
	}

	// =====================================================
	// 清空发送状态
	// =====================================================

	private void resetWriteQueue() {
		// Removing message 1 stops retries and removing message 2 drops a pending completion,
		// including resendCommand's three-second one, so Reply(2) replaces Reply(1) for that
		// command.
		retryCount = 0;
		handler.removeMessages(1);
		handler.removeMessages(2);
		EventBus.getDefault().post(new Reply(2));
	}

	/**
	 * A single write without retries; completion comes 3000 ms later unless message 3 clears it
	 * first.
	 */
	private void resendCommand(byte[] data) {
		EventBus.getDefault().post(
				new Reply(0, data));
		writeData(data);
		Message msg = Message.obtain();
		msg.what = 2;
		msg.obj = data;
		handler.sendMessageDelayed(msg, 3000L);
	}

	// =====================================================
	// 其他
	// =====================================================

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Packet event) {
		// Type 0 starts a user scan, 1 stops it, 2 connects to the event's device, 3 disconnects,
		// 4 sends event data, 5 posts deviceInfo, and 6 and 7 switch auto-reconnect off and on.
		switch (event.getType()) {
			case 0: {
				// A running scan is cancelled first so the new rule (name GTP, 10-second timeout)
				// applies.
				if (BleScanner.getInstance() != null
						&& BleScanner.getInstance().getScanState() != BleScanState.STATE_IDLE) {
					BleManager.getInstance().cancelScan();
				}
				BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().setDeviceName(
						true, "GTP").setScanTimeOut(10000).build();
				BleManager.getInstance().initScanRule(scanRuleConfig);
				BleManager.getInstance().scan(scanCallback);
			}
			break;

			case 1:
				BleManager.getInstance().cancelScan();
				EventBus.getDefault().post(
						new Status(5));

				break;

			case 2: {
				// A connect already in progress makes the request answer Status(2) instead.
				if (connecting) {
					EventBus.getDefault().post(
							new Status(2));
					return;
				}
				// Existing links are dropped first because the manager allows only one connection.
				BleManager.getInstance().disconnectAllDevice();
				BleDevice clickDevice = event.getDevice();
				if (clickDevice != null) {
					BleManager.getInstance().connect(clickDevice, connectCallback);
					// Only the in-memory MAC changes here; the preference is written in
					// onConnectSuccess.
					savedDeviceMac = clickDevice.getMac();
				}
			}
			break;

			case 3:
				BleManager.getInstance().disconnectAllDevice();
				break;

			case 4: {
				// Resetting to 0 makes sendWithRetry post Reply(0) and write immediately.
				retryCount = 0;
				sendWithRetry(event.getData());
			}
				break;

			case 5:
				EventBus.getDefault().post(deviceInfo);
				break;

			case 6:
				// 关闭自动重连
				reconnectMode = 6;
				break;

			case 7:
				// 开启自动重连并尝试连接
				reconnectMode = 7;
				autoConnect(savedDeviceMac);
				break;
		}
	}

	// =====================================================
	// 自动连接
	// =====================================================

	private void autoConnect(String lastMac) {
		Log.e("123", "autoConnect111");
		// Each guard returns without scanning: adapter off, connect in progress, auto-reconnect
		// disabled, or a link already up.
		if (!BluetoothUtils.isBluetoothEnabled(this))
			return; // 蓝牙未打开，直接返回

		if (connecting)
			return;
		if (reconnectMode == 6)
			return;

		if (BleManager.getInstance().isConnected(connectedDevice))
			return; // 已连接
		// Also catches a connection the manager holds that is not stored in connectedDevice.
		if (BleManager.getInstance().getAllConnectedDevice().size() > 0)
			return; // 已有连接设备

		if (lastMac != null && !lastMac.equals("")) {
			// 先停止可能存在的旧扫描
			if (BleScanner.getInstance() != null
					&& BleScanner.getInstance().getScanState() != BleScanState.STATE_IDLE) {
				BleManager.getInstance().cancelScan();
			}

			Log.e("123", "autoConnect111" + lastMac);
			// The rule filters by the GTP name and the saved MAC, so only the last connected
			// device can match.
			BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().setDeviceName(
					true, "GTP").setDeviceMac(lastMac).setScanTimeOut(-1).build();
			BleManager.getInstance().initScanRule(scanRuleConfig);
			BleManager.getInstance().scan(new BleScanCallback() {

				@Override
				public void onScanStarted(boolean success) {

				}

				@Override
				public void onScanFinished(List<BleDevice> scanResultList) {

				}



				@Override
				public void onScanning(BleDevice bleDevice) {

					// The first match stops the scan and connects; the user scan callback is not
					// involved, so no Status(4) or cache posts happen.
					BleManager.getInstance().cancelScan(); // 停止扫描
					if (connectCallback != null)
						BleManager.getInstance().connect(bleDevice, connectCallback);
				}

			});
		}
	}

	private void parseResponse(byte[] data) {
		// Byte 1 is the frame type, and the payload starts at byte 2.
		switch (data[1]) {
		case (byte) 0x01:
			// 14 bytes from offset 2 are decoded with the default charset and cut at the first
			// NUL; for example, bytes "ABC" followed by zeros give "ABC".
			String originalName = new String(data, 2, 14);
			int nullIndex = originalName.indexOf(0);
			if (nullIndex == -1) {
				deviceInfo.setName(originalName);
			} else {
				deviceInfo.setName(originalName.substring(0, nullIndex));
			}
			break;
		case (byte) 0x02:
			String deviceid = new String(data, 2, 14);
			int index = deviceid.indexOf(0);
			if (index == -1) {
				deviceInfo.setMac(deviceid);
			} else {
				deviceInfo.setMac(deviceid.substring(0, index));
			}
			break;
		// 0x20 is the post-connect handshake; a zero in byte 2 triggers a single 0xA1 command
		// through resendCommand.
		case 0x20:
			cancelPendingCheck();

			if (data[2] == 0) {
				resendCommand(new byte[]{(byte) 0xA1});
			}
			break;
		case (byte) 0x03:
			// Two bytes little-endian, padded with zero high bytes; for example, data[2]=0x2C and
			// data[3]=0x01 give 0x012C = 300.
			deviceInfo.setMaxLevel(PacketBuilder.readIntLE(
					new byte[] { data[2], data[3], 0x00, 0x00 }, 0));
			deviceInfo.setLevel(PacketBuilder.readIntLE(
					new byte[] { data[4], data[5], 0x00, 0x00 }, 0));
			// Bytes 6 to 10 are decoded as a five-character string with the default charset.
			deviceInfo.setFirmware(new String(new byte[]{data[6], data[7], data[8], data[9], data[10]}));// 6，7，8，9，10

			deviceSettings.setDeviceMark(data[11]);//11
			if (data[11] == 1)Toast.makeText(this, R.string.mini, Toast.LENGTH_LONG).show();
			EventBus.getDefault().post(deviceInfo);
			break;
		case (byte) 0x04:
			// Bytes are signed in Java, so any value of 0x80 or more is negative, fails the checks
			// below, and leaves the previous setting unchanged.
			deviceSettings.setCurrentSound(PacketBuilder.readIntLE(new byte[]{data[2], data[3], 0x00, 0x00}, 0));
			if (data[4] >= 0 && data[4] <= 4)
				deviceSettings.setLightMode(data[4]);
			if (data[5] >= 0 && data[5] < 2)
				deviceSettings.setCxIsLight(PacketBuilder.byteToBool(data[5]));
			if (data[6] >= 0 && data[6] < 2)
				deviceSettings.setLoudspeaker(data[6]);
			if (data[7] >= 0 && data[7] <= 100)
				deviceSettings.setMainvol(data[7]);
			break;
		case (byte) 0x05:
			if (data[2] >= 0 && data[2] < 2)	deviceSettings.setSwOverload(PacketBuilder.byteToBool(data[2]));
			if (data[3] > 0 && data[3] <= 10)	deviceSettings.setOverloadTime(data[3]);
			if (data[4] >= 0 && data[4] < 2)	deviceSettings.setSwStartStop(PacketBuilder.byteToBool(data[4]));
			// Taken without a range check, as a two-byte little-endian value.
			deviceSettings.setStartStopTime(PacketBuilder.readIntLE(new byte[]{data[5], data[6], 0x00, 0x00}, 0));
			if (data[7] >= 0 && data[7] <= 100)	deviceSettings.setAcceleratorSpeed(data[7]);
			if (data[8] >= 0 && data[8] <= 100)	deviceSettings.setAcceleratorSensitivity(data[8]);

			if (data[9] >= 0 && data[9] < 2)	deviceSettings.setSwRelief(PacketBuilder.byteToBool(data[9]));
			if (data[10] >= 0 && data[10] <= 100)	deviceSettings.setReliefVol(data[10]);

			if (data[11] >= 0 && data[11] < 2)	deviceSettings.setSwShift(PacketBuilder.byteToBool(data[11]));
			if (data[12] >= 0 && data[12] <= 100)	deviceSettings.setShiftPosition(data[12]);
			if (data[13] >= 0 && data[13] <= 100)	deviceSettings.setShiftVol(data[13]);
			break;
		case (byte) 0x06:
			if (data[2] >= 0 && data[2] < 2)	deviceSettings.setSwThirdChannel(PacketBuilder.byteToBool(data[2]));
			if (data[3] >= 0 && data[3] <= 100)	deviceSettings.setWhistleVol(data[3]);
			if (data[4] >= 0 && data[4] <= 100)	deviceSettings.setBeepVol(data[4]);
			if (data[15] >= 0 && data[15] < 2)	deviceSettings.setSwFourChannel(PacketBuilder.byteToBool(data[15]));
			for (int i = 5; i < 15; i++) {
				if (data[i] >= 0 && data[i] <= 1) {
				} else {
					break;
				}
			}
			// Bytes 5 to 14 map to the five forward and five backward flags, in that order,
			// without range checks.
			deviceSettings.setCxForward1(PacketBuilder.byteToBool(data[5]));
			deviceSettings.setCxForward2(PacketBuilder.byteToBool(data[6]));
			deviceSettings.setCxForward3(PacketBuilder.byteToBool(data[7]));
			deviceSettings.setCxForward4(PacketBuilder.byteToBool(data[8]));
			deviceSettings.setCxForward5(PacketBuilder.byteToBool(data[9]));
			deviceSettings.setCxBackward1(PacketBuilder.byteToBool(data[10]));
			deviceSettings.setCxBackward2(PacketBuilder.byteToBool(data[11]));
			deviceSettings.setCxBackward3(PacketBuilder.byteToBool(data[12]));
			deviceSettings.setCxBackward4(PacketBuilder.byteToBool(data[13]));
			deviceSettings.setCxBackward5(PacketBuilder.byteToBool(data[14]));
			break;
		case (byte) 0x07:
			if (data[2] < 2 && data[2] >= 0)	deviceSettings.setSwbrake(PacketBuilder.byteToBool(data[2]));
			if (data[3] >= 0 && data[3] <= 100)	deviceSettings.setBrakeVol(data[3]);
			// Brake position accepts only 50 to 100 and brake time only 4 to 15; other values are
			// ignored.
			if (data[4] >= 50 && data[4] <= 100) deviceSettings.setBrakePosition(data[4]);
			if (data[5] >= 4 && data[5] <= 15) deviceSettings.setBrakeTime(data[5]);

			if (data[6] < 2 && data[6] >= 0)	deviceSettings.setSwTurn(PacketBuilder.byteToBool(data[6]));
			if (data[7] >= 0 && data[7] <= 100)	deviceSettings.setTurnvol(data[7]);
			if (data[8] >= 0 && data[8] <= 100)	deviceSettings.setTurnSensitivity(data[8]);
			break;
		case (byte) 0x08:
			if (data[2] < 3 && data[2] >= 0)	deviceSettings.setBatteryType(data[2]);
			// Battery count accepts only 2 to 14.
			if (data[3] >= 2 && data[3] <= 14)	deviceSettings.setBatteryNum(data[3]);
			deviceSettings.setVoltage(PacketBuilder.readIntLE(new byte[]{data[4], data[5], 0x00, 0x00}, 0));
			if (data[6] < 2 && data[6] >= 0)	deviceSettings.setCxCloseSound(PacketBuilder.byteToBool(data[6]));
			if (data[7] < 2 && data[7] >= 0)	deviceSettings.setCxCloseElec(PacketBuilder.byteToBool(data[7]));
			if (data[8] >= 0 && data[8] <= 1)	deviceSettings.setCxRestoresteering(PacketBuilder.byteToBool(data[8]));
			break;
		case 0x0F:
			EventBus.getDefault().post(deviceSettings);
			break;
		case 0x0D:
			Log.e("123", deviceSettings.toString());
			EventBus.getDefault().post(deviceSettings);
			// Message 3 clears the pending retries and completion of the command in flight.
			handler.sendEmptyMessage(3);
			break;
		case 0x0E:
			// Ends the current send without posting settings.
			handler.sendEmptyMessage(3);
			break;
		}
	}

	private void registerBluetoothReceiver() {
		IntentFilter filter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		stateReceiver = new StateReceiver();
		// Listens only for adapter state changes.
		registerReceiver(stateReceiver, filter);
	}

	/**
	 * Returned by onBind; it exposes no methods.
	 */
	class LocalBinder extends Binder {
	}

	private class StateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action != null
					&& action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);

				// Only STATE_ON acts, by calling autoConnect; the other states just log.
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					Log.d("123", "STATE_OFF 手机蓝牙关闭");
					break;

				case BluetoothAdapter.STATE_TURNING_OFF:
					Log.d("123", "STATE_TURNING_OFF 手机蓝牙正在关闭");
					break;

				case BluetoothAdapter.STATE_ON:

					autoConnect(savedDeviceMac);
					break;

				case BluetoothAdapter.STATE_TURNING_ON:
					Log.d("123", "STATE_TURNING_ON 手机蓝牙正在开启");
					break;

				default:
					break;
				}
			}
		}
	}
}
