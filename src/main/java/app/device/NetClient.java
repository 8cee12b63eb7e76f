/*
 * Acts as a process-wide singleton front end to CSTBNetService. connect starts the service if none
 * is counted as running, keeps the target node, kind, device list, mode flag and listeners as
 * pending values, and binds. When the binding completes, the pending listeners become active and a
 * register message carrying those values goes through the service's Messenger. Replies come back
 * to replyHandler, which records the last connected node and kind and passes completion, failure
 * and received data to the listeners, while port-based transfers go straight to DataPortDevice
 * tasks held in a local list. disconnect unregisters, stops the tasks, drops listeners and
 * unbinds, so a later connect must pass a context again.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.box.satrizon.netservice.CSTBNetService;
import com.box.satrizon.netservice.DataPortDevice;
import com.box.satrizon.netservice.GuardedConnection.SessionData;

import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;

/**
 * 网络通讯类(使用服务，单实例)<br>
 */
public class NetClient {

	public String[] labels;

	/**
	 * Written under the class lock in getInstance and declared volatile, so the unlocked first
	 * check in getInstance sees a fully built instance.
	 */
	private static volatile NetClient instance = null;

	private Context context;	 //上下文
	/**
	 * Set by connect once bindService has been requested and cleared by disconnect, which calls
	 * unbindService only while it is true.
	 */
	private boolean bound; //绑定服务的标志
	/**
	 * Filled by the binding or by setService; while it is null the query methods return fixed
	 * defaults (null, empty, 0, false, or true for isServiceIdle) instead of calling the service.
	 */
	private CSTBNetService service; //绑定的服务
	/**
	 * Set by shutdown as an exit condition for polling; the constructor starts it at false.
	 */
	private boolean closing; //正在关闭的标志

	/**
	 * Null until the binding completes or setService runs; sendData falls back to
	 * service.messenger when it is null, while the register, unregister and status senders just
	 * skip the send.
	 */
	private Messenger serviceMessenger = null; //发送给服务端的信使
	/**
	 * Passed as replyTo in the register message so the service can post its replies to
	 * replyHandler.
	 */
	private Messenger replyMessenger; //服务端返回的信使
	/**
	 * Built with the no-argument Handler constructor during singleton creation, so it runs on the
	 * Looper of the thread that first calls getInstance and listener callbacks arrive on that
	 * thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler replyHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle;
			// Codes 5 and 6 both record the node and kind that the one-argument sendData reuses,
			// but only 6 notifies connectListener; any other code is ignored.
			switch(msg.what) {
				case 5:
					bundle = msg.getData();
					currentNode = (SessionData) bundle.getSerializable("NODE");
					currentKind = bundle.getInt("KIND");
					break;
				case 6:  //连接完成
					bundle = msg.getData();
					currentNode = (SessionData) bundle.getSerializable("NODE");
					currentKind = bundle.getInt("KIND");
					if(connectListener != null) connectListener.onConnectComplete(currentNode, currentKind);
					break;
				// The payload is unpacked only when a receiver is set, so with no listener
				// received data is discarded here.
				case 8: //收到数据
					if(recvListener != null) {
						bundle = msg.getData();
						SessionData node = (SessionData) bundle.getSerializable("NODE");
						int kind = bundle.getInt("KIND");
						int no = bundle.getInt("SERVER_NO");
						byte[] datas = bundle.getByteArray("DATA");
						recvListener.onRecv(datas, node, kind, no);
					}
					break;
				case 9: //连接失败
					bundle = msg.getData();
					// ERRORTYPE defaults to -1 when absent, and the listener hears only positive
					// codes, so a failure message with 0, a negative value or no error type is
					// dropped.
					int errorType = bundle.getInt("ERRORTYPE", -1);
					SessionData node = (SessionData) bundle.getSerializable("NODE");
					int kind = bundle.getInt("KIND");
					if(errorType > 0 && connectListener != null) connectListener.onConnectFail(errorType, node, kind);
					break;
			}
		}
	};
	/**
	 * Updated by reply codes 5 and 6 and reset by shutdown; the one-argument sendData sends to
	 * this node and kind.
	 */
	private SessionData currentNode; //最后一次连接的节点
	private int currentKind;         //最后一次连接的标识
	private RecvListener recvListener;
	private ConnectListener connectListener;
	/**
	 * Held until onServiceConnected copies them into the active listeners; disconnect clears them.
	 */
	private RecvListener pendingRecvListener; //连接时设置的接收回调
	private ConnectListener pendingConnectListener; //连接时设置的连接回调
	/**
	 * connectNode, connectKind, deviceList and extraMode keep the arguments of the latest connect
	 * until the binding completes and they are packed into the register message.
	 */
	private SessionData connectNode; //连接时触发的节点
	private int connectKind; //连接时触发的标志
	private Thread pollThread; //轮询线程
	/**
	 * addTask keeps at most one entry per port; shutdown stops every entry and empties the list.
	 */
	private ArrayList<DataPortDevice> tasks; //任务项(数据端口)

	private long[] deviceList;
	private int extraMode; //功能标志位

	/**
	 * Only the reply messenger, flags and task list are prepared here; the service reference and
	 * its messenger arrive later through a binding or setService.
	 */
	private NetClient() {
		//轮询任务(未启动)
		new Runnable(){
			@Override
			public void run(){
				while(!Thread.interrupted() && !closing){
					Message msg = new Message();
					msg.what = 4; //外部轮询
					try{
						serviceMessenger.send(msg);
					}catch(RemoteException e){
						e.printStackTrace();
					}
					try{
						Thread.sleep(1500);
					}catch(InterruptedException e){
					}
				}
			}
		};
		pollThread = null;
		closing = false;
		serviceMessenger = null;
		replyMessenger = new Messenger(replyHandler);
		tasks = new ArrayList<>();
	}

	/**
	 * onServiceConnected runs on the main thread; it installs the pending listeners before
	 * registering so that replies to the register message already find them. onServiceDisconnected
	 * leaves service and serviceMessenger unchanged.
	 */
	private ServiceConnection bindConnection = new ServiceConnection(){
		//连接完成
		public void onServiceConnected(ComponentName className, IBinder binder){
			setConnectListener(pendingConnectListener); //重设回调
			setRecvListener(pendingRecvListener);
			bindAndRegister(binder, connectNode, connectKind, deviceList, extraMode);
		}

		//服务断开
		public void onServiceDisconnected(ComponentName arg0){}
	};

	/**
	 * 发送注册消息给服务<br>
	 */
	private void bindAndRegister(IBinder binder, SessionData node, int kind, long[] devices, int flag){
		// The cast means only an in-process binder from the service's LocalBinder works here.
		CSTBNetService.LocalBinder binderCls = (CSTBNetService.LocalBinder) binder;
		service = binderCls.getService(); //服务
		serviceMessenger = service.messenger;

		// Bit 0 of extraMode, set through connect's flag, makes this wait 500 ms when the service
		// counts any type-10 entries; flag 3 gives 3 & 1 = 1 and waits, flag 2 gives 0 and skips.
		// The sleep blocks the main thread running onServiceConnected.
		if((extraMode & 1) > 0 && queryCount(10) > 0) { //需要等待500ms
			try{
				Thread.sleep(500);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}

		// These keys with what 1 form the register request; the device array is null when an
		// overload without a device list was used.
		Bundle dataBundle = new Bundle();
		dataBundle.putSerializable("NODE", node);
		dataBundle.putInt("KIND", kind);
		dataBundle.putLongArray("DEVLIST", devices);
		dataBundle.putInt("EXTRAMODE", flag);
		Message msg = new Message();
		msg.replyTo = replyMessenger;
		msg.what = 1; //注册
		msg.setData(dataBundle);
		try{
			if(serviceMessenger != null) {
				serviceMessenger.send(msg);
			}
		}catch(RemoteException e){
			e.printStackTrace();
		}
	}

	private ServiceConnection tempConnection = new ServiceConnection(){
		//连接完成
		public void onServiceConnected(ComponentName className, IBinder binder){
			CSTBNetService.LocalBinder binderCls = (CSTBNetService.LocalBinder) binder;
			service = binderCls.getService(); //初始化服务
			try{
				Thread.sleep(250);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
			if(context != null) {
				try{
					context.unbindService(tempConnection);
				}catch(RuntimeException e){
					e.printStackTrace();
				}
			}
			context = null;
		}

		//服务断开
		public void onServiceDisconnected(ComponentName arg0){}
	};

	//启动服务
	public static boolean startService(Context context) {
		// The empty tag skips the log line and the empty package falls back to the context's own
		// package.
		return startServiceFromPackage(context, "", "");
	}

	/**
	 * 启动CSTBNetService进程<br>
	 * @param tag 日志标志
	 * @param pkgName 包名，若为空使用context的包名
	 */
	@SuppressLint("NewApi")
	public static boolean startServiceFromPackage(Context context, String tag, String pkgName) {
		boolean result = false;

		// Returns true only when this call issued the start; it is false for a null context, when
		// a CSTBNetService is already counted as running, or when the platform throws
		// IllegalStateException.
		if(context == null) return false;
		if(pkgName == null || pkgName.equals("")) pkgName = context.getPackageName();

		// Locking on the context serializes start and stop calls that pass the same Context
		// object, so two such callers cannot both see zero running services and both start one.
		synchronized(context) {
			if(NetworkUtils.countRunningServices(CSTBNetService.class, context) == 0) {
				Intent intent = new Intent("com.box.satrizon.CSTBNetService");
				intent.setPackage(pkgName);
				try{
					// From API 26 on, a start from the background must go through
					// startForegroundService, which obliges the started service to call
					// startForeground soon after.
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						context.startForegroundService(intent);
					}else{
						context.startService(intent);
					}
					result = true;
					if(tag != null && !tag.equals("")) {
						AppLogger.logInfo("CSTBNetClientDirect", "start Service : " + tag);
					}
				}catch(IllegalStateException e){
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	//停止进程
	public static void stopService(Context context) {
		if(context == null) return;
		synchronized(context) {
			Intent intent = new Intent("com.box.satrizon.CSTBNetService");
			// Unlike startServiceFromPackage, the stop request always targets the caller's own
			// package.
			intent.setPackage(context.getPackageName());
			context.stopService(intent);
		}
	}

	/**
	 * 获取实例<br>
	 */
	public static final NetClient getInstance() {
		// Double-checked locking: the lock is taken only while no instance exists, and the second
		// check stops two threads that passed the first one from both constructing.
		if(instance == null) {
			synchronized(NetClient.class) {
				if(instance == null) {
					instance = new NetClient();
				}
			}
		}
		return instance;
	}

	/**
	 * 关闭连接并清理监听和任务项<br>
	 * */
	private void shutdown(){
		// Sends the unregister message (what 2) before local state is dropped, then stops and
		// empties the tasks and forgets the last node, so a later one-argument sendData sends
		// nothing.
		Message msg = new Message();
		msg.what = 2; //反注册
		try{
			if(serviceMessenger != null) {
				serviceMessenger.send(msg);
			}
		}catch(RemoteException e){
			e.printStackTrace();
		}
		closing = true;
		if(pollThread != null && pollThread.isAlive()){
			pollThread.interrupt(); //关闭线程
		}
		recvListener = null;
		connectListener = null;
		if(tasks.size() > 0){
			for(DataPortDevice task : tasks){ //关闭任务项
				task.stop();
			}
			tasks.clear();
		}
		currentNode = null;
		currentKind = 0;
	}

	/**
	 * 从服务中查找节点<br>
	 */
	public SessionData findNode(SessionData node) {
		if(service == null) return null;
		return service.findNode(node);
	}

	/**
	 * 移除指定端口的任务项<br>
	 */
	public void removeTask(int port) {
		// Only the first task with a matching port is stopped and removed; breaking right after
		// remove also keeps the loop from reading the shifted list.
		if(tasks.size() <= 0) return;
		for(int i = 0; i < tasks.size(); i++) {
			DataPortDevice task = tasks.get(i);
			if(task.getPort() == port) {
				task.stop();
				tasks.remove(i);
				break;
			}
		}
	}

	/**
	 * 刷新服务<br>
	 */
	public void refreshService() {
		if(service != null) service.refresh();
	}

	/**
	 * 取消任务监听<br>
	 */
	public void cancelTasks() {
		if(service == null) return;
		service.cancelTasks();
	}

	/**
	 * 停止任务接收<br>
	 */
	public void stopTasks() {
		if(service == null) return;
		service.stopTasks();
	}

	/**
	 * 启动任务接收<br>
	 */
	public void startTasks() {
		if(service == null) return;
		service.startTasks();
	}

	/**
	 * 可否发送数据<br>
	 * */
	public boolean isAllowed(int port, int type) {
		if(service == null) return false;
		return service.isAllowed(port, type);
	}

	/**
	 * 取得缺省服务消息<br>
	 * */
	public String getDefaultMessage() { return getServiceMessage(0); }

	/**
	 * 取出服务消息<br>
	 * */
	public String getServiceMessage(int index) {
		if(service == null) return "";
		return service.getMessage(index);
	}

	/**
	 * 取服务的通道类型<br>
	 * */
	public int getServiceMode() {
		if(service == null) return 0;
		return service.getMode();
	}

	/**
	 * 获取服务状态<br>
	 * */
	public int getServiceState() {
		if(service == null) return 0;
		return service.state;
	}

	/**
	 * 是否已有网络连接<br>
	 * */
	public boolean isConnected() {
		if(service == null) return false;
		return service.isConnected();
	}

	/**
	 * 服务是否空闲<br>
	 * */
	public boolean isServiceIdle() {
		// Reports idle when no service is known, whereas the other queries report a negative
		// default such as false or 0.
		if(service != null) {
			return service.isIdle();
		}
		return true;
	}

	/**
	 * Lets a caller that already holds the service object skip binding; a null argument is ignored
	 * and keeps the current reference and messenger.
	 */
	public void setService(CSTBNetService service) {
		if(service != null) {
			this.service = service;
			this.serviceMessenger = this.service.messenger;
		}
	}

	/**
	 * 设置接收数据的监听器<br>
	 * @param listener 回调接口
	 */
	public void setRecvListener(RecvListener listener) {
		this.recvListener = listener;
	}

	/**
	 * 设置连接的状态监听<br>
	 * @param listener 回调接口
	 */
	public void setConnectListener(ConnectListener listener) {
		this.connectListener = listener;
	}

	/**
	 * 中断或重新启动服务<br>
	 * */
	public void setServiceEnabled(boolean enabled) {
		if(service != null) {
			service.setEnabled(enabled);
		}
	}

	/**
	 * 发送当前数据到网络<br>
	 */
	public void sendData(byte[] datas) {
		// keyno stays -1 when no node has been recorded, but then the node passed on is null and
		// the full sendData returns without sending.
		byte keyno = -1;
		if(currentNode != null) keyno = currentNode.mode;
		sendData(datas, currentNode, currentKind, keyno);
	}

	/**
	 * 发送数据到网络<br>
	 * @param datas 数据
	 * @param node 目标节点
	 * @param kind 子标志
	 */
	public void sendData(byte[] datas, SessionData node, int kind) {
		byte keyno = -1;
		if(node != null) keyno = node.mode;
		sendData(datas, node, kind, keyno, false);
	}

	/**
	 * 发送数据到网络<br>
	 * @param datas 数据
	 * @param node 目标节点
	 * @param kind 子标志
	 * @param keyno 密钥的标识
	 */
	public void sendData(byte[] datas, SessionData node, int kind, byte keyno) {
		sendData(datas, node, kind, keyno, false);
	}

	/**
	 * Data travels as message 7 carrying DATA, NODE, KIND, SERVER_NO and SKIPACK; a null payload
	 * or node sends nothing, and a RemoteException is only printed, so callers get no failure
	 * signal.
	 */
	public void sendData(byte[] datas, SessionData node, int kind, byte keyno, boolean skipAckListen) {
		if(datas == null) return;
		if(node == null) return;
		Bundle bundle = new Bundle();
		bundle.putByteArray("DATA", datas);
		bundle.putSerializable("NODE", node);
		bundle.putInt("KIND", kind);
		bundle.putByte("SERVER_NO", keyno);
		bundle.putBoolean("SKIPACK", skipAckListen);
		Message msg = new Message();
		msg.what = 7; //当前数据
		msg.setData(bundle);
		try{
			// The stored serviceMessenger is preferred; service.messenger is used when a service
			// reference exists without a stored messenger.
			Messenger msn = null;
			if(serviceMessenger != null) {
				msn = serviceMessenger;
			}else if(service != null && service.messenger != null) {
				msn = service.messenger;
			}
			if(msn != null) msn.send(msg);
		}catch(RemoteException e){
			e.printStackTrace();
		}
	}

	/**
	 * 向指定端口发送数据<br>
	 */
	public boolean sendTaskData(int port, byte[] datas) {
		// Returns false for port 0 or below, true for null or empty data without sending,
		// otherwise the matching task's send result, or false when no task uses the port; for
		// example sendTaskData(8000, new byte[0]) is true even with no task on 8000.
		boolean result = false;
		if(port <= 0) {
			return false;
		}else if(datas == null || datas.length <= 0) {
			return true;
		}else{
			for(DataPortDevice task : tasks) {
				int myport = task.getPort();
				if(myport == port) {
					result = task.send(datas);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * 发起网络连接请求<br>
	 * @param context  上下文
	 * @param node 节点
	 * @param kind 标志值
	 * @param recvListener 接收数据回调
	 * @param connectListener 连接回调
	 * @return 是否开启完成
	 */
	public boolean connect(Context context, SessionData node, int kind, RecvListener recvListener, ConnectListener connectListener) {
		return connect(context, node, kind, recvListener, connectListener, 0);
	}

	/**
	 * 发起网络连接请求<br>
	 * @param context  上下文
	 * @param node 节点
	 * @param kind 标志值
	 * @param recvListener 接收数据回调
	 * @param connectListener 连接回调
	 * @param flag 功能控制标志
	 * @return 是否开启完成
	 */
	public boolean connect(Context context, SessionData node, int kind, RecvListener recvListener, ConnectListener connectListener, int flag) {
		return connect(context, node, kind, null, recvListener, connectListener, flag);
	}

	/**
	 * 发起网络连接请求<br>
	 * @param context  上下文
	 * @param node 节点
	 * @param kind 标志值
	 * @param devices 关联设备号
	 * @param recvListener 接收数据回调
	 * @param connectListener 连接回调
	 * @return 是否开启完成
	 */
	public boolean connect(Context context, SessionData node, int kind, long[] devices, RecvListener recvListener, ConnectListener connectListener) {
		return connect(context, node, kind, devices, recvListener, connectListener, 0);
	}

	/**
	 * 发起网络连接请求<br>
	 * @param context 上下文
	 * @param node 节点
	 * @param kind 标志值
	 * @param devices 关联设备号
	 * @param recvListener 接收数据回调
	 * @param connectListener 连接回调
	 * @param flag 功能控制标志(1:服务有类型10的消息时等待500毫秒)
	 * @return 是否开启完成
	 */
	public boolean connect(Context context, SessionData node, int kind, long[] devices, RecvListener recvListener, ConnectListener connectListener, int flag) {
		// Returns true as soon as bindService has been requested; the real outcome arrives later
		// through the ConnectListener.
		boolean result = false;
		//如果服务没有启动则启动
		int count = NetworkUtils.countRunningServices(CSTBNetService.class, context);
		// A freshly started service gets 250 ms, blocking the caller, before binding is requested.
		if(count == 0){
			startServiceFromPackage(context, "clientConnect", "");
			try{
				Thread.sleep(250);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
		// A later connect overwrites these pending values; whichever are stored when
		// onServiceConnected runs are the ones registered, and the context kept here is the one
		// disconnect unbinds.
		this.context = context;
		this.pendingRecvListener = recvListener;
		this.pendingConnectListener = connectListener;
		this.connectNode = node;
		this.connectKind = kind;
		this.deviceList = devices;
		this.extraMode = flag;
		Intent myintent = new Intent("com.box.satrizon.CSTBNetService");
		myintent.setPackage(this.context.getPackageName());
		// Flag 0 omits BIND_AUTO_CREATE, so the binding does not create the service and relies on
		// it having been started above or elsewhere.
		this.context.bindService(myintent, bindConnection, 0);
		this.bound = true;
		result = true;
		return result;
	}

	/**
	 * 更新服务中的设备记录<br>
	 */
	public void updateDevice(DeviceRecord device) {
		if(service != null) service.updateDevice(device);
	}

	/**
	 * 重置服务<br>
	 */
	public void resetService() {
		if(service != null) service.reset();
	}

	/**
	 * 向服务发送状态请求消息<br>
	 */
	public void requestStatus() {
		Message msg = new Message();
		msg.what = 10;
		try{
			if(serviceMessenger != null) {
				serviceMessenger.send(msg);
			}
		}catch(RemoteException e){
			e.printStackTrace();
		}
	}

	/**
	 * 断开连接并解除服务绑定<br>
	 */
	public void disconnect() {
		shutdown();
		int count = NetworkUtils.countRunningServices(CSTBNetService.class, this.context);
		// Unbinds whenever a bind was requested, even if no service instance is counted as running.
		// The context is cleared afterwards, so connect must supply a new one.
		if(this.context != null) {
			if(bound){
				try{
					context.unbindService(bindConnection);
				}catch(RuntimeException e){
					e.printStackTrace();
				}
			}
		}
		// deviceList and extraMode are not reset here; each connect overwrites them.
		context = null;
		pendingRecvListener = null;
		pendingConnectListener = null;
		connectNode = null;
		connectKind = 0;
		bound = false;
	}

	/**
	 * 取设备正在连接的节点表<br>
	 * @return 节点列表
	 */
	public ArrayList<SessionData> getNodes() {
		// Returns a new empty list when no service is known, so callers can iterate without a null
		// check.
		if(service == null) return new ArrayList<SessionData>();
		return service.getNodes(); //返回节点列表
	}

	/**
	 * 取缓存任务列表<br>
	 */
	public ArrayList<CacheItem> getTasks() {
		// This empty list is returned only when no service is known; otherwise the service's own
		// list is returned.
		ArrayList<CacheItem> items = new ArrayList<CacheItem>();
		if(service == null) return items;
		return service.getCacheItems();
	}

	/**
	 * 取消息队列数量<br>
	 */
	public int queryCount(int type) {
		// Counts 0 when no service is known; bindAndRegister calls it with type 10 after storing
		// the service, so that check sees the live count.
		int result = 0; //默认起始值
		if(service != null) {
			result = service.getCount(type);
		}
		return result;
	}

	/**
	 * 查询服务中是否有该任务<br>
	 */
	public boolean hasTask(DeviceRecord config) {
		if(service == null) return false;
		return service.hasTask(config);
	}

	/**
	 * 添加任务到动态端口<br>
	 */
	public boolean addTask(Byte keyno, String serverip, int port) {
		// Returns false for port 0 or below or an empty server address, true without starting
		// anything when the port already has a task, and otherwise the start result; only a
		// started task gets the listener and joins the list. A null serverip throws
		// NullPointerException from equals.
		boolean result = false;
		if(port > 0) result = true;
		if(serverip.equals("")) result = false;
		if(result) {
			boolean isexists = false;
			//判断是否有相应的端口
			for(DataPortDevice task : tasks) {
				if(port == task.getPort()){
					isexists = true;
					break;
				}
			}
			if(isexists) return result;
			DataPortDevice config = new DataPortDevice();
			result = config.start(keyno, serverip, port);
			if(result) {
				config.setListener(largeDataCallback);
				tasks.add(config);
			}
		}
		return result;
	}

	/**
	 * 大数据类型监听<br>
	 */
	DataPortDevice.DataPortListener largeDataCallback = new DataPortDevice.DataPortListener() {

		@Override
		public void onDisconnected(String ip, int port) {
			// The active listeners are read when the event fires, so every task reports to
			// whichever listeners are set at that moment, and nothing is reported once shutdown
			// has cleared them.
			if(connectListener != null) connectListener.onLargeDataFail(ip, port);
		}

		@Override
		public void onDataReceived(String ip, int port, byte[] datas) {
			if(recvListener != null) recvListener.onLargeDataRecv(ip, port, datas);
		}
	};

	//连接完成的回调接口
	public interface ConnectListener {
		/**
		 * Called from replyHandler code 6 after the node and kind have been recorded.
		 */
		public void onConnectComplete(SessionData node, int kind);
		/**
		 * Called for reply code 9, and only with a positive error code.
		 */
		public void onConnectFail(int code, SessionData node, int kind);
		/**
		 * Called when a DataPortDevice task reports a disconnect, with that task's address and
		 * port.
		 */
		public void onLargeDataFail(String ip, int port);
	}

	//数据接收回调接口
	public interface RecvListener {
		/**
		 * 数据接收事件<br>
		 * @param data 接收到的内容
		 * @param node 相关节点
		 * @param kind 子类型
		 * @param keyno 密钥序号
		 */
		public void onRecv(byte[] data, SessionData node, int kind, int keyno);
		/**
		 * Receives data from port tasks, as opposed to onRecv, which is fed by service reply code
		 * 8.
		 */
		public void onLargeDataRecv(String ip, int port, byte[] datas);
	}
}
