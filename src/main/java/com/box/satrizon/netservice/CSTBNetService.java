package com.box.satrizon.netservice;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.box.satrizon.widget.CSTBApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.SettingsStore;
import app.util.AppLogger;
import app.util.NetworkUtils;

/**
 * 网络服务: 连接服务器(kind 2)和盒子(区网 kind 1, 第二地址 kind 3)，
 * 通过Messenger和NetClient交换消息<br>
 * 收: 1注册 2反注册 4轮询 7发送数据 10状态请求; 发: 5节点 6连接完成 8收到数据 9连接失败
 */
public class CSTBNetService extends Service {

	/** 服务器地址表, 由设置中的FIRST_SERVER_ADDR_NO选择 */
	public static final String[] SERVER_ADDRESSES = {"127.0.0.1", "127.0.0.2"};
	public static final int SERVER_PORT = 51391; //服务器连线端口
	public static final int BOX_PORT = 51393;    //盒子连线端口
	private static final int CONNECT_TIMEOUT = 2500;

	public Messenger messenger;
	public volatile int state; //0停止 1无节点, 或设定模式的盒子(手机在它的"SK-"热点上) 2服务器已连线 3仅盒子连线

	private Handler handler;
	private final IBinder binder = new LocalBinder();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final ArrayList<SessionData> nodes = new ArrayList<SessionData>();
	private final HashMap<String, GuardedConnection> links = new HashMap<String, GuardedConnection>();
	private GuardedConnection server;
	private GuardedConnection setupLink; //网关上设定模式的盒子
	private volatile SessionData setupNode;
	private String[] messages = {""};
	private volatile boolean enabled = true;
	private volatile boolean deliver = true;
	private volatile boolean started;

	private Messenger client;
	private SessionData clientNode;
	private int clientKind;

	public class LocalBinder extends Binder {
		public CSTBNetService getService() {
			return CSTBNetService.this;
		}
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				onClientMessage(msg);
			}
		};
		messenger = new Messenger(handler);
		Application application = getApplication();
		if (application instanceof CSTBApplication) ((CSTBApplication) application).netService = this;
		scheduleCheck();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification notification = new Notification.Builder(this, "com.box.satrizon.channel.service")
					.setSmallIcon(android.R.drawable.stat_notify_sync).build();
			startForeground(1, notification);
		}
		if (!started) {
			started = true;
			worker.execute(connectTask);
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		enabled = false;
		closeAll();
		worker.shutdownNow();
		Application application = getApplication();
		if (application instanceof CSTBApplication && ((CSTBApplication) application).netService == this) {
			((CSTBApplication) application).netService = null;
		}
		super.onDestroy();
	}

	/** JobPollingService按时重启服务 */
	@SuppressLint("NewApi")
	private void scheduleCheck() {
		JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (scheduler == null) return;
		JobInfo job = new JobInfo.Builder(1, new ComponentName(this, JobPollingService.class))
				.setPeriodic(15 * 60 * 1000L).build();
		scheduler.schedule(job);
	}

	private void onClientMessage(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
			case 1: //注册
				client = msg.replyTo;
				clientNode = (SessionData) bundle.getSerializable("NODE");
				clientKind = bundle.getInt("KIND");
				final SessionData node = clientNode;
				final int kind = clientKind;
				worker.execute(new Runnable() {
					@Override
					public void run() {
						openLink(node, kind);
					}
				});
				break;
			case 2: //反注册
				client = null;
				clientNode = null;
				clientKind = 0;
				break;
			case 4: //轮询
				reply(5, findNode(clientNode), clientKind, null);
				break;
			case 7: //发送数据
				final byte[] data = bundle.getByteArray("DATA");
				final SessionData target = (SessionData) bundle.getSerializable("NODE");
				final int targetKind = bundle.getInt("KIND");
				worker.execute(new Runnable() {
					@Override
					public void run() {
						if (!sendToLink(data, target, targetKind)) reply(9, target, targetKind, 2);
					}
				});
				break;
			case 10: //状态请求
				final SessionData current = clientNode;
				final int currentKind = clientKind;
				worker.execute(new Runnable() {
					@Override
					public void run() {
						openLink(current, currentKind);
					}
				});
				break;
		}
	}

	/** 发消息给已注册的客户端 */
	private void reply(int what, SessionData node, int kind, Object extra) {
		Messenger target = client;
		if (target == null) return;
		Bundle bundle = new Bundle();
		bundle.putSerializable("NODE", node);
		bundle.putInt("KIND", kind);
		if (what == 9) bundle.putInt("ERRORTYPE", (Integer) extra);
		if (what == 8) {
			bundle.putInt("SERVER_NO", node == null ? 0 : node.mode);
			bundle.putByteArray("DATA", (byte[]) extra);
		}
		Message msg = Message.obtain(null, what);
		msg.setData(bundle);
		try {
			target.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private final Runnable connectTask = new Runnable() {
		@Override
		public void run() {
			connectServer();
		}
	};

	/** 连接服务器并登入, 返回错误码(0成功) */
	private int connectServer() {
		if (!enabled) return 1;
		if (server != null && server.isOpen()) return 0;
		String phone;
		long identify;
		int serverNo;
		SettingsStore settings = new SettingsStore(getApplicationContext());
		try {
			phone = settings.getUserPhoneNumber();
			identify = settings.getAppLoginIdentifyIdLong();
			serverNo = settings.getFirstServerAddrNo();
		} finally {
			settings.close();
		}
		if (serverNo < 0 || serverNo >= SERVER_ADDRESSES.length) serverNo = 0;
		String host = SERVER_ADDRESSES[serverNo];
		GuardedConnection connection = new GuardedConnection(host, SERVER_PORT, 2);
		int error = connection.open(CONNECT_TIMEOUT, linkListener);
		if (error != 0) {
			AppLogger.logInfo("CSTBNetService", "server connect fail: " + host);
			updateState();
			return error;
		}
		server = connection;
		messages = new String[]{host};
		synchronized (nodes) {
			nodes.clear();
		}
		state = 0;
		server.send(GuardedConnection.FRAME_LOGIN, identify, phone.getBytes());
		// 等节点表
		for (int i = 0; i < 50 && state == 0 && server.isOpen(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return 3;
			}
		}
		return state == 0 ? 3 : 0;
	}

	/** 按kind打开通道, 完成后回6, 失败回9 */
	private void openLink(SessionData node, int kind) {
		int error = connectServer();
		if (kind == 0 || node != null && node.address == 1L) findSetupBox();
		SessionData setup = setupNode;
		if (kind == 1 && setup != null && node != null && (node.address == 1L || node.timestamp == setup.timestamp)) {
			reply(6, setup, 1, null);
			return;
		}
		if (kind == 0) {
			if (error == 0) reply(6, node, 0, null);
			else reply(9, node, 0, error);
			return;
		}
		SessionData known = findNode(node);
		if (known == null) {
			reply(9, node, kind, error != 0 ? error : 4);
			return;
		}
		if (kind == 2) {
			if (error == 0 && known.enabled) reply(6, known, 2, null);
			else reply(9, known, 2, error != 0 ? error : 4);
			return;
		}
		String key = kind + ":" + known.timestamp;
		GuardedConnection link;
		synchronized (links) {
			link = links.get(key);
		}
		if (link == null || !link.isOpen()) {
			String host = kind == 1 ? known.label : known.token;
			link = new GuardedConnection(host, BOX_PORT, kind);
			error = link.open(CONNECT_TIMEOUT, linkListener);
			if (error != 0) {
				reply(9, known, kind, error);
				return;
			}
			synchronized (links) {
				links.put(key, link);
			}
			// 盒子回传自己的节点记录
			link.send(GuardedConnection.FRAME_LOGIN, known.timestamp, new byte[0]);
			for (int i = 0; i < 50 && !(kind == 1 ? known.active : known.selected) && link.isOpen(); i++) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		if (kind == 1 ? known.active : known.selected) reply(6, known, kind, null);
		else reply(9, known, kind, 3);
	}

	/**
	 * 手机连在盒子的热点("SK-")上时, 向网关上的盒子登入编号0: 设定模式的盒子回它自己的节点,
	 * 服务进入状态1; 一般的盒子回空表。
	 */
	private void findSetupBox() {
		if (setupLink != null && setupLink.isOpen()) return;
		if (!NetworkUtils.getWifiSsid(this).startsWith("SK-")) return;
		DhcpInfo dhcp = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getDhcpInfo();
		if (dhcp == null || dhcp.gateway == 0) return;
		int gateway = dhcp.gateway;
		String host = (gateway & 0xff) + "." + (gateway >> 8 & 0xff) + "." + (gateway >> 16 & 0xff) + "." + (gateway >>> 24);
		GuardedConnection link = new GuardedConnection(host, BOX_PORT, 1);
		if (link.open(CONNECT_TIMEOUT, linkListener) != 0) return;
		setupLink = link;
		link.send(GuardedConnection.FRAME_LOGIN, 0L, new byte[0]);
		for (int i = 0; i < 50 && setupNode == null && link.isOpen(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		if (setupNode == null) {
			setupLink = null;
			link.close();
		}
		updateState();
	}

	private boolean sendToLink(byte[] data, SessionData node, int kind) {
		if (data == null || !enabled) return false;
		long id = node == null ? 0L : node.timestamp;
		if (kind == 1 || kind == 3) {
			GuardedConnection link;
			synchronized (links) {
				link = links.get(kind + ":" + id);
			}
			SessionData setup = setupNode;
			if (link == null && kind == 1 && setup != null && setup.timestamp == id) link = setupLink;
			return link != null && link.send(GuardedConnection.FRAME_DATA, id, data);
		}
		return server != null && server.send(GuardedConnection.FRAME_DATA, id, data);
	}

	private final GuardedConnection.Listener linkListener = new GuardedConnection.Listener() {
		@Override
		public void onFrame(GuardedConnection connection, int type, long node, byte[] payload) {
			if (type == GuardedConnection.FRAME_NODES) {
				ArrayList<SessionData> list;
				try {
					list = GuardedConnection.unpackNodes(payload);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				if (connection == setupLink) {
					if (list.isEmpty()) connection.close(); //不在设定模式
					else {
						setupNode = list.get(0);
						setupNode.active = true;
					}
					return;
				}
				mergeNodes(connection.kind, list);
			} else if (type == GuardedConnection.FRAME_DATA) {
				if (!deliver) return;
				SessionData session = connection == setupLink ? setupNode : node == 0L ? null : findNode(node);
				reply(8, session, connection.kind, payload);
			}
		}

		@Override
		public void onClosed(GuardedConnection connection) {
			if (connection == setupLink) {
				setupLink = null;
				setupNode = null;
			} else if (connection == server) {
				synchronized (nodes) {
					for (SessionData node : nodes) node.enabled = false;
				}
			} else {
				synchronized (links) {
					links.values().remove(connection);
				}
				synchronized (nodes) {
					for (SessionData node : nodes) {
						if (connection.kind == 1 && connection.host.equals(node.label)) node.active = node.visible = false;
						if (connection.kind == 3 && connection.host.equals(node.token)) node.selected = node.hidden = false;
					}
				}
			}
			updateState();
			SessionData node = clientNode;
			if (client != null && (clientKind == connection.kind || connection == server)) reply(9, node, clientKind, 5);
		}
	};

	/** 服务器给整张节点表; 盒子给自己的记录 */
	private void mergeNodes(int kind, ArrayList<SessionData> list) {
		synchronized (nodes) {
			for (SessionData data : list) {
				SessionData node = findNode(data.timestamp);
				if (kind == 2) {
					data.enabled = true;
					if (node != null) {
						data.lineItems = node.lineItems;
						data.frames = node.frames;
						data.active = node.active;
						data.visible = node.visible;
						data.selected = node.selected;
						data.hidden = node.hidden;
						nodes.remove(node);
					}
					nodes.add(data);
				} else if (node != null && kind == 1) {
					node.lineItems = data.lineItems;
					node.kind = data.kind;
					node.active = node.visible = true;
				} else if (node != null && kind == 3) {
					node.frames = data.frames;
					node.level = data.level;
					node.selected = node.hidden = true;
				}
			}
		}
		updateState();
	}

	private void updateState() {
		if (!enabled) {
			state = 0;
			return;
		}
		if (setupNode != null) {
			state = 1;
			return;
		}
		boolean boxes = false;
		synchronized (links) {
			for (GuardedConnection link : links.values()) boxes |= link.isOpen();
		}
		if (server != null && server.isOpen()) {
			synchronized (nodes) {
				state = nodes.isEmpty() ? 1 : 2;
			}
		} else {
			state = boxes ? 3 : 0;
		}
	}

	private void closeAll() {
		if (server != null) server.close();
		server = null;
		if (setupLink != null) setupLink.close();
		setupLink = null;
		setupNode = null;
		synchronized (links) {
			for (GuardedConnection link : links.values()) link.close();
			links.clear();
		}
		updateState();
	}

	private SessionData findNode(long id) {
		synchronized (nodes) {
			for (SessionData node : nodes) {
				if (node.timestamp == id) return node;
			}
		}
		return null;
	}

	/**
	 * 从节点表找同一编号的节点<br>
	 */
	public SessionData findNode(SessionData node) {
		if (node == null) return null;
		return findNode(node.timestamp);
	}

	public ArrayList<SessionData> getNodes() {
		synchronized (nodes) {
			return new ArrayList<SessionData>(nodes);
		}
	}

	public ArrayList<SessionData> getSessions() {
		return getNodes();
	}

	/** 每个设备一项: 连线中的通道按1、3、2的顺序 */
	public ArrayList<CacheItem> getCacheItems() {
		ArrayList<CacheItem> items = new ArrayList<CacheItem>();
		for (SessionData node : getNodes()) {
			int kind = node.active ? 1 : node.selected ? 3 : node.enabled ? 2 : 0;
			if (kind == 0) continue;
			for (DeviceRecord device : node.items(kind)) {
				CacheItem item = new CacheItem();
				item.payload = node;
				item.key = device;
				item.flags = kind;
				items.add(item);
			}
		}
		return items;
	}

	public boolean hasTask(DeviceRecord config) {
		if (config == null) return false;
		for (CacheItem item : getCacheItems()) {
			if (item.equals(config)) return true;
		}
		return false;
	}

	/** 屏幕改过的设备写回各节点的设备表 */
	public void updateDevice(DeviceRecord device) {
		if (device == null) return;
		for (SessionData node : getNodes()) {
			for (int kind = 1; kind <= 3; kind++) {
				for (DeviceRecord item : node.items(kind)) {
					if (item != device && item.sequence == device.sequence && item.macAddress == device.macAddress && item.kind == device.kind) item.assign(device);
				}
			}
		}
	}

	public int getCount(int type) {
		return handler != null && handler.hasMessages(type) ? 1 : 0;
	}

	public boolean isAllowed(int port, int type) {
		return enabled && (state == 2 || state == 3);
	}

	public String getMessage(int index) {
		String[] list = messages;
		if (index < 0 || index >= list.length) return "";
		return list[index];
	}

	public int getMode() {
		return state;
	}

	public boolean isConnected() {
		return state == 2 || state == 3;
	}

	public boolean isIdle() {
		return client == null;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) closeAll();
		else worker.execute(connectTask);
	}

	/** 重新向服务器要节点表 */
	public void refresh() {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				if (server != null && server.isOpen()) {
					SettingsStore settings = new SettingsStore(getApplicationContext());
					try {
						server.send(GuardedConnection.FRAME_LOGIN, settings.getAppLoginIdentifyIdLong(), settings.getUserPhoneNumber().getBytes());
					} finally {
						settings.close();
					}
				} else {
					connectServer();
				}
			}
		});
	}

	/** 设置改变后: 断开全部重连 */
	public void reset() {
		closeAll();
		synchronized (nodes) {
			nodes.clear();
		}
		worker.execute(connectTask);
	}

	public void startTasks() {
		deliver = true;
	}

	public void stopTasks() {
		deliver = false;
	}

	public void cancelTasks() {
		if (handler != null) handler.removeMessages(7);
	}
}
