package com.box.satrizon.netservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import app.device.DeviceRecord;

/**
 * One TCP link of the network service: to the server (kind 2) or to a box (kind 1 on the LAN,
 * kind 3 at its second address). Every frame is [int length][byte type][long node][payload]:
 * length counts type, node and payload. A reader thread hands each frame to the listener.
 */
public class GuardedConnection {

	public static final int FRAME_LOGIN = 1; //登入: node=识别号, payload=电话号码
	public static final int FRAME_NODES = 2; //节点表: payload=序列化的ArrayList<SessionData>
	public static final int FRAME_DATA = 3;  //数据: node=盒子编号, payload=消息

	public interface Listener {
		void onFrame(GuardedConnection connection, int type, long node, byte[] payload);
		void onClosed(GuardedConnection connection);
	}

	public final String host;
	public final int port;
	public final int kind;
	private Socket socket;
	private DataOutputStream output;
	private volatile boolean closed;
	private Listener listener;

	public GuardedConnection(String host, int port, int kind) {
		this.host = host;
		this.port = port;
		this.kind = kind;
	}

	/**
	 * 连接并启动接收线程<br>
	 * @return 错误码: 0成功, 2连不上, 3超时
	 */
	public int open(int timeout, Listener listener) {
		this.listener = listener;
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), timeout);
			output = new DataOutputStream(socket.getOutputStream());
		} catch (java.net.SocketTimeoutException e) {
			close();
			return 3;
		} catch (IOException e) {
			close();
			return 2;
		}
		final DataInputStream input;
		try {
			input = new DataInputStream(socket.getInputStream());
		} catch (IOException e) {
			close();
			return 2;
		}
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!closed) {
						Object[] frame = readFrame(input);
						GuardedConnection.this.listener.onFrame(GuardedConnection.this, (Integer) frame[0], (Long) frame[1], (byte[]) frame[2]);
					}
				} catch (IOException | OutOfMemoryError e) {
				}
				boolean notify = !closed;
				close();
				if (notify) GuardedConnection.this.listener.onClosed(GuardedConnection.this);
			}
		}, "link-" + host + ":" + port);
		reader.start();
		return 0;
	}

	public boolean isOpen() {
		return socket != null && !closed;
	}

	public synchronized boolean send(int type, long node, byte[] payload) {
		if (output == null || closed) return false;
		try {
			writeFrame(output, type, node, payload);
			return true;
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			return false;
		}
	}

	public void close() {
		closed = true;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	public static void writeFrame(DataOutputStream out, int type, long node, byte[] payload) throws IOException {
		if (payload == null) payload = new byte[0];
		out.writeInt(9 + payload.length);
		out.writeByte(type);
		out.writeLong(node);
		out.write(payload);
		out.flush();
	}

	/** @return {Integer type, Long node, byte[] payload} */
	public static Object[] readFrame(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 9) throw new IOException("bad frame");
		int type = in.readUnsignedByte();
		long node = in.readLong();
		byte[] payload = new byte[length - 9];
		in.readFully(payload);
		return new Object[]{type, node, payload};
	}

	public static byte[] packNodes(ArrayList<SessionData> nodes) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(nodes);
		out.close();
		return bytes.toByteArray();
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<SessionData> unpackNodes(byte[] payload) throws IOException {
		try {
			return (ArrayList<SessionData>) new ObjectInputStream(new ByteArrayInputStream(payload)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					//只建节点表的类: 表、节点、设备记录和它们的字段, 别的类拒收
					String name = desc.getName().replaceFirst("^\\[+L(.*);$", "$1");
					if (!name.matches("\\[+[ZBCSIJFD]|java\\.util\\.(ArrayList|Date)|java\\.lang\\.String")
							&& !name.equals(SessionData.class.getName()) && !name.equals(DeviceRecord.class.getName())
							&& !name.startsWith(DeviceRecord.class.getName() + "$") && !name.startsWith(NetMessage.class.getName() + "$"))
						throw new InvalidClassException(name, "not in a node list");
					return super.resolveClass(desc);
				}
			}.readObject();
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException(e);
		}
	}

	/**
	 * 节点(盒子)的连接记录: 三种通道各有设备表、权限和连线状态<br>
	 * kind 1 = 区网(lineItems, kind, active, label),
	 * kind 2 = 服务器(history, flags, enabled, dirty),
	 * kind 3 = 第二地址(frames, level, selected, token)
	 */
	public static class SessionData implements Serializable {
		private static final long serialVersionUID = 1L;

		public long timestamp;   //节点编号
		public byte mode;        //服务器编号(SERVER_NO)
		public byte peer;        //对端服务器编号
		public long address;     //场景地址
		public String label = ""; //区网地址
		public String token = ""; //第二地址
		public byte kind;        //区网权限
		public byte flags;       //服务器权限
		public byte level;       //第二地址权限
		public boolean active;   //区网已连线
		public boolean enabled;  //服务器已连线
		public boolean selected; //第二地址已连线
		public boolean visible;
		public boolean hidden;
		public boolean dirty;    //服务器已识别
		public ArrayList<DeviceRecord> lineItems = new ArrayList<DeviceRecord>();
		public ArrayList<DeviceRecord> history = new ArrayList<DeviceRecord>();
		public ArrayList<DeviceRecord> frames = new ArrayList<DeviceRecord>();

		public SessionData copy() {
			SessionData data = new SessionData();
			data.timestamp = timestamp;
			data.mode = mode;
			data.peer = peer;
			data.address = address;
			data.label = label;
			data.token = token;
			data.kind = kind;
			data.flags = flags;
			data.level = level;
			data.active = active;
			data.enabled = enabled;
			data.selected = selected;
			data.visible = visible;
			data.hidden = hidden;
			data.dirty = dirty;
			data.lineItems = new ArrayList<DeviceRecord>(lineItems);
			data.history = new ArrayList<DeviceRecord>(history);
			data.frames = new ArrayList<DeviceRecord>(frames);
			return data;
		}

		/** 设备表: kind 1 lineItems, 2 history, 3 frames */
		public ArrayList<DeviceRecord> items(int kind) {
			if (kind == 1) return lineItems;
			if (kind == 3) return frames;
			if (kind == 2) return history;
			return null;
		}
	}
}
