/*
 * DEVICE STAND-IN, not part of the app and not the real server or boxes.
 * A small program on this machine that plays the server, a few boxes with their devices and the
 * phone sign-in service, so that the app's network service (CSTBNetService) has something to
 * talk to. It keeps each device's state and answers with the app's own message classes
 * (NetMessage and its records), so what the app changes is what it reads back: a device's
 * record in the server's login list follows its state, and records kept as sent are rows of
 * KEPT. Every box gives its user the right to it, and its LAN and second address are this
 * host, so a box link (kind 1, the phone on the box's Wi-Fi) reaches it. Each box keeps its own
 * settings (BoxSettings); box 1090 stands for a new box in setup mode on its own access point,
 * reached at the phone's Wi-Fi gateway, until its setup completes.
 *
 *   server link   TCP CSTBNetService.SERVER_PORT (frames of GuardedConnection)
 *   box links     TCP CSTBNetService.BOX_PORT    (the same frames; LAN kind 1 and kind 3)
 *   sign-in       TCP 51392                      (262-byte NetMessage frames)
 *   stream tunnel TCP 51501                      (a camera's or doorbell's stream: 104 opens it, 105 answers)
 *   media         TCP 51499, 51498               (a doorbell's sound and talk; Intercom)
 *                 TCP 52501, 52500               (a JuPad's hello channels)
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=standin.DeviceStandIn
 *        -Dexec.classpathScope=test [-Dexec.args=127.0.0.1]
 */
package standin;

import com.box.satrizon.netservice.CSTBNetService;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.box.satrizon.netservice.NetMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import app.device.DeviceRecord;

public class DeviceStandIn {

	public static final int SIGN_IN_PORT = 51392;
	/** The box's stream tunnel, which carries a camera's stream to the phone's local port 5999. */
	public static final int TUNNEL_PORT = 51501;

	/** One device of a box and its state as the app last set it. */
	static class Device {
		final DeviceRecord record;
		final NetMessage.ExtendedStatus status = new NetMessage.ExtendedStatus();
		/** The settings record the device's screens read (0x1c/0x1d/0x42) where it is not status. */
		NetMessage.Part settings;
		/** Records kept as sent (rows of KEPT), under the code that answers them on a status request. */
		final LinkedHashMap<Integer, NetMessage.Part> kept = new LinkedHashMap<Integer, NetMessage.Part>();
		/** A v2 plug's or light's schedule entries by index (86/88 type 3). */
		final java.util.TreeMap<Integer, NetMessage.GroupEntry> schedule = new java.util.TreeMap<Integer, NetMessage.GroupEntry>();
		/** What the device did (the stand-in carried out), oldest first: its history. */
		final ArrayList<Event> events = new ArrayList<Event>();
		/** Power used (kWh) by hour, keyed yyyymmddhh. */
		final HashMap<Long, Float> used = new HashMap<Long, Float>();

		/** Numbered as the app reads a device: its sequence (a header's sessionId) is its box's, its macAddress (timestamp) its own. */
		Device(String host, long box, long number, int deviceTypeCode, String name) {
			record = new DeviceRecord((short) deviceTypeCode);
			record.sequence = box;
			record.macAddress = number;
			record.kind = 1;
			record.name = name;
			record.deviceTypeCode = (short) deviceTypeCode;
			record.userRight = 1; // the user's right on the device, as the server gives it
			record.payload = Arrays.copyOf((deviceTypeCode == 303 || deviceTypeCode == 304 ? "V1.30" : "V1.00").getBytes(), 13); // its version (1.30 offers the v2 schedules)
			if (deviceTypeCode == 19) { // an ONVIF camera on this machine: address, RTSP port, path, login, UID
				record.cameraInfo.rtspHost = host;
				record.cameraInfo.rtspPort = 8554;
				record.cameraInfo.rtspPath = "live";
				record.cameraInfo.nameText = record.cameraInfo.prefixText = "admin";
				record.cameraInfo.startText = "HICM-000001-SATRZ";
				record.cameraInfo.rankByte = record.cameraInfo.tierByte = 1;
			}
			status.header.sessionId = box;
			status.header.timestamp = number;
			status.header.flags = 1;
			status.header.port = (short) deviceTypeCode;
			status.name = Arrays.copyOf(name.getBytes(), 32);
			status.payload = record.payload.clone();
			boolean door = deviceTypeCode == 302 || deviceTypeCode == 313 || deviceTypeCode == 314 || deviceTypeCode == 337 || deviceTypeCode == 348; // the shutter, roll-up, curtain, 433 door and gate
			settings = door ? new NetMessage.FullRecord2() : deviceTypeCode == 316 ? new NetMessage.ExtendedRecord2()
					: deviceTypeCode == 301 ? new NetMessage.ExtendedRecord() : null;
			if (settings != null) settings.fromBytes(status.header.toBytes());
			// the device's name in its status record, where the status loaders read it
			if (settings instanceof NetMessage.ExtendedRecord2) ((NetMessage.ExtendedRecord2) settings).name = status.name.clone();
			if (settings instanceof NetMessage.ExtendedRecord) ((NetMessage.ExtendedRecord) settings).nameBytes = status.name.clone();
			if (settings instanceof NetMessage.FullRecord2) ((NetMessage.FullRecord2) settings).nameBytes = status.name.clone();
			if (door) ((NetMessage.FullRecord2) settings).payload = record.payload.clone(); // the version, where each record's loader reads it
			if (deviceTypeCode == 348) ((NetMessage.FullRecord2) settings).levelByte = 2; // the gate runs in control mode 2, as its screen sets it
			if (deviceTypeCode == 316) ((NetMessage.ExtendedRecord2) settings).payload = record.payload.clone();
			if (record.calibration != null || record.wirelessBoxInfo != null || record.blindInfo != null || record.alarmInfo != null) settings = boxRecord(record, status.header);
			if (record.calibration != null) keep(0xb3, new NetMessage.ExtendedRecord5()); // an LC box's relay and sensor names
			if (deviceTypeCode == 19) { // the ONVIF camera's address and login reach the phone in its status
				NetMessage.ExtendedInfo2 camera = new NetMessage.ExtendedInfo2();
				record.storeToExtendedInfo(camera);
				settings = camera;
			}
			if (door) {
				keep(0xb3, new NetMessage.ComplexBlock());
				keep(0xc9, new NetMessage.KeyBlock());
			}
			if (deviceTypeCode == 318) keep(0xc9, new NetMessage.KeyBlock()); // the door box's place too
			if (deviceTypeCode == 340) record.wirelessBoxInfo = new DeviceRecord.DetailInfo(); // as its status loader (loadFromSessionStatus) fills
			if (deviceTypeCode == 310) { // a wireless box's sensors and relays
				record.wirelessBoxInfo.accessories[0] = sensor(1, "Front door", "A1:00:00:01");
				record.wirelessBoxInfo.accessories[1] = sensor(2, "Hall PIR", "A1:00:00:02");
				record.wirelessBoxInfo.camAccounts[0] = relay(1, "Siren", "A1:00:00:03");
				record.wirelessBoxInfo.camAccounts[0].id = Arrays.copyOf("3".getBytes(), 32); // its output, as IoT programs name it
			}
			if (deviceTypeCode == 318) { // a door box's accessories
				record.alarmInfo.accessories[0] = sensor(1, "Door sensor", "B1:00:00:01");
				record.alarmInfo.addCams[0] = relay(1, "Light", "B1:00:00:02");
				for (int i = 1; i <= 2; i++) { // its own switches (開關, 開關2): channels (kind 2), known by their key
					NetMessage.AddCamAccount channel = relay(2, "Switch " + i, "");
					channel.kind = 2;
					channel.channelKey = Arrays.copyOf(String.valueOf(i).getBytes(), 32);
					channel.displayName = channel.name.clone();
					record.alarmInfo.addCams[i] = channel;
				}
				((NetMessage.FullRecord) settings).flagV2 = 1; // flagV2 bit 0: its sensor in place, none triggered, so it can be armed
				((NetMessage.FullRecord) settings).blockO = Arrays.copyOf(record.alarmInfo.accessories[0].name, 11); // its sensor 3 (sensor3Name)
				follow();
			}
			if (deviceTypeCode >= 328 && deviceTypeCode <= 331 || deviceTypeCode == 339) { // a lock
				NetMessage.DeviceReport lock = new NetMessage.DeviceReport();
				lock.node.fromBytes(status.header.toBytes());
				lock.name = status.name.clone();
				lock.names[0] = Arrays.copyOf("Door contact".getBytes(), 16);
				record.payload = Arrays.copyOf("V2.05".getBytes(), 13); // its version
				lock.payload = record.payload.clone();
				settings = lock;
			}
		}

		/** A record this device keeps, starting with the device's 19-byte header. */
		void keep(int code, NetMessage.Part record) {
			record.fromBytes(status.header.toBytes());
			kept.put(code, record);
		}

		boolean is(NetMessage.Header header) {
			return status.header.sessionId == header.sessionId && status.header.timestamp == header.timestamp;
		}

		NetMessage.AccessoryInfo sensor(int type, String name, String address) {
			NetMessage.AccessoryInfo sensor = new NetMessage.AccessoryInfo();
			sensor.header.fromBytes(status.header.toBytes());
			sensor.type = (byte) type;
			sensor.zones = 1;
			sensor.name = Arrays.copyOf(name.getBytes(), 32);
			sensor.nameBytes = sensor.name.clone();
			sensor.label = sensor.name.clone();
			sensor.accountBytes = Arrays.copyOf(address.getBytes(), 11);
			return sensor;
		}

		NetMessage.AddCamAccount relay(int type, String name, String address) {
			NetMessage.AddCamAccount relay = new NetMessage.AddCamAccount();
			relay.header.fromBytes(status.header.toBytes());
			relay.type = (byte) type;
			relay.name = Arrays.copyOf(name.getBytes(), 32);
			relay.label = relay.name.clone();
			relay.accountBytes = Arrays.copyOf(address.getBytes(), 11);
			return relay;
		}

		/** The record the server lists at login follows the device's state, as its own loaders read it. */
		void follow() {
			synchronized (this) {
				byte right = record.userRight;
				if (settings instanceof NetMessage.FullRecord2) record.loadMessage2((NetMessage.FullRecord2) settings);
				else if (settings instanceof NetMessage.ExtendedRecord) record.loadMessage2((NetMessage.ExtendedRecord) settings);
				else if (settings instanceof NetMessage.ExtendedRecord2) record.loadFrom((NetMessage.ExtendedRecord2) settings);
				else if (settings instanceof NetMessage.DeviceReport) record.loadFromPacket((NetMessage.DeviceReport) settings);
				else if (settings instanceof NetMessage.StatusPacket) record.loadFromStatusPacket((NetMessage.StatusPacket) settings);
				else if (settings instanceof NetMessage.FullStatus) record.readFrom((NetMessage.FullStatus) settings);
				else if (settings instanceof NetMessage.ItemState) record.loadFromPacket((NetMessage.ItemState) settings);
				else if (settings instanceof NetMessage.FullRecord) record.loadFromPacket((NetMessage.FullRecord) settings);
				else record.loadFromExtendedStatus(status);
				if (kept.get(0xb3) instanceof NetMessage.ShortRecord2) record.loadMessage2((NetMessage.ShortRecord2) kept.get(0xb3));
				if (kept.get(0xc9) != null) record.loadFromKeyBlock((NetMessage.KeyBlock) kept.get(0xc9)); // its place (0xca)
				record.userRight = right;
			}
		}
	}

	/**
	 * Records kept as the app last sent them and answered on read, a row each: the set request,
	 * its acknowledgement, the report that follows it, and the reply to a status request (0x1b)
	 * under which a device keeps the record (Device.keep).
	 */
	static final int[][] KEPT = {
			{0xb4, 0xb5, 0xba, 0xb3}, // a door's sensor links (ComplexBlock)
			{0xca, 0xcb, 0xcc, 0xc9}, // a door's location (KeyBlock)
	};

	private final String host;
	private final ArrayList<SessionData> boxes = new ArrayList<SessionData>();
	private final HashMap<Long, ArrayList<Device>> devices = new HashMap<Long, ArrayList<Device>>();
	/** Each box's IoT programs as the app last saved them, by condition device and slot. */
	private final HashMap<Long, LinkedHashMap<String, NetMessage.Part>> programs = new HashMap<Long, LinkedHashMap<String, NetMessage.Part>>();
	private final HashMap<String, Integer> smsCodes = new HashMap<String, Integer>();
	private final ArrayList<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private final ArrayList<Socket> clients = new ArrayList<Socket>();
	public final Intercom intercom;

	public DeviceStandIn(String host) {
		this.host = host;
		addBox(1001L, new Object[][]{{306, "Guard box"}, {101, "Door sensor"}, {102, "PIR sensor"}, {103, "Smoke sensor"}, {19, "Hall camera"}});
		addBox(1002L, new Object[][]{{304, "Smart plug"}, {302, "Shutter door"}, {330, "Lock"}, {19, "Door camera"}, {337, "Smart door"}});
		addBox(1003L, new Object[][]{{301, "Doorbell"}, {303, "Light controller"}, {316, "Motor controller"},
				{5, "Smart plug (v1)"}, {13, "Light controller (v1)"}, {328, "Front lock"}});
		addBox(1004L, new Object[][]{{11, "Wi-Fi camera"}, {12, "Garage door"}, {14, "IR remote"}, {19, "ONVIF camera"},
				{24, "JuPad"}, {25, "JuPad panel"}, {101, "JuPad door sensor"}, {102, "JuPad PIR"}, {313, "Roll-up door"},
				{314, "Curtain"}, {348, "Gate"}});
		addBox(1005L, new Object[][]{{27, "Home guard box"}, {15, "LC box"}, {340, "LC box 2"}, {309, "SBLD box"},
				{310, "WA box"}, {318, "RSWA box"}, {315, "Repeater"}, {19, "Garden camera"}});
		linkCamera(devices.get(1001L));
		linkCamera(devices.get(1002L));
		linkCamera(devices.get(1005L));
		fitAccessories(devices.get(1005L));
		fitAccessories(devices.get(1002L));
		linkRepeater(devices.get(1005L));
		intercom = new Intercom();
	}

	private void addBox(long id, Object[][] list) {
		SessionData box = new SessionData();
		box.timestamp = id;
		box.label = host;
		box.token = host;
		box.kind = box.flags = box.level = 1;
		ArrayList<Device> items = new ArrayList<Device>();
		long last = id * 100, jupad = 0;
		byte slot = 1;
		for (Object[] entry : list) {
			int deviceTypeCode = (Integer) entry[0];
			// A JuPad panel's 433 devices (101-103 after it) carry the panel's number, as its 433 list reads them.
			long number = deviceTypeCode >= 101 && deviceTypeCode <= 103 && jupad != 0 ? jupad : ++last;
			if (deviceTypeCode == 25) jupad = number;
			if (deviceTypeCode == 19) number = 71; // a camera by its UID's id in the app's bundled camera list, the number the app keys its row by
			Device device = new Device(host, id, number, deviceTypeCode, (String) entry[1]);
			if (deviceTypeCode >= 101 && deviceTypeCode <= 103 && jupad != 0) { // a panel's 433 device: its slot after the panel's (1) and its own 433 ID (Intercom.register's)
				device.record.kind = device.status.header.flags = ++slot;
				device.record.juPadInfo.wirelessMode = 1;
				device.record.juPadInfo.idOrPort = slot;
			}
			items.add(device);
			box.lineItems.add(device.record);
		}
		box.history = box.lineItems;
		box.frames = box.lineItems;
		boxes.add(box);
		devices.put(id, items);
	}

	public void start() throws IOException {
		listen(CSTBNetService.SERVER_PORT, 2);
		listen(CSTBNetService.BOX_PORT, 1);
		listen(SIGN_IN_PORT, 0);
		for (int port : intercom.channels) listen(port, 3);
	}

	public void stop() {
		synchronized (listeners) {
			for (ServerSocket listener : listeners) close(listener);
			listeners.clear();
			for (Socket client : clients) close(client);
			clients.clear();
		}
	}

	private static void close(java.io.Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}

	private void listen(int port, final int role) throws IOException {
		final ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName(host));
		synchronized (listeners) {
			listeners.add(listener);
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!listener.isClosed()) {
					final Socket socket;
					try {
						socket = listener.accept();
					} catch (IOException e) {
						return;
					}
					synchronized (listeners) {
						clients.add(socket);
					}
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								if (role == 0) signIn(socket.getInputStream(), socket.getOutputStream());
								else if (role == 3) intercom.channel(socket);
								else link(role, new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
							} catch (IOException e) {
							}
							close(socket);
						}
					}).start();
				}
			}
		}, "standin-" + port);
		thread.setDaemon(true);
		thread.start();
	}

	/** Server (role 2): login gives every box. Box (role 1): login with its id gives itself. */
	private void link(int role, DataInputStream in, DataOutputStream out) throws IOException {
		while (true) {
			Object[] frame = GuardedConnection.readFrame(in);
			int type = (Integer) frame[0];
			long node = (Long) frame[1];
			byte[] payload = (byte[]) frame[2];
			if (type == GuardedConnection.FRAME_LOGIN) {
				reportNodes(role, node, out);
			} else if (type == GuardedConnection.FRAME_DATA) {
				ArrayList<byte[]> replies;
				try {
					replies = answer(node, payload);
				} catch (RuntimeException | LinkageError e) { // logged; the link goes on with the next request
					NetMessage failed = new NetMessage(payload);
					System.out.println("box " + node + ": request " + failed.flags + "/" + failed.flags2 + " failed");
					e.printStackTrace(System.out);
					continue;
				}
				if (role == 1 && payload[1] == 2 && payload[2] == 15) reportNodes(role, node, out); // a JuPad's 433 device registered or removed: the box reports itself again, as at login, before its answer
				for (byte[] reply : replies) {
					synchronized (out) {
						GuardedConnection.writeFrame(out, GuardedConnection.FRAME_DATA, node, reply);
					}
				}
			}
		}
	}

	/** The boxes a login gives (node report): every box to the server, the box itself to its own link. */
	private void reportNodes(int role, long node, DataOutputStream out) throws IOException {
		ArrayList<SessionData> list = new ArrayList<SessionData>();
		for (SessionData box : boxes) {
			if (role == 2 || box.timestamp == node) list.add(box);
		}
		BoxSettings setup = boxSettings(SETUP_BOX);
		if (role == 1 && node == 0L && setup.inSetup) list.add(setup.node); //设定模式的盒子
		synchronized (out) {
			GuardedConnection.writeFrame(out, GuardedConnection.FRAME_NODES, node, GuardedConnection.packNodes(list));
		}
	}

	/** The box's answer to one request. */
	ArrayList<byte[]> answer(long box, byte[] data) {
		ArrayList<byte[]> replies = new ArrayList<byte[]>();
		ArrayList<Device> list = devices.get(box);
		NetMessage request = new NetMessage(data);
		if (boxSettings(box).answer(request, replies)) return replies;
		if (list == null) return replies;
		if (securityBox(request, list, replies)) return replies;
		if (lockMotor(request, list, replies)) return replies;
		if (request.flags == 0 && request.flags2 == 0x1d && intercom.edit(box, request, replies)) return replies;
		for (int[] row : KEPT) {
			if ((byte) row[0] == request.flags2) kept(row, list, request.buffer, replies);
		}
		if (request.flags == 2) { //对讲: JuPad
			if (request.flags2 == 1 || request.flags2 == 3) replies.add(intercom.call(request));
			else if (request.flags2 == 15) replies.add(intercom.register(box, request));
		} else if (request.flags2 == 122) { //服务器连线到盒子
			NetMessage awake = new NetMessage();
			awake.flags2 = 123;
			awake.buffer = request.buffer.clone();
			replies.add(awake.toBytes());
		} else if (request.flags2 == 96) { //门铃影音
			NetMessage.KeyedBlock ask = new NetMessage.KeyedBlock();
			ask.fromBytes(request.buffer);
			for (Device device : list) {
				if (device.is(ask.header)) replies.add(intercom.media(device, request));
			}
		} else if (request.flags2 == 0x1b) { //状态请求
			for (Device device : list) {
				replies.add(status(0x1c, device));
				for (Map.Entry<Integer, NetMessage.Part> kept : device.kept.entrySet()) replies.add(reply(kept.getKey(), device, kept.getValue()));
			}
		} else if (request.flags2 == 0x1d) { //设定状态
			NetMessage.ExtendedStatus change = new NetMessage.ExtendedStatus();
			change.fromBytes(request.buffer);
			for (Device device : list) {
				if (device.status.header.sessionId != change.header.sessionId || device.status.header.timestamp != change.header.timestamp) continue;
				synchronized (device) {
					change.header.port = device.status.header.port;
					if (device.settings != null && device.record.deviceTypeCode != 318) { // each record starts with the device's 19-byte header
						byte[] body = request.buffer.clone();
						System.arraycopy(change.header.toBytes(), 0, body, 0, 19);
						device.settings.fromBytes(body);
					}
					if (device.record.channelConfig != null) { // a guard box's comes as its profile, which its status (guardStatus) gives back
						NetMessage.PlayerProfile profile = new NetMessage.PlayerProfile();
						profile.fromBytes(request.buffer);
						device.record.loadFrom(profile);
					} else {
						device.status.fromBytes(change.toBytes());
						if (device.record.deviceTypeCode == 318) { // the door box's door settings (FullRecord2) are kept in its record; its status is its own
							NetMessage.FullRecord2 door = new NetMessage.FullRecord2();
							door.fromBytes(request.buffer);
							device.record.loadMessage2(door);
						}
						device.follow();
					}
				}
				System.out.println(device.record.name + " set: state " + (change.reserveF & 0xff)); // what each kind reads there (a plug on, a remote's key)
				NetMessage ack = new NetMessage();
				ack.flags2 = 0x1e;
				ack.buffer = Arrays.copyOf(change.header.toBytes(), ack.buffer.length);
				replies.add(ack.toBytes());
				replies.add(status(0x42, device));
			}
		} else if (request.flags2 == 21) { //设备命令
			NetMessage.AddressInfo command = new NetMessage.AddressInfo();
			command.fromBytes(request.buffer);
			for (Device device : list) {
				if (device.status.header.sessionId != command.header.sessionId || device.status.header.timestamp != command.header.timestamp) continue;
				if (!command(device, command)) continue;
				device.follow();
				replies.add(status(0x42, device));
			}
		} else if (request.flags2 == -18) { //改设备的盒号、套件号、类型、编号(除错模式)
			NetMessage.DualHeader change = new NetMessage.DualHeader();
			change.fromBytes(request.buffer);
			for (Device device : list) {
				if (!device.is(change.first)) continue;
				synchronized (device) {
					device.status.header.fromBytes(change.second.toBytes());
					device.record.sequence = change.second.sessionId;
					device.record.macAddress = change.second.timestamp;
					device.record.deviceTypeCode = change.second.port;
					device.record.kind = change.second.flags;
				}
				replies.add(reply(-17, device, change.second));
			}
		} else if (request.flags2 == (byte) 0xce || request.flags2 == (byte) 0xd0) { //IoT程式 存/刪, 讀
			program(box, request, replies);
		} else if (request.flags2 == 86 || request.flags2 == 88) { //用電量查詢 (type 4); 设定查詢 86 and 设定 88 (types 1-3, 6)
			NetMessage.SettingsBlock query = new NetMessage.SettingsBlock();
			query.fromBytes(request.buffer);
			for (Device device : list) {
				if (!device.is(query.header)) continue;
				if (request.flags2 == 88 || query.type != 4) {
					replies.addAll(settings(device, query, request.flags2 == 88));
					continue;
				}
				NetMessage.ChannelTable table = new NetMessage.ChannelTable();
				table.readFrom(query.payload, 0);
				synchronized (device) {
					meter(device, table);
				}
				query.length = (byte) table.writeTo(query.payload, 0);
				NetMessage reply = new NetMessage();
				reply.flags2 = 87;
				reply.buffer = Arrays.copyOf(query.toBytes(), reply.buffer.length);
				replies.add(reply.toBytes());
			}
		} else if (request.flags2 == (byte) 0xb4) { //设定连动: the guard box's relays and sensor links
			NetMessage.StatusBlock change = new NetMessage.StatusBlock();
			change.fromBytes(request.buffer);
			for (Device device : list) {
				if (device.kept.containsKey(0xb3) || !device.is(change.header)) continue;
				synchronized (device) {
					device.record.loadFrom(change);
				}
				NetMessage ack = new NetMessage();
				ack.flags2 = (byte) 0xb5;
				ack.buffer = Arrays.copyOf(change.header.toBytes(), ack.buffer.length);
				replies.add(ack.toBytes());
			}
		} else if (request.flags == 3 && (request.flags2 == 7 || request.flags2 == 17)) { //318门盒: 状态 (28), 布防 (kind 10: 1 arms, 16 disarms: flagT bit 0; 66), 控制 (kind 2: boxControl; a switch's channel 3/8 first; 66)
			NetMessage.AuthPacket command = new NetMessage.AuthPacket();
			command.fromBytes(request.buffer);
			Device device = find(list, command.header);
			if (device != null && device.settings instanceof NetMessage.FullRecord && (request.flags2 == 7 || command.kind == 10 || command.kind == 2)) {
				synchronized (device) {
					NetMessage.FullRecord door = (NetMessage.FullRecord) device.settings;
					if (request.flags2 == 17 && command.kind == 10) door.flagT = (byte) (command.sequence == 1 ? door.flagT | 1 : door.flagT & ~1);
					NetMessage.AddCamAccount channel = request.flags2 == 17 && command.kind == 2 ? boxControl(device, text(command.name), command.sequence, text(command.token)) : null;
					if (channel != null) replies.add(frame(3, 8, channel)); // the switched channel's report, as its screen reads a switch's state
					device.follow();
				}
				replies.add(status(request.flags2 == 7 ? 28 : 66, device));
			}
		} else if (request.flags == 3 && request.flags2 == 39) { //中继器清单: the box's repeaters, those whose record links it (40)
			NetMessage.RepeaterListPacket found = new NetMessage.RepeaterListPacket();
			found.header.fromBytes(request.buffer);
			int count = 0;
			for (Device repeater : list) {
				for (int i = 0; repeater.record.itemList != null && i < repeater.record.itemList.routingHeaders.length && count < found.names.length; i++) {
					if (repeater.record.itemList.routingHeaders[i] == null || repeater.record.itemList.routingHeaders[i].timestamp != found.header.timestamp) continue;
					found.entries[count] = repeater.status.header.copy();
					found.names[count++] = Arrays.copyOf(repeater.record.name.getBytes(), 32);
				}
			}
			replies.add(frame(3, 40, found));
		}
		doorParts.answer(list, request, replies);
		return replies;
	}

	/** A row of KEPT: the device keeps the record as sent (its own port kept), acknowledges and reports it. */
	private static void kept(int[] row, ArrayList<Device> list, byte[] body, ArrayList<byte[]> replies) {
		NetMessage.Header header = new NetMessage.Header();
		header.fromBytes(body);
		for (Device device : list) {
			NetMessage.Part record = device.kept.get(row[3]);
			if (record == null || !device.is(header)) continue;
			synchronized (device) {
				header.port = device.status.header.port;
				byte[] copy = body.clone();
				System.arraycopy(header.toBytes(), 0, copy, 0, 19);
				record.fromBytes(copy);
				device.follow();
			}
			replies.add(reply(row[1], device, header));
			replies.add(reply(row[2], device, record));
		}
	}

	/**
	 * A plug's or light's settings, read by 86 (answered by 87) and written by 88 (acknowledged by
	 * 89): type 1 and 2 its power settings, type 3 its schedule (a v1 device's week of hours; a v2
	 * device's table of entries by index, written an empty page first, then five entries a page),
	 * type 6 everything it reports at once.
	 */
	private static ArrayList<byte[]> settings(Device device, NetMessage.SettingsBlock block, boolean write) {
		ArrayList<byte[]> replies = new ArrayList<byte[]>();
		boolean v2 = NetMessage.hasTag(device.record.payload, "30");
		synchronized (device) {
			if (device.record.extras == null) device.record.extras = new DeviceRecord.ExtraRecord();
			DeviceRecord.ExtraRecord extras = device.record.extras;
			if (write && block.type == 1) {
				NetMessage.PowerLimitBlock limit = new NetMessage.PowerLimitBlock();
				limit.readFrom(block.payload, 0);
				extras.seasonByte = limit.limitEnabled;
				extras.widthShort = limit.useLimit;
				extras.tileByte = limit.alertType;
				extras.accountingDay = limit.accountingDay;
			} else if (write && block.type == 2) {
				NetMessage.TemperatureBlock temperature = new NetMessage.TemperatureBlock();
				temperature.readFrom(block.payload, 0);
				extras.temperatureControlOn = temperature.enabled;
				extras.overheatProtectionOn = temperature.overheat;
				extras.targetTemperature = temperature.targetTemperature;
			} else if (write && block.type == 3 && !v2) {
				NetMessage.WeekScheduleBlock schedule = new NetMessage.WeekScheduleBlock();
				schedule.readFrom(block.payload, 0);
				extras.scheduleOn = schedule.enabled;
				extras.scheduleName = new String(schedule.name).trim();
				extras.scheduleHours = schedule.hours.clone();
			} else if (write && block.type == 3) {
				NetMessage.GroupTable page = new NetMessage.GroupTable();
				page.readFrom(block.payload, 0);
				if (page.kind == 0) device.schedule.clear();
				for (int i = 0; i < page.kind && i < 5; i++) device.schedule.put((int) page.entries[i].index, page.entries[i]);
				extras.scheduleWeekdays = 0; // the weekdays that have an entry
				for (NetMessage.GroupEntry entry : device.schedule.values()) extras.scheduleWeekdays |= entry.weekdays;
			}
			if (write) {
				replies.add(reply(89, device, block.header));
			} else if (block.type == 6) {
				NetMessage.Part report = v2 ? new NetMessage.MixedRecord() : new NetMessage.BigRecord();
				if (v2) device.record.fillPacket((NetMessage.MixedRecord) report);
				else device.record.fillPacket((NetMessage.BigRecord) report);
				report.writeTo(block.payload, 0);
				replies.add(reply(87, device, block));
			} else if (block.type == 3 && v2) {
				ArrayList<NetMessage.GroupEntry> entries = new ArrayList<NetMessage.GroupEntry>(device.schedule.values());
				for (int from = 0; from == 0 || from < entries.size(); from += 5) {
					NetMessage.GroupTable page = new NetMessage.GroupTable();
					for (int i = from; i < entries.size() && i < from + 5; i++) page.entries[page.kind++] = entries.get(i);
					page.writeTo(block.payload, 0);
					replies.add(reply(87, device, block));
				}
			}
		}
		return replies;
	}

	/** Records an alarm of a door's sensor at a time (the door's history keeps it); the door by its own number. */
	public void alarm(long number, Calendar when, String sensor) {
		for (ArrayList<Device> list : devices.values()) {
			for (Device device : list) {
				if (device.record.macAddress != number) continue;
				Event alarm = new Event(19, sensor); // 發生警報, the sensor as its "by"
				alarm.time.setTimeInMillis(when.getTimeInMillis());
				synchronized (device) {
					device.events.add(alarm);
				}
			}
		}
	}

	/** Records power a device (by its own number) used in one hour (month 1-12), as its meter would. */
	public void addUse(long number, int year, int month, int day, int hour, float kwh) {
		for (ArrayList<Device> list : devices.values()) {
			for (Device device : list) {
				if (device.record.macAddress != number) continue;
				synchronized (device) {
					long key = ((year * 100L + month) * 100 + day) * 100 + hour;
					Float before = device.used.get(key);
					device.used.put(key, (before == null ? 0 : before) + kwh);
				}
			}
		}
	}

	/**
	 * The table's figures for the period it asks: flagF 3 a day (code/flagA/flagB) by hour, 2 a
	 * month by day, 1 a year by month; each as whole kWh (offset) and parts (size) in the unit
	 * the plug's screen reads: hundredths for a v2 plug, thousandths for an older one.
	 */
	private static void meter(Device device, NetMessage.ChannelTable table) {
		int count = table.flagF == 3 ? 24 : table.flagF == 2 ? YearMonth.of(table.code, table.flagA).lengthOfMonth() : 12;
		for (int i = 0; i < count; i++) {
			float sum = 0;
			for (Map.Entry<Long, Float> entry : device.used.entrySet()) {
				long key = entry.getKey();
				long year = key / 1000000, month = key / 10000 % 100, day = key / 100 % 100, hour = key % 100;
				if (year != table.code) continue;
				if (table.flagF == 1 ? month == i + 1
						: month == table.flagA && (table.flagF == 2 ? day == i + 1 : day == table.flagB && hour == i))
					sum += entry.getValue();
			}
			int unit = NetMessage.hasTag(device.record.payload, "30") ? 100 : 1000, parts = Math.round(sum * unit);
			table.slots[i].offset = (short) (parts / unit);
			table.slots[i].size = (short) (parts % unit);
		}
		table.flagG = (byte) count;
	}

	private static byte[] status(int command, Device device) {
		if (device.record.channelConfig != null) return Intercom.guardStatus(command, device);
		if (device.record.deviceTypeCode == 24 || device.record.deviceTypeCode == 25) return Intercom.jupadStatus(command, device);
		if (device.record.deviceTypeCode >= 101 && device.record.deviceTypeCode <= 103) return Intercom.sensorStatus(command, device);
		NetMessage.ComplexBlock links = device.kept.get(0xb3) instanceof NetMessage.ComplexBlock ? (NetMessage.ComplexBlock) device.kept.get(0xb3) : null;
		if (links != null) synchronized (device) { // a door's status also reports its sensor links
			NetMessage.FullRecord2 door = (NetMessage.FullRecord2) device.settings;
			door.shortS = links.slotsA[0].count;
			door.boolB = links.slotsA[1].kind;
			door.shortU = links.slotsA[1].count;
			door.shortUQ = links.blocksA[1].code;
			door.boolC = links.slotsA[2].kind;
			door.shortS2 = links.slotsA[2].count;
		}
		return reply(command, device, device.settings != null ? device.settings : device.status);
	}

	private static byte[] reply(int command, Device device, NetMessage.Part body) {
		NetMessage reply = new NetMessage();
		reply.flags2 = (byte) command;
		synchronized (device) {
			reply.buffer = Arrays.copyOf(body.toBytes(), reply.buffer.length);
		}
		return reply.toBytes();
	}

	/**
	 * Phone sign-in: 89 phone -> 90 (not registered), 91 -> 92 (SMS sent; the code is printed),
	 * 1 login -> 2, 3 code -> 4 (minor 1 when the code matches).
	 */
	private void signIn(InputStream in, OutputStream out) throws IOException {
		byte[] frame = new byte[262];
		while (true) {
			int read = 0;
			while (read < frame.length) {
				int n = in.read(frame, read, frame.length - read);
				if (n < 0) return;
				read += n;
			}
			NetMessage request = new NetMessage(frame);
			if (request.flags != 4) continue;
			NetMessage.TimedRecord record = new NetMessage.TimedRecord();
			record.fromBytes(request.buffer);
			String phone = new String(record.data).trim();
			NetMessage.LargeRecord result = new NetMessage.LargeRecord();
			int command;
			if (request.flags2 == 89) {
				command = 90; //未注册过
			} else if (request.flags2 == 91) {
				command = 92;
				int code = 1000 + new Random().nextInt(9000);
				synchronized (smsCodes) {
					smsCodes.put(phone, code);
				}
				System.out.println("SMS to " + phone + ": " + code);
			} else if (request.flags2 == 1) {
				command = 2;
			} else if (request.flags2 == 3) {
				NetMessage.NumericRecord answer = new NetMessage.NumericRecord();
				answer.fromBytes(request.buffer);
				Integer code;
				synchronized (smsCodes) {
					code = smsCodes.get(phone);
				}
				command = 4;
				if (code != null && code == answer.flag) result.minor = 1;
			} else {
				continue;
			}
			NetMessage reply = new NetMessage();
			reply.flags = 4;
			reply.flags2 = (byte) command;
			reply.buffer = Arrays.copyOf(result.toBytes(), reply.buffer.length);
			out.write(reply.toBytes());
			out.flush();
		}
	}

	private final DoorParts doorParts = new DoorParts();

	/**
	 * The shutter door's own records: its relay schedules (0xc2 read, 0xc4 set, per relay), its
	 * notify schedules (0xd8 read, 0xda set), each kept as the app last sent them; a 433 door's
	 * armed sensors (flags 3: 0x4b set, 0x4d read, first page of 20). Its history is the device's
	 * events (commands in command(), alarms by alarm()), read by 0xb6 as the motor's.
	 */
	static class DoorParts {
		private final HashMap<String, NetMessage.Part> kept = new HashMap<String, NetMessage.Part>();

		void answer(ArrayList<Device> list, NetMessage request, ArrayList<byte[]> replies) {
			NetMessage.Header cursor = new NetMessage.Header();
			cursor.fromBytes(request.buffer);
			Device device = find(list, cursor);
			if (device == null || !device.kept.containsKey(0xb3)) return;
			long id = cursor.timestamp;
			synchronized (kept) {
				if (request.flags2 == (byte) 0xc2 || request.flags2 == (byte) 0xd8) { //排程查询: the door counts its relays from 1 here
					NetMessage.Item ask = new NetMessage.Item();
					ask.fromBytes(request.buffer);
					boolean notify = request.flags2 == (byte) 0xd8;
					int relay = notify ? 0 : ask.count - 1;
					NetMessage.Part page = kept.get(id + (notify ? "n" : "s" + relay));
					if (notify) {
						NetMessage.ListPacket reply = page != null ? (NetMessage.ListPacket) page : new NetMessage.ListPacket();
						reply.header.fromBytes(cursor.toBytes());
						reply.stamp = ask.serial;
						replies.add(reply(0xd9, device, reply));
					} else {
						NetMessage.Roster reply = page != null ? (NetMessage.Roster) page : new NetMessage.Roster();
						reply.header.fromBytes(cursor.toBytes());
						reply.stamp = ask.serial;
						reply.major = (byte) relay;
						replies.add(reply(0xc3, device, reply));
					}
				} else if (request.flags == 3 && (request.flags2 == 0x4b || request.flags2 == 0x4d)) { //433门的布防感测器: set in pages of 20, read
					NetMessage.MatrixBlock page = new NetMessage.MatrixBlock();
					page.fromBytes(request.buffer);
					if (request.flags2 == 0x4b) {
						if (page.minor == 0) kept.remove(id + "g1");
						kept.put(id + "g" + page.minor, page);
					}
					NetMessage reply = new NetMessage();
					reply.flags = 3;
					reply.flags2 = (byte) (request.flags2 + 1);
					NetMessage.Part body = request.flags2 == 0x4b ? cursor : kept.containsKey(id + "g0") ? kept.get(id + "g0") : page;
					reply.buffer = Arrays.copyOf(body.toBytes(), reply.buffer.length);
					replies.add(reply.toBytes());
				} else if (request.flags2 == (byte) 0xc4 || request.flags2 == (byte) 0xda) { //排程设定: a page of five, then a closing one
					boolean notify = request.flags2 == (byte) 0xda;
					NetMessage.Part page = notify ? new NetMessage.ListPacket() : new NetMessage.Roster();
					page.fromBytes(request.buffer);
					int count = notify ? ((NetMessage.ListPacket) page).level : ((NetMessage.Roster) page).minor;
					if (count > 0) kept.put(id + (notify ? "n" : "s" + ((NetMessage.Roster) page).major), page);
					NetMessage.LargeRecord ack = new NetMessage.LargeRecord();
					ack.id = id;
					ack.minor = 1;
					replies.add(reply(notify ? 0xdb : 0xc5, device, ack));
				}
			}
		}
	}

	/**
	 * The box's ONVIF camera is set up (enabled, as its first view leaves it), so the box's camera
	 * screens list it; box 1002's door has it linked (as the camera screen links it: hairIndex 1,
	 * stampTime the camera's number).
	 */
	void linkCamera(ArrayList<Device> box) {
		Device door = null, camera = null;
		for (Device device : box) {
			if (device.record.deviceTypeCode == 302) door = device;
			if (device.record.deviceTypeCode == 19) camera = device;
		}
		camera.record.cameraInfo.enabled = true;
		if (door == null) return;
		NetMessage.FullRecord2 settings = (NetMessage.FullRecord2) door.settings;
		settings.hairIndex = 1;
		settings.stampTime = camera.record.macAddress;
		door.follow();
	}

	/** Box 1005's repeater links its door box (318): the first of the eight boxes its record names, as the add-repeater screen reads them. */
	void linkRepeater(ArrayList<Device> box) {
		for (Device device : box) {
			if (device.record.deviceTypeCode != 315) continue;
			for (int i = 0; i < device.record.itemList.routingHeaders.length; i++) device.record.itemList.routingHeaders[i] = new NetMessage.SessionHeader();
			for (Device door : box) {
				if (door.record.deviceTypeCode != 318) continue;
				device.record.itemList.routingHeaders[0].sessionId = door.record.sequence;
				device.record.itemList.routingHeaders[0].timestamp = door.record.macAddress;
				device.record.itemList.routingHeaders[0].flags = door.record.kind;
			}
		}
	}

	/**
	 * Box 1002's 433 door (337) has a wireless window contact and hall PIR; the screens and IoT
	 * programs know an accessory by its id, also those of the RS+WA door box (318) and the WA box (310).
	 */
	void fitAccessories(ArrayList<Device> box) {
		for (Device device : box) {
			if (device.record.deviceTypeCode == 337) {
				device.record.doorInfo.accessories[0] = device.sensor(3, "Window", "C1:00:00:01");
				device.record.doorInfo.accessories[1] = device.sensor(4, "Hall PIR", "C1:00:00:02");
			}
			NetMessage.AccessoryInfo[] sensors = device.record.deviceTypeCode == 337 ? device.record.doorInfo.accessories
					: device.record.deviceTypeCode == 318 ? device.record.alarmInfo.accessories
					: device.record.deviceTypeCode == 310 ? device.record.wirelessBoxInfo.accessories : new NetMessage.AccessoryInfo[0];
			for (int i = 0; i < sensors.length; i++) {
				if (sensors[i] == null) continue;
				sensors[i].id = Arrays.copyOf((device.record.macAddress + "S" + i).getBytes(), 32);
				sensors[i].code = Arrays.copyOf(sensors[i].name, 11);
			}
			for (int i = 0; device.record.deviceTypeCode == 318 && i < device.record.alarmInfo.addCams.length; i++) {
				NetMessage.AddCamAccount relay = device.record.alarmInfo.addCams[i];
				if (relay != null && relay.kind != 2) relay.id = Arrays.copyOf((device.record.macAddress + "R" + i).getBytes(), 32);
			}
		}
	}

	/** Something a device did, as its history lists it: when, the event's code there, and by whom (a phone). */
	static class Event {
		final Calendar time = Calendar.getInstance();
		final int code;
		final String by;

		Event(int code, String by) {
			this.code = code;
			this.by = by;
		}
	}

	/** The locks' IDs: by lock number, then "type/index" (cards 1, fingerprints 2, codes 3-8). */
	private final HashMap<Long, TreeMap<String, NetMessage.IdInfo>> lockIds = new HashMap<Long, TreeMap<String, NetMessage.IdInfo>>();
	/** The locks' reminders (door 95/97, lock 101/103) by "number/code". */
	private final HashMap<String, NetMessage.ReminderSchedule> reminders = new HashMap<String, NetMessage.ReminderSchedule>();

	static void addEvent(Device device, int code, String by) {
		synchronized (device) {
			device.events.add(new Event(code, by));
		}
	}

	private static boolean isLock(Device device) {
		return device.settings instanceof NetMessage.DeviceReport;
	}

	private static Device find(ArrayList<Device> list, NetMessage.Header header) {
		for (Device device : list) {
			if (device.is(header)) return device;
		}
		return null;
	}

	private static byte[] frame(int flags, int command, NetMessage.Part body) {
		NetMessage reply = new NetMessage();
		reply.flags = (byte) flags;
		reply.flags2 = (byte) command;
		reply.buffer = Arrays.copyOf(body.toBytes(), reply.buffer.length);
		return reply.toBytes();
	}

	/**
	 * A lock's and a motor's requests: the history (0xb6 -> 0xb7); the lock's IDs (0x4f -> 'P' lists, 0x51 -> 0x52
	 * and for a code 0x57, 0x55 deletes) and reminders (95/101 -> 96/102, 97/103 -> 98/104).
	 * False when the request is none of these or names another device, which answer() then serves.
	 */
	boolean lockMotor(NetMessage request, ArrayList<Device> list, ArrayList<byte[]> replies) {
		int code = request.flags2 & 0xff;
		if (code == 0xb6) {
			NetMessage.StatusBlock2 query = new NetMessage.StatusBlock2();
			query.fromBytes(request.buffer);
			Device device = find(list, query.header);
			if (device == null || !isLock(device) && device.record.deviceTypeCode != 316 && device.record.deviceTypeCode != 318 && !device.kept.containsKey(0xb3)
					&& !(device.settings instanceof NetMessage.StatusPacket || device.settings instanceof NetMessage.FullStatus)) return false; // other devices' histories
			Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
			from.set(query.code, query.level - 1, query.mode, 0, 0, 0); // the asked days, whole
			from.set(Calendar.MILLISECOND, 0);
			to.set(query.count, query.typeA - 1, query.typeB, 23, 59, 59);
			to.set(Calendar.MILLISECOND, 999);
			ArrayList<Event> found = new ArrayList<Event>();
			synchronized (device) {
				for (Event event : device.events) {
					if (!event.time.before(from) && !event.time.after(to)) found.add(event);
				}
			}
			history(device, query.timestamp, found, replies);
		} else if (code == 0x4f || code == 0x55) {
			NetMessage.IdRequest ask = new NetMessage.IdRequest();
			ask.fromBytes(request.buffer);
			Device device = find(list, ask.deviceId);
			if (device == null || !isLock(device)) return false;
			synchronized (lockIds) {
				TreeMap<String, NetMessage.IdInfo> ids = lockIds.get(device.record.macAddress);
				if (code == 0x55) {
					if (ids != null && ids.remove(ask.info.node + "/" + ask.info.index) != null)
						addEvent(device, ask.info.node == 1 ? 0x2e : ask.info.node == 2 ? 0x30 : 0x32, new String(ask.account).trim());
					return true;
				}
				NetMessage.IdList page = new NetMessage.IdList();
				if (ids != null) {
					for (NetMessage.IdInfo id : ids.values()) {
						if (id.node != ask.info.node) continue;
						page.entries[page.count++] = id;
						if (page.count == 2) { // two entries fill a frame
							replies.add(frame(4, 'P', page));
							page = new NetMessage.IdList();
						}
					}
				}
				if (page.count > 0) replies.add(frame(4, 'P', page));
				replies.add(frame(4, 'P', new NetMessage.IdList()));
			}
		} else if (code == 0x51) {
			NetMessage.Request change = new NetMessage.Request();
			change.fromBytes(request.buffer);
			Device device = find(list, change.payload);
			if (device == null || !isLock(device)) return false;
			NetMessage.Reply result = new NetMessage.Reply();
			result.payload = change.payload;
			String password = new String(change.block.password).trim();
			synchronized (lockIds) {
				TreeMap<String, NetMessage.IdInfo> ids = lockIds.get(device.record.macAddress);
				if (ids == null) lockIds.put(device.record.macAddress, ids = new TreeMap<String, NetMessage.IdInfo>());
				String key = change.block.node + "/" + change.block.index;
				for (Map.Entry<String, NetMessage.IdInfo> id : ids.entrySet()) {
					if (!password.isEmpty() && !id.getKey().equals(key) && password.equals(new String(id.getValue().password).trim()))
						result.status = 1; // the code another ID has
				}
				if (result.status == 0) {
					ids.put(key, change.block);
					addEvent(device, change.block.node == 1 ? 0x1e : change.block.node == 2 ? 0x20 : 0x22, new String(change.phone).trim());
				}
			}
			replies.add(frame(4, 0x52, change.payload));
			if (!password.isEmpty()) replies.add(frame(4, 0x57, result));
		} else if (code == 95 || code == 97 || code == 101 || code == 103) {
			NetMessage.ReminderSchedule schedule = new NetMessage.ReminderSchedule();
			schedule.fromBytes(request.buffer);
			Device device = find(list, schedule.target);
			if (device == null || !isLock(device)) return false;
			String key = device.record.macAddress + "/" + (code < 100 ? 95 : 101);
			synchronized (reminders) {
				if (code == 97 || code == 103) reminders.put(key, schedule);
				else if (reminders.get(key) != null) schedule = reminders.get(key);
				replies.add(frame(3, code + 1, schedule));
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * A lock's or the motor's command 21 carried out on its record and kept as an event. The lock:
	 * 6 locks (beta 1) or unlocks its bolt (modeB bit 0), 8 locks it out (modeA); the motor: 1 runs
	 * it one way, 2 the other, 4 stops it (unitJ bits 0 and 1), 8 locks its buttons (unitE). False
	 * for other commands.
	 */
	static boolean lockOrMotorCommand(Device device, NetMessage.AddressInfo command) {
		String by = new String(command.host).trim();
		synchronized (device) {
			if (isLock(device)) {
				NetMessage.DeviceReport lock = (NetMessage.DeviceReport) device.settings;
				if (command.address == 6) {
					lock.lockFlags = (byte) (command.beta != 0 ? lock.lockFlags | 1 : lock.lockFlags & ~1);
					addEvent(device, command.beta != 0 ? 0x13 : 0x14, by);
				} else if (command.address == 8) {
					lock.lockFlag = (byte) command.beta;
					addEvent(device, command.beta != 0 ? 0x19 : 0x1a, by);
				} else {
					return false;
				}
			} else if (device.record.deviceTypeCode == 316 && (command.address == 1 || command.address == 2 || command.address == 4)) {
				((NetMessage.ExtendedRecord2) device.settings).unitJ = (byte) (command.address & 3);
				addEvent(device, command.address == 4 ? 3 : command.address, by);
			} else if (device.record.deviceTypeCode == 316 && command.address == 8) {
				((NetMessage.ExtendedRecord2) device.settings).unitE = (byte) command.beta;
				addEvent(device, command.beta != 0 ? 5 : 6, by);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Device command 21 (AddressInfo: address names the action, beta its value), carried out on
	 * the device's kept record. A door (FullRecord2) moves (1 up, 2 down, 4 stop: doorAction 1, 2,
	 * 0; stop held, faceIndex 0x04, as the door screen's latch shows it, and kept as an event),
	 * switches its relays (8, 16: faceIndex bits 0x01, 0x02, beta 1 on) and locks its buttons
	 * (64: headIndex); the one-button roll-up door (313) and gate (348) take 8 as a pulse that moves
	 * them a step (up, stop, down, stop), the gate's stop held on relay 1 (0x01), as its screen
	 * shows it; a doorbell (ExtendedRecord) switches its relay (1: hardcoreFlag); a
	 * lock and the motor as lockOrMotorCommand says; a guard box its relays (the relay's bit).
	 * False for a command the device doesn't carry out.
	 */
	private static boolean command(Device device, NetMessage.AddressInfo command) {
		synchronized (device) {
			if (device.settings instanceof NetMessage.FullRecord2) {
				NetMessage.FullRecord2 door = (NetMessage.FullRecord2) device.settings;
				int address = command.address;
				int hold = device.record.deviceTypeCode == 348 ? 0x01 : 0x04;
				if (address == 8 && (device.record.deviceTypeCode == 313 || hold == 0x01)) address = door.doorAction != 0 ? 4 : lastMove(device) == 1 ? 2 : 1;
				switch (address) {
					case 1: door.doorAction = 1; door.faceIndex &= ~hold; addEvent(device, 1, new String(command.host).trim()); break;
					case 2: door.doorAction = 2; door.faceIndex &= ~hold; addEvent(device, 2, new String(command.host).trim()); break;
					case 4: // in mode 2 without a stop-reset delay, stop holds the door (faceIndex hold) until pressed again
						door.doorAction = 0;
						if (door.levelByte == 2 && door.classByte == 0) door.faceIndex ^= hold;
						addEvent(device, 3, new String(command.host).trim());
						break;
					case 8: door.faceIndex = (byte) (command.beta > 0 ? door.faceIndex | 0x01 : door.faceIndex & ~0x01); break;
					case 16: door.faceIndex = (byte) (command.beta > 0 ? door.faceIndex | 0x02 : door.faceIndex & ~0x02); break;
					case 64: door.headIndex = (byte) command.beta; break;
					default: return false;
				}
			} else if (device.settings instanceof NetMessage.ExtendedRecord && command.address == 1) {
				((NetMessage.ExtendedRecord) device.settings).hardcoreFlag = (byte) command.beta;
			} else if (device.settings instanceof NetMessage.FullStatus) { // an LC box: relay bits 1-16 of gold
				NetMessage.FullStatus box = (NetMessage.FullStatus) device.settings;
				box.gold = (short) (command.beta != 0 ? box.gold | command.address : box.gold & ~command.address);
				addEvent(device, 4 + Integer.numberOfTrailingZeros(command.address) * 2 + (command.beta != 0 ? 0 : 1), text(command.host)); // its history's codes: relay n on 2n+2, off 2n+3
			} else if (device.settings instanceof NetMessage.ItemState && command.address >= 4 && command.address <= 16) {
				((NetMessage.ItemState) device.settings).rgb[Integer.numberOfTrailingZeros(command.address) - 2] = (byte) command.beta; // an SBLD box: relays 3-5 modes
			} else if (isLock(device) || device.record.deviceTypeCode == 316) {
				return lockOrMotorCommand(device, command);
			} else if (device.record.channelConfig != null) { // a guard box: address is the relay's bit
				byte relays = device.record.channelConfig.relayOnBits;
				device.record.channelConfig.relayOnBits = (byte) (command.beta > 0 ? relays | command.address : relays & ~command.address);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * The 318 door box's own controls (AuthPacket kind 2), by name: "4" up, "5" down, "3" stop (1),
	 * lock (2) or unlock (3), where its screen reads the lock (doorInfo.headIndex); "1" and "2"
	 * its switches (1 on, 0 off: the channel's activeFlag, as its screen reads it). The moves are
	 * kept as events (its history). The switched channel is returned (null for the others).
	 */
	static NetMessage.AddCamAccount boxControl(Device device, String name, int value, String by) {
		NetMessage.AddCamAccount switched = null;
		if (name.equals("4")) addEvent(device, 1, by);
		else if (name.equals("5")) addEvent(device, 2, by);
		else if (name.equals("3") && value == 1) addEvent(device, 3, by);
		else if (name.equals("3")) device.record.doorInfo.headIndex = (byte) (value == 2 ? 1 : 0);
		for (NetMessage.AddCamAccount channel : device.record.alarmInfo.addCams) {
			if (channel != null && channel.kind == 2 && text(channel.channelKey).equals(name)) (switched = channel).activeFlag = (byte) value;
		}
		return switched;
	}

	/** The way the door last moved (1 up, 2 down), 0 if never. */
	static int lastMove(Device device) {
		for (int i = device.events.size() - 1; i >= 0; i--) {
			if (device.events.get(i).code == 1 || device.events.get(i).code == 2) return device.events.get(i).code;
		}
		return 0;
	}

	/** The status record a box reports, with its header, name and version: LC box FullStatus, WA box StatusPacket, SBLD box ItemState, 318 door box FullRecord. */
	static NetMessage.Part boxRecord(DeviceRecord record, NetMessage.Header header) {
		byte[] name = Arrays.copyOf(record.name.getBytes(), 32);
		if (record.alarmInfo != null) {
			NetMessage.FullRecord box = new NetMessage.FullRecord();
			box.header.fromBytes(header.toBytes());
			box.name = name;
			box.payload = record.payload.clone();
			return box;
		}
		if (record.calibration != null) {
			NetMessage.FullStatus box = new NetMessage.FullStatus();
			box.preamble.fromBytes(header.toBytes());
			box.name = name;
			box.payload = record.payload.clone();
			return box;
		}
		if (record.wirelessBoxInfo != null) {
			NetMessage.StatusPacket box = new NetMessage.StatusPacket();
			box.header.fromBytes(header.toBytes());
			box.name = name;
			box.payload = record.payload.clone();
			return box;
		}
		NetMessage.ItemState box = new NetMessage.ItemState();
		box.header.fromBytes(header.toBytes());
		box.name = name;
		box.payload = record.payload.clone();
		return box;
	}

	/** The WA, LC and SBLD boxes' schedules as the app last sent them, by "number/code/key". */
	private final HashMap<String, NetMessage.Part> schedules = new HashMap<String, NetMessage.Part>();

	/** Accessories waiting to pair near the WA box: type, id (account), code. */
	static final String[][] NEARBY = {{"3", "00000ABCDE", "1A2B3C"}, {"3", "00000FGHIJ", "4D5E6F"}};

	static String text(byte[] bytes) {
		int length = 0;
		while (length < bytes.length && bytes[length] != 0) length++;
		return new String(bytes, 0, length);
	}

	/**
	 * The WA, LC and SBLD boxes' own requests (each body starts with the box's header). WA box
	 * (flags 3): 7 state -> its status (28); 17 arms/disarms (type 10: value's low nibble arms
	 * zones that have a sensor, high nibble disarms) or switches a relay, -> a result (1) per zone
	 * and its status (66); accessories: 19 search -> 20 (those of NEARBY), 11 add -> 12, 9 set -> 10,
	 * 21 delete -> 22; arm schedules 83 -> 84, 81 -> 82; no-arm notices 0x3b -> 0x3c, 0x3d -> 0x3e.
	 * The 433 door searches, adds and deletes its accessories as the WA box does (its delete names
	 * one by id and key, answered with them). LC and SBLD box: weekly schedules per relay 0xc4 ->
	 * 0xc5, 0xc2 -> 0xc3 pages. What they do is kept as events for the history (lockMotor's 0xb6).
	 * False for other requests.
	 */
	private boolean securityBox(NetMessage request, ArrayList<Device> list, ArrayList<byte[]> replies) {
		NetMessage.Header header = new NetMessage.Header();
		header.fromBytes(request.buffer);
		Device device = find(list, header);
		int code = request.flags2 & 0xff;
		boolean door = device != null && device.record.deviceTypeCode == 337 && request.flags == 3 && (code == 19 || code == 11 || code == 21); // the 433 door's accessories
		if (device == null || !door && device.record.calibration == null && device.record.wirelessBoxInfo == null && device.record.blindInfo == null) return false;
		String key = device.record.macAddress + "/" + code + "/";
		synchronized (device) {
			if (request.flags == 3 && code == 7) {
				replies.add(status(28, device));
			} else if (request.flags == 3 && code == 17 && device.settings instanceof NetMessage.StatusPacket) {
				NetMessage.ControlPacket control = new NetMessage.ControlPacket();
				control.fromBytes(request.buffer);
				NetMessage.StatusPacket box = (NetMessage.StatusPacket) device.settings;
				if (control.type == 10) {
					for (int zone = 0; zone < 4; zone++) {
						NetMessage.ReplyMessage result = new NetMessage.ReplyMessage();
						result.header = header;
						result.result = 1;
						if ((control.value & (0x10 << zone)) != 0) {
							box.tagF &= ~(1 << zone);
							result.mode = (byte) (0x41 + zone); // 區域n撤防
						} else if ((control.value & (1 << zone)) != 0) {
							boolean sensor = false;
							for (NetMessage.AccessoryInfo item : device.record.wirelessBoxInfo.accessories) {
								if (item != null && (item.zones & (1 << zone)) != 0) sensor = true;
							}
							result.mode = (byte) new int[]{0x20, 0x30, 0x80, 0x90}[zone]; // 設定區域n佈防
							if (sensor) box.tagF |= 1 << zone;
							else result.result = 2; // no sensor in the zone
						} else {
							continue;
						}
						if (result.result == 1) addEvent(device, result.mode & 0xff, text(control.token));
						replies.add(frame(3, 1, result));
					}
				} else {
					for (NetMessage.AddCamAccount relay : device.record.wirelessBoxInfo.camAccounts) {
						if (relay == null || !text(relay.accountBytes).equals(text(control.address))) continue;
						relay.state = (byte) control.value;
						addEvent(device, control.value != 0 ? 0x06 : 0x07, text(control.token)); // 開關被打開/關閉
					}
				}
				device.follow();
				replies.add(status(66, device));
			} else if (request.flags == 3 && code == 19) { // search: the accessories of this type waiting to pair nearby
				NetMessage.StatusRecord2 ask = new NetMessage.StatusRecord2();
				ask.fromBytes(request.buffer);
				NetMessage.MatrixPairRecord found = new NetMessage.MatrixPairRecord();
				found.tail = ask.kindB;
				for (String[] nearby : NEARBY) {
					if (Integer.parseInt(nearby[0]) != ask.kindA || found.kind == 4) continue;
					found.gridA[found.kind] = Arrays.copyOf(nearby[1].getBytes(), 32);
					found.gridB[found.kind++] = Arrays.copyOf(nearby[2].getBytes(), 32);
				}
				replies.add(frame(3, 20, found));
			} else if (request.flags == 3 && (code == 9 || code == 11)) { // an accessory set (9) or added (11), known by its id
				NetMessage.AccessoryInfo sensor = new NetMessage.AccessoryInfo();
				sensor.fromBytes(request.buffer);
				NetMessage.AddCamAccount relay = new NetMessage.AddCamAccount();
				relay.fromBytes(request.buffer);
				NetMessage.AccessoryInfo[] sensors = door ? device.record.doorInfo.accessories : device.record.wirelessBoxInfo.accessories;
				NetMessage.AddCamAccount[] relays = door ? device.record.doorInfo.camAccounts : device.record.wirelessBoxInfo.camAccounts;
				int at = -1;
				for (int i = 0; i < relays.length && code == 9; i++) {
					if (relays[i] != null && text(relays[i].accountBytes).equals(text(relay.accountBytes))) at = i;
				}
				if (at >= 0) {
					relays[at] = relay;
				} else {
					for (int i = 0; i < sensors.length; i++) {
						if (at < 0 && (code == 11 ? sensors[i] == null : sensors[i] != null && text(sensors[i].accountBytes).equals(text(sensor.accountBytes)))) at = i;
					}
					if (at >= 0) sensors[at] = sensor;
					if (at >= 0) sensor.id = Arrays.copyOf((device.record.macAddress + "S" + at).getBytes(), 32); // the screens and IoT programs know accessories by id (fitAccessories)
				}
				if (code == 11) addEvent(device, 0x0b, ""); // 新增配件
				replies.add(frame(3, code + 1, header));
			} else if (door && code == 21) {
				NetMessage.ShortRecord3 removal = new NetMessage.ShortRecord3();
				removal.fromBytes(request.buffer);
				NetMessage.AccessoryInfo[] sensors = device.record.doorInfo.accessories;
				NetMessage.AddCamAccount[] relays = device.record.doorInfo.camAccounts;
				for (int i = 0; i < sensors.length; i++) {
					if (sensors[i] != null && text(sensors[i].id).equals(text(removal.partA))) sensors[i] = null;
				}
				for (int i = 0; i < relays.length; i++) {
					if (relays[i] != null && text(relays[i].id).equals(text(removal.partA))) relays[i] = null;
				}
				NetMessage.LargeRecord result = new NetMessage.LargeRecord();
				removal.writeTo(result.payload, 0);
				result.minor = 1;
				replies.add(frame(3, 22, result));
			} else if (request.flags == 3 && code == 21) { // an accessory deleted, known by its id
				NetMessage.RemovePacket removal = new NetMessage.RemovePacket();
				removal.fromBytes(request.buffer);
				NetMessage.AccessoryInfo[] sensors = device.record.wirelessBoxInfo.accessories;
				for (int i = 0; i < sensors.length; i++) {
					if (sensors[i] != null && text(sensors[i].accountBytes).equals(text(removal.address))) sensors[i] = null;
				}
				NetMessage.ResultPacket result = new NetMessage.ResultPacket();
				result.header = header;
				removal.writeTo(result.payload, 0);
				result.result = 1;
				addEvent(device, 0x0c, ""); // 刪除配件
				replies.add(frame(3, 22, result));
			} else if (request.flags == 3 && (code == 83 || code == 0x3b)) {
				NetMessage.Part page = code == 83 ? new NetMessage.MultiFieldRecord() : new NetMessage.ChainRecord();
				page.fromBytes(request.buffer);
				if (request.buffer[19] != 0) schedules.put(key + (code == 83 ? request.buffer[20] : 0), page); // count 0 ends the pages
				replies.add(frame(3, code + 1, header));
			} else if (request.flags == 3 && (code == 81 || code == 0x3d)) {
				NetMessage.Part page = schedules.get(device.record.macAddress + "/" + (code == 81 ? "83/" + request.buffer[19] : "59/0"));
				if (page == null) {
					NetMessage.MultiFieldRecord none = new NetMessage.MultiFieldRecord();
					none.header = header;
					none.schType = request.buffer[19];
					page = none;
				}
				replies.add(frame(3, code + 1, page));
			} else if (request.flags == 0 && code == 0xc4) {
				NetMessage.Roster page = new NetMessage.Roster();
				page.fromBytes(request.buffer);
				if (page.minor > 0) schedules.put(key + page.major + "/" + page.slots[0].index / 5, page);
				NetMessage.LargeRecord ack = new NetMessage.LargeRecord();
				ack.minor = 1;
				replies.add(frame(0, 0xc5, ack));
			} else if (request.flags == 0 && code == 0xc2) {
				NetMessage.Item ask = new NetMessage.Item();
				ask.fromBytes(request.buffer);
				for (int at = 0; at < 10; at++) { // relay n asks count n + 1; count 0 asks every relay
					NetMessage.Roster page = (NetMessage.Roster) schedules.get(device.record.macAddress + "/196/" + (at / 2) + "/" + at % 2);
					if (page == null || ask.count != 0 && ask.count != at / 2 + 1) continue;
					page.stamp = ask.serial;
					replies.add(frame(0, 0xc3, page));
				}
				NetMessage.Roster end = new NetMessage.Roster();
				end.header = header;
				end.stamp = ask.serial;
				end.major = (byte) (ask.count - 1);
				replies.add(frame(0, 0xc3, end));
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * IoT programs: 0xCE saves a program (a v1 DataPacket, subtype 0xFA, deleted with flags 0; a
	 * v2 ProgramPacket, deleted with versionMinor 0) and is answered 0xCF; 0xD0 reads them, each
	 * answered 0xD1: v1 all of the box's, with the asker's counter, v2 those of the device named.
	 */
	private void program(long box, NetMessage request, ArrayList<byte[]> replies) {
		boolean v1 = request.subtype == (byte) 0xfa;
		NetMessage.DataPacket one = new NetMessage.DataPacket();
		NetMessage.ProgramPacket two = new NetMessage.ProgramPacket();
		NetMessage.Header device = new NetMessage.Header();
		if (v1) one.fromBytes(request.buffer);
		else if (request.flags2 == (byte) 0xce) two.fromBytes(request.buffer);
		else device.fromBytes(request.buffer);
		synchronized (programs) {
			LinkedHashMap<String, NetMessage.Part> kept = programs.get(box);
			if (kept == null) programs.put(box, kept = new LinkedHashMap<String, NetMessage.Part>());
			if (request.flags2 == (byte) 0xce) {
				NetMessage.Header owner = v1 ? one.detailA.node : two.tail;
				String key = (v1 ? "1/" : "2/") + owner.sessionId + "/" + owner.timestamp + "/" + (v1 ? one.kind : two.versionMajor);
				if (v1 ? one.flags != 0 : two.versionMinor != 0) kept.put(key, v1 ? one : two);
				else kept.remove(key);
				NetMessage ack = new NetMessage();
				ack.flags2 = (byte) 0xcf;
				ack.buffer = request.buffer;
				replies.add(ack.toBytes());
				return;
			}
			for (NetMessage.Part part : kept.values()) {
				NetMessage reply = new NetMessage();
				reply.flags2 = (byte) 0xd1;
				if (v1 && part instanceof NetMessage.DataPacket) {
					NetMessage.DataPacket copy = new NetMessage.DataPacket();
					copy.fromBytes(part.toBytes());
					copy.counter = one.counter;
					reply.buffer = copy.toBytes();
				} else if (!v1 && part instanceof NetMessage.ProgramPacket && ((NetMessage.ProgramPacket) part).tail.sessionId == device.sessionId
						&& ((NetMessage.ProgramPacket) part).tail.timestamp == device.timestamp) {
					reply.buffer = part.toBytes();
				} else {
					continue;
				}
				replies.add(reply.toBytes());
			}
		}
	}

	/** The events found as the device's history screen reads them, a few to a frame, then an empty frame. */
	private static void history(Device device, long asker, ArrayList<Event> found, ArrayList<byte[]> replies) {
		if (device.settings instanceof NetMessage.StatusPacket || device.settings instanceof NetMessage.FullStatus) {
			for (Event event : found) { // one entry fills a frame: the WA box's screen reads the phone, the LC box's the device
				NetMessage.ItemListRecord page = new NetMessage.ItemListRecord();
				page.stamp = asker;
				page.code = page.sub_code = 1;
				page.items[0].dateTime.setFromCalendar(event.time);
				page.items[0].action = (byte) event.code;
				page.items[0].phone = Arrays.copyOf(event.by.getBytes(), 20);
				page.items[0].deviceBytes = Arrays.copyOf(device.record.name.getBytes(), 32);
				replies.add(frame(0, 0xb7, page));
			}
			NetMessage.ItemListRecord end = new NetMessage.ItemListRecord();
			end.stamp = asker;
			replies.add(frame(0, 0xb7, end));
		} else if (isLock(device)) {
			for (Event event : found) { // one entry fills a frame
				NetMessage.ItemListRecord page = new NetMessage.ItemListRecord();
				page.stamp = asker;
				page.code = 1;
				page.items[0].action = (byte) event.code;
				page.items[0].dateTime.setFromCalendar(event.time);
				page.items[0].userIdBytes = Arrays.copyOf(event.by.getBytes(), 32);
				replies.add(frame(0, 0xb7, page));
			}
			NetMessage.ItemListRecord end = new NetMessage.ItemListRecord();
			end.stamp = asker;
			replies.add(frame(0, 0xb7, end));
		} else { // the motor and the doors
			NetMessage.MultiBlock page = new NetMessage.MultiBlock();
			page.time = asker;
			for (Event event : found) {
				if (page.flag == 3) { // three entries fill a frame
					replies.add(frame(0, 0xb7, page));
					page = new NetMessage.MultiBlock();
					page.time = asker;
				}
				NetMessage.BlockEntry entry = page.blocks[page.flag++];
				entry.type = (byte) event.code;
				entry.nameA = Arrays.copyOf(device.record.name.getBytes(), 24);
				entry.nameB = Arrays.copyOf(event.by.getBytes(), 32);
				entry.year = (short) event.time.get(Calendar.YEAR);
				entry.month = (byte) (event.time.get(Calendar.MONTH) + 1);
				entry.day = (byte) event.time.get(Calendar.DAY_OF_MONTH);
				entry.hour = (byte) event.time.get(Calendar.HOUR_OF_DAY);
				entry.minute = (byte) event.time.get(Calendar.MINUTE);
				entry.second = (byte) event.time.get(Calendar.SECOND);
			}
			if (page.flag > 0) replies.add(frame(0, 0xb7, page));
			NetMessage.MultiBlock end = new NetMessage.MultiBlock();
			end.time = asker;
			replies.add(frame(0, 0xb7, end));
		}
	}

	public static void main(String[] args) throws Exception {
		DeviceStandIn standIn = new DeviceStandIn(args.length > 0 ? args[0] : CSTBNetService.SERVER_ADDRESSES[0]);
		// The plugs' meters (the v2 plug's and the older one's): some use in each hour of the last
		// week, more in the evening.
		LocalDateTime hour = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS);
		for (int i = 0; i < 7 * 24; i++, hour = hour.minusHours(1)) {
			for (long plug : new long[]{100201L, 100304L})
				standIn.addUse(plug, hour.getYear(), hour.getMonthValue(), hour.getDayOfMonth(), hour.getHour(),
						hour.getHour() >= 18 && hour.getHour() < 23 ? 0.35f : 0.05f);
		}
		// The shutter door's sensor raised an alarm yesterday at 12:30:30, which its linked camera
		// recorded (the camera records 12:30 to 12:31:30 each day).
		Calendar alarm = Calendar.getInstance();
		alarm.add(Calendar.DAY_OF_MONTH, -1);
		alarm.set(Calendar.HOUR_OF_DAY, 12);
		alarm.set(Calendar.MINUTE, 30);
		alarm.set(Calendar.SECOND, 30);
		standIn.alarm(100202L, alarm, "Garage door");
		standIn.start();
		System.out.println("device stand-in on " + standIn.host + ": server " + CSTBNetService.SERVER_PORT
				+ ", boxes " + CSTBNetService.BOX_PORT + ", sign-in " + SIGN_IN_PORT);
		Thread.currentThread().join();
	}

	/**
	 * The doorbell's, the guard boxes' and the JuPad's parts. Server: 122 (connect to box) -> 123.
	 * Doorbell: 96 media requests (6 video, 7 video off, 3 listen, 1 talk, 5 sound off) -> 97 with
	 * the kind; its media channels (a 104 naming the device opens each): VIDEO sends 105, then,
	 * after the player's request line, PNG pictures (4-byte length each); SOUND_OUT sends a tone
	 * (8000 Hz stereo 16-bit PCM) while the sound is on; SOUND_IN counts what the phone says while
	 * talking. The doorbell keeps its lock link record (0xb4, a row of KEPT). A guard box's status
	 * is its record as a profile; its sensors report the door open. JuPad: its hello channels answer 105; a
	 * call (flags 2: 1) is accepted (2); a 433 device is registered (15 flag 1) or removed (flag
	 * 2) in the box's list (-> 16), which the box then reports again; one edited (0x1d) keeps its name and link.
	 */
	public class Intercom {
		static final int VIDEO = TUNNEL_PORT, SOUND_OUT = 51499, SOUND_IN = 51498;
		final int[] channels = {VIDEO, SOUND_OUT, SOUND_IN, 52501, 52500};

		/** A doorbell's media session: what it streams, and what the phone said while talking (bytes). */
		public class Media {
			public volatile boolean video, sound, talk;
			public volatile long heard;
		}

		private final HashMap<Long, Media> sessions = new HashMap<Long, Media>();

		Intercom() {
			for (ArrayList<Device> list : devices.values()) {
				for (Device device : list) {
					DeviceRecord record = device.record;
					if (record.deviceTypeCode == 301) { // its address and version
						record.auxiliaryInfo.heroName = record.auxiliaryInfo.guildName = host;
						record.payload = Arrays.copyOf("V2.15".getBytes(), 13);
						((NetMessage.ExtendedRecord) device.settings).heroName = Arrays.copyOf(host.getBytes(), 24);
						((NetMessage.ExtendedRecord) device.settings).guildName = Arrays.copyOf(host.getBytes(), 24);
						((NetMessage.ExtendedRecord) device.settings).payload = record.payload.clone();
						device.keep(0xb3, new NetMessage.ShortRecord2()); // its lock link (0xb4)
					}
					if (record.channelConfig != null) { // the guard box's sensors report: the door is open
						record.channelConfig.modeC = (byte) 0x80;
						record.channelConfig.sensorStateBits = 0x01;
					}
				}
			}
		}

		public Media session(long number) {
			synchronized (sessions) {
				Media media = sessions.get(number);
				if (media == null) sessions.put(number, media = new Media());
				return media;
			}
		}

		Device find(long number) {
			for (ArrayList<Device> list : devices.values()) {
				for (Device device : list) {
					if (device.record.macAddress == number) return device;
				}
			}
			return null;
		}

		/** 96: the doorbell starts or stops a medium and says which (97). */
		byte[] media(Device device, NetMessage request) {
			NetMessage.KeyedBlock ask = new NetMessage.KeyedBlock();
			ask.fromBytes(request.buffer);
			Media media = session(device.record.macAddress);
			boolean talked = media.talk;
			if (ask.kind == 6 || ask.kind == 7) media.video = ask.kind == 6;
			if (ask.kind == 1 || ask.kind == 3 || ask.kind == 5) {
				media.sound = ask.kind != 5;
				media.talk = ask.kind == 1;
			}
			if (talked && !media.talk)
				System.out.println(device.record.name + " heard " + media.heard + " bytes of the phone's talk, its sound " + (media.sound ? "on" : "off"));
			NetMessage.LargeRecord answer = new NetMessage.LargeRecord();
			answer.id = device.record.macAddress;
			answer.minor = 1;
			answer.payload[0] = ask.kind;
			return reply(97, device, answer);
		}

		/** One media channel link: its 104 names the device. */
		void channel(Socket socket) throws IOException {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			byte[] frame = new byte[262];
			in.readFully(frame);
			NetMessage hello = new NetMessage(frame);
			Device device; // through the server: phone id, box, device number; on the LAN: box, device number
			if (hello.subtype == 24) {
				NetMessage.Counters ids = new NetMessage.Counters();
				ids.fromBytes(hello.buffer);
				device = find(ids.third);
			} else {
				NetMessage.LongPairBlock ids = new NetMessage.LongPairBlock();
				ids.fromBytes(hello.buffer);
				device = find(ids.secondId);
			}
			if (hello.flags2 != 104 || device == null) return;
			Media media = session(device.record.macAddress);
			int port = socket.getLocalPort();
			if (port != SOUND_OUT && port != SOUND_IN) {
				NetMessage ack = new NetMessage();
				ack.flags2 = 105;
				out.write(ack.toBytes());
				out.flush();
			}
			if (port == VIDEO) { // the box's tunnel carries the stream
				while (in.read() != '\n') { // the player's request line
				}
				for (int n = 0; ; n++) { // until the player leaves
					byte[] picture = picture(n);
					new DataOutputStream(out).writeInt(picture.length);
					out.write(picture);
					out.flush();
					pause(100);
				}
			} else if (port == SOUND_OUT) {
				byte[] tone = new byte[3200];
				for (int i = 0; i < tone.length / 4; i++) {
					short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
					tone[4 * i] = tone[4 * i + 2] = (byte) v;
					tone[4 * i + 1] = tone[4 * i + 3] = (byte) (v >> 8);
				}
				while (true) {
					if (media.sound && !media.talk) out.write(tone);
					pause(100);
				}
			} else {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) >= 0; ) {
					if (port != SOUND_IN || !media.talk) continue;
					if (media.heard == 0) System.out.println(device.record.name + " hears the phone's talk");
					media.heard += n;
				}
			}
		}

		/** The doorbell camera's picture n: 320x240, a bar moving across. */
		byte[] picture(int n) throws IOException {
			java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = image.createGraphics();
			g.setColor(new java.awt.Color(30, 60, 110));
			g.fillRect(0, 0, 320, 240);
			g.setColor(java.awt.Color.WHITE);
			g.fillRect(n * 8 % 320, 100, 20, 40);
			g.dispose();
			java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(image, "png", png);
			return png.toByteArray();
		}

		void pause(long millis) throws IOException {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}

		/**
		 * A guard box's status: its record as a profile, written as DeviceRecord.storeToPlayerProfile
		 * writes it, with the box's clock from java.time (Android's Time needs natives this JVM lacks).
		 */
		static byte[] guardStatus(int command, Device device) {
			NetMessage.PlayerProfile p = new NetMessage.PlayerProfile();
			LocalDateTime now = LocalDateTime.now();
			synchronized (device) {
				DeviceRecord r = device.record;
				p.header.sessionId = r.sequence;
				p.header.timestamp = r.macAddress;
				p.header.flags = r.kind;
				p.header.port = r.deviceTypeCode;
				p.channel2 = r.channel2;
				p.level = r.level;
				p.channel3 = r.channel3;
				p.group = r.group;
				p.slot = r.slot;
				p.group2 = r.group2;
				p.flagT = r.flagT;
				p.flagU = r.flagU;
				p.flagV2 = r.flagV2;
				p.flagW2 = r.flagW2;
				p.nameBytes = Arrays.copyOf(r.name.getBytes(), 32);
				p.count = (short) r.count;
				p.payload = Arrays.copyOf(r.payload, 13);
				p.year = (short) now.getYear();
				p.month = (byte) now.getMonthValue();
				p.day = (byte) now.getDayOfMonth();
				p.hour = (byte) now.getHour();
				p.minute = (byte) now.getMinute();
				p.second = (byte) now.getSecond();
				p.count2 = r.count2;
				DeviceRecord.ChannelConfig c = r.channelConfig;
				p.flagY = c.sensorStateBits;
				p.flagZ = c.modeB;
				p.tailFlag = c.modeC;
				p.dataLength = c.relayOnBits;
				p.tailByte = c.flagA;
				for (int i = 0; i < 8; i++) p.skillValues[i] = (byte) c.cameraIds[i];
				p.finalByte = c.indexA;
				p.bagBytes = Arrays.copyOf(c.sensor1Name.getBytes(), 32);
				p.equipBytes = Arrays.copyOf(c.sensor2Name.getBytes(), 32);
				p.storageBytes = Arrays.copyOf(c.sensor3Name.getBytes(), 32);
			}
			return reply(command, device, p);
		}

		/**
		 * A JuPad's status, with its name: its record as DeviceRecord.fillPacket(CharacterBrief)
		 * writes it, the clock from java.time.
		 */
		static byte[] jupadStatus(int command, Device device) {
			NetMessage.CharacterBrief p = new NetMessage.CharacterBrief();
			LocalDateTime now = LocalDateTime.now();
			synchronized (device) {
				DeviceRecord r = device.record;
				p.header.sessionId = r.sequence;
				p.header.timestamp = r.macAddress;
				p.header.flags = r.kind;
				p.header.port = r.deviceTypeCode;
				p.channel2 = r.channel2;
				p.level = r.level;
				p.channel3 = r.channel3;
				p.group = r.group;
				p.slot = r.slot;
				p.group2 = r.group2;
				p.flagT = r.flagT;
				p.flagU = r.flagU;
				p.flagV2 = r.flagV2;
				p.flagW2 = r.flagW2;
				p.name = Arrays.copyOf(r.name.getBytes(), 32);
				p.count = (short) r.count;
				p.payload = Arrays.copyOf(r.payload, 13);
				p.year = (short) now.getYear();
				p.month = (byte) now.getMonthValue();
				p.day = (byte) now.getDayOfMonth();
				p.hour = (byte) now.getHour();
				p.minute = (byte) now.getMinute();
				p.second = (byte) now.getSecond();
				if (r.juPadInfo != null) p.tailFlag = r.juPadInfo.kind;
			}
			return reply(command, device, p);
		}

		/**
		 * A 433 device's status (101-103), as the JuPad panel's screen reads it: its record as
		 * DeviceRecord.loadFromDetailedStatus reads it back, the clock from java.time.
		 */
		static byte[] sensorStatus(int command, Device device) {
			NetMessage.DetailedStatus p = new NetMessage.DetailedStatus();
			LocalDateTime now = LocalDateTime.now();
			synchronized (device) {
				DeviceRecord r = device.record;
				r.storeStamp(p.preamble);
				p.nameBytes = Arrays.copyOf(r.name.getBytes(), 32);
				p.idBytes = Arrays.copyOf(r.reserved, 11);
				p.channel2 = r.channel2;
				p.level = r.level;
				p.channel3 = r.channel3;
				p.group = r.group;
				p.slot = r.slot;
				p.group2 = r.group2;
				p.flagT = r.flagT;
				p.flagU = r.flagU;
				p.flagV2 = r.flagV2;
				p.flagW2 = r.flagW2;
				p.count = (byte) r.count;
				p.count2 = (byte) r.count2;
				p.payload = r.payload.clone();
				p.year = (short) now.getYear();
				p.month = (byte) now.getMonthValue();
				p.day = (byte) now.getDayOfMonth();
				p.hour = (byte) now.getHour();
				p.minute = (byte) now.getMinute();
				p.second = (byte) now.getSecond();
				p.levelValue = r.juPadInfo.alarmLevel;
				p.countValue = (byte) r.juPadInfo.idOrPort;
				p.flagValue = r.juPadInfo.ncnoFlag;
				p.flagS = r.juPadInfo.wirelessMode;
			}
			return reply(command, device, p);
		}

		/** A JuPad call (flags 2, 1 or 3 to peek): accepted at once (2 or 4, kind 1, channel). */
		byte[] call(NetMessage request) {
			NetMessage accept = new NetMessage();
			accept.flags = 2;
			accept.flags2 = (byte) (request.flags2 + 1);
			NetMessage.SmallRecord answer = new NetMessage.SmallRecord();
			answer.kind = 1;
			answer.payload = 100;
			accept.buffer = Arrays.copyOf(answer.toBytes(), accept.buffer.length);
			return accept.toBytes();
		}

		/** A 433 device: flag 1 registers one of the type the header names, flag 2 removes it (-> 16). */
		byte[] register(long box, NetMessage request) {
			NetMessage.FlagMessage change = new NetMessage.FlagMessage();
			change.fromBytes(request.buffer);
			NetMessage.Header who = change.wrapper;
			NetMessage.LargeRecord result = new NetMessage.LargeRecord();
			for (SessionData node : boxes) {
				if (node.timestamp != box) continue;
				synchronized (node.lineItems) {
					if (change.flag == 1) {
						byte slot = 2;
						for (DeviceRecord item : node.lineItems) {
							if (item.sequence == who.sessionId && item.macAddress == who.timestamp && item.kind >= slot) slot = (byte) (item.kind + 1);
						}
						DeviceRecord added = new DeviceRecord(who.port);
						added.sequence = who.sessionId;
						added.macAddress = who.timestamp;
						added.kind = slot;
						added.deviceTypeCode = who.port;
						added.name = "433 sensor " + (slot - 1);
						added.juPadInfo.wirelessMode = 1;
						added.juPadInfo.idOrPort = slot; // its 433 ID: the request names only its header
						node.lineItems.add(added);
						result.minor = 1;
					} else if (change.flag == 2) {
						for (DeviceRecord item : node.lineItems) {
							if (item.sequence == who.sessionId && item.macAddress == who.timestamp && item.kind == who.flags && item.deviceTypeCode == who.port) {
								node.lineItems.remove(item);
								result.minor = 1;
								break;
							}
						}
					}
				}
			}
			NetMessage reply = new NetMessage();
			reply.flags = 2;
			reply.flags2 = 16;
			reply.buffer = Arrays.copyOf(result.toBytes(), reply.buffer.length);
			return reply.toBytes();
		}

		/**
		 * A panel's 433 device edited (0x1d, as DeviceRecord.fillPacket(ExtendedInfo) writes it, its
		 * link in depth, price, cost and kind2): kept in the box's list (-> 0x1e).
		 */
		boolean edit(long box, NetMessage request, ArrayList<byte[]> replies) {
			NetMessage.ExtendedInfo change = new NetMessage.ExtendedInfo();
			change.fromBytes(request.buffer);
			NetMessage.Header who = change.header;
			for (SessionData node : boxes) {
				if (node.timestamp != box) continue;
				synchronized (node.lineItems) {
					boolean panel = false;
					for (DeviceRecord item : node.lineItems) panel |= item.deviceTypeCode == 25 && item.sequence == who.sessionId && item.macAddress == who.timestamp;
					for (DeviceRecord item : node.lineItems) {
						if (!panel || item.deviceTypeCode < 101 || item.deviceTypeCode > 103 || item.sequence != who.sessionId || item.macAddress != who.timestamp
								|| item.kind != who.flags || item.deviceTypeCode != who.port) continue;
						item.loadFrom(change);
						item.juPadInfo.alarmLevel = change.depth;
						item.juPadInfo.idOrPort = change.price;
						item.juPadInfo.ncnoFlag = change.cost;
						item.juPadInfo.wirelessMode = change.kind2;
						NetMessage ack = new NetMessage();
						ack.flags2 = 0x1e;
						ack.buffer = Arrays.copyOf(who.toBytes(), ack.buffer.length);
						replies.add(ack.toBytes());
						return true;
					}
				}
			}
			return false;
		}
	}

	/** The box in setup mode, on its own access point ("SK-1090") at the phone's Wi-Fi gateway. */
	static final long SETUP_BOX = 1090L;
	/** The access points the boxes see around them (0x21): name, channel, security. */
	static final Object[][] ACCESS_POINTS = {{"Home-AP", 6, "WPA2PSK/AES"}, {"Office-AP", 11, "WPA2PSK/AES"}};

	private final HashMap<Long, BoxSettings> settings = new HashMap<Long, BoxSettings>();

	private BoxSettings boxSettings(long box) {
		synchronized (settings) {
			BoxSettings kept = settings.get(box);
			if (kept == null) settings.put(box, kept = new BoxSettings(box));
			return kept;
		}
	}

	/**
	 * A box's own settings as the setup chain and the box settings screen last sent them: its
	 * version and work mode (76/110), LAN MAC (-98), kit number (13), network enable (-112/-110),
	 * the PPPOE, Wi-Fi, LAN and own-SSID blocks (19/21), kit setting (23/25), manager phone (9,
	 * moved by 0x1f or by its one-time QR code, 0x5f), the accounts it is shared with and their
	 * rights (5/7/11/13), its repeaters' addresses (0x5d asks, 0x5b sets; each starts with its own
	 * on the box's network); the network information (0xe6) comes from these blocks (on DHCP, the
	 * box's address, gateway, mask and DNS on the network of the address it listens on).
	 * The box in setup mode also has its one device (27/29) and joins the server's boxes when its
	 * setup completes (47).
	 */
	class BoxSettings {
		final long id;
		final NetMessage.VersionRecord version = new NetMessage.VersionRecord();
		final NetMessage.SessionKey mac = new NetMessage.SessionKey();
		final NetMessage.NamedRecord kit = new NetMessage.NamedRecord();
		final NetMessage.ChunkRecord enableNet = new NetMessage.ChunkRecord();
		final HashMap<Integer, byte[]> blocks = new HashMap<Integer, byte[]>();
		String manager = "";
		/** The accounts the box is shared with, and each one's rights by device (header bytes -> right and period). */
		final ArrayList<NetMessage.Slot> shares = new ArrayList<NetMessage.Slot>();
		final HashMap<String, LinkedHashMap<String, NetMessage.CharacterData>> rights = new HashMap<String, LinkedHashMap<String, NetMessage.CharacterData>>();
		/** The network of the address the box listens on ("127.0.0."): on DHCP its gateway and its repeaters are on it. */
		final String net = host.substring(0, host.lastIndexOf('.') + 1);
		/** Its repeaters' network addresses, by device. */
		final HashMap<Long, NetMessage.RepeaterStatus> repeaters = new HashMap<Long, NetMessage.RepeaterStatus>();
		/** The one-time code of the box's transfer QR code ({"Fun":"1","ID1":box,"ID2":code}). */
		long qrCode;
		final SessionData node = new SessionData();
		final Device device;
		volatile boolean inSetup;

		BoxSettings(long id) {
			this.id = id;
			inSetup = id == SETUP_BOX;
			version.type = 3;
			version.label = Arrays.copyOf(("SB" + id + "_V2.1").getBytes(), 32);
			version.minor = 3;
			version.major = (byte) 0xff;
			version.crc = 304;
			mac.count = mac.versionMajor = 1;
			mac.token = Arrays.copyOf(host.getBytes(), 20);
			mac.mac = Arrays.copyOf(new byte[]{0x00, 0x1a, 0x2b, 0x3c, (byte) (id >> 8), (byte) id}, 32);
			enableNet.address.node = id;
			qrCode = id * 7919;
			NetMessage.ApConfig lan = new NetMessage.ApConfig();
			lan.enabled = lan.dhcp = 1;
			NetMessage.RelaySettings ssid = new NetMessage.RelaySettings();
			ssid.channel = 6;
			ssid.ssid = Arrays.copyOf(("SK-" + id).getBytes(), 32);
			ssid.password = Arrays.copyOf("12345678".getBytes(), 26);
			byte[][] bodies = {new NetMessage.StaConfig().toBytes(), new NetMessage.SoftApSettings().toBytes(), lan.toBytes(), ssid.toBytes()};
			int[] kinds = {1, 2, 4, 16};
			for (int i = 0; i < kinds.length; i++) blocks.put(kinds[i], Arrays.copyOf(bodies[i], 252));
			node.timestamp = id;
			node.label = node.token = host;
			node.kind = node.flags = node.level = 1;
			device = inSetup ? new Device(host, id, id * 100 + 1, 304, "") : null;
		}

		/** Answers the request if it is one of the box's own settings. */
		synchronized boolean answer(NetMessage request, ArrayList<byte[]> replies) {
			int code = request.flags2;
			NetMessage reply = new NetMessage();
			reply.flags2 = (byte) (code + 1);
			if (request.flags == 4 && code == 0x1f) { //转移管理者: 由管理者(或还没有管理者时)转给新号码
				NetMessage.ChainMessage change = new NetMessage.ChainMessage();
				change.fromBytes(request.buffer);
				NetMessage.LargeRecord result = new NetMessage.LargeRecord();
				String from = new String(change.first.data).trim(), to = new String(change.second.data).trim();
				if (manager.equals("") || manager.equals(from)) manager = to;
				else result.status = 1;
				reply.flags = 4;
				reply.flags2 = 32;
				reply.buffer = Arrays.copyOf(result.toBytes(), 256);
			} else if (request.flags == 4 && (code == 5 || code == 7 || code == 11 || code == 13)) {
				return share(request, replies);
			} else if (request.flags == 3 && (code == 0x5d || code == 0x5b)) { //中继器的网路位址: 查询(94), 设定(92)
				NetMessage.RepeaterStatus asked = new NetMessage.RepeaterStatus();
				asked.fromBytes(request.buffer);
				NetMessage.RepeaterStatus kept = repeaters.get(asked.deviceId.timestamp);
				if (kept == null) { //它自己的位址: 盒子网段上, 以它在盒子里的编号
					repeaters.put(asked.deviceId.timestamp, kept = new NetMessage.RepeaterStatus());
					kept.deviceId = asked.deviceId;
					kept.address = Arrays.copyOf((net + asked.deviceId.timestamp % 100).getBytes(), 30);
					kept.linkState = 1;
				}
				if (code == 0x5b) kept.address = asked.address.clone();
				reply.flags = 3;
				if (code == 0x5b) {
					replies.add(reply.toBytes());
					reply.flags2 = 94;
				}
				reply.buffer = Arrays.copyOf(kept.toBytes(), 256);
			} else if (request.flags == 4 && code == 0x5f) { //扫盒子的QR码接管: 编号与一次性码相符时, 扫码的号码成为管理者
				NetMessage.TimestampPair scanned = new NetMessage.TimestampPair();
				scanned.fromBytes(request.buffer);
				NetMessage.LargeRecord result = new NetMessage.LargeRecord();
				if (scanned.first != id) result.payload[0] = 2;
				else if (scanned.second != qrCode) result.payload[0] = 1;
				else {
					manager = new String(scanned.header.data).trim();
					qrCode = new Random().nextLong() & Long.MAX_VALUE; //用过即失效, 盒子换新码
				}
				result.minor = result.payload[0];
				reply.flags = 4;
				reply.flags2 = 0x60;
				reply.buffer = Arrays.copyOf(result.toBytes(), 256);
			} else if (request.flags == 4) { //管理者电话
				if (code != 9) return false;
				NetMessage.ExtHeader phone = new NetMessage.ExtHeader();
				phone.fromBytes(request.buffer);
				manager = new String(phone.data).trim();
				reply.flags = 4;
			} else if (code == 76 || code == 110) { //工作模式
				if (code == 110) version.fromBytes(request.buffer);
				reply.buffer = Arrays.copyOf(version.toBytes(), 256);
			} else if (code == -98) { //LAN MAC
				reply.buffer = Arrays.copyOf(mac.toBytes(), 256);
			} else if (code == 13) { //盒号
				for (int i = 0; i < 4; i++) reply.buffer[i] = (byte) (id >> 8 * i);
			} else if (code == 116) { //盒子状态
				NetMessage.LargeRecord state = new NetMessage.LargeRecord();
				state.id = id;
				state.payload[0] = request.buffer[0];
				reply.buffer = Arrays.copyOf(state.toBytes(), 256);
			} else if (code == -112 || code == -110) { //网络启用
				NetMessage.BlobMessage blob = new NetMessage.BlobMessage();
				blob.fromBytes(request.buffer);
				if (code == -110) {
					enableNet.decodeFrom(blob.body, 0);
					return true;
				}
				enableNet.encodeInto(blob.body, 0);
				reply.buffer = Arrays.copyOf(blob.toBytes(), 256);
			} else if (code == 19 && request.subtype == 1 || code == 21 && request.subtype == -4) { //1 PPPOE, 2 Wi-Fi, 4 LAN, 16 自己的SSID
				NetMessage.ByteBlock block = new NetMessage.ByteBlock();
				block.fromBytes(request.buffer);
				if (!blocks.containsKey((int) block.kind)) return false;
				if (code == 21) {
					blocks.put((int) block.kind, block.body.clone());
					NetMessage.BlockReply done = new NetMessage.BlockReply();
					done.ids[0] = block.kind;
					done.result = 1;
					reply.buffer = Arrays.copyOf(done.toBytes(), 256);
				} else {
					block.body = blocks.get((int) block.kind).clone();
					reply.buffer = Arrays.copyOf(block.toBytes(), 256);
				}
			} else if (code == 23 || code == 25) { //套件设定
				if (code == 25) kit.fromBytes(request.buffer);
				reply.buffer = Arrays.copyOf(kit.toBytes(), 256);
			} else if (code == 0x21) { //看得到的热点
				for (Object[] ap : ACCESS_POINTS) {
					NetMessage.TimedRecord2 seen = new NetMessage.TimedRecord2();
					seen.nameBytes = Arrays.copyOf(((String) ap[0]).getBytes(), 32);
					seen.major = (byte) (int) (Integer) ap[1];
					seen.minor = 2;
					seen.extra = Arrays.copyOf(((String) ap[2]).getBytes(), 26);
					NetMessage one = new NetMessage();
					one.flags2 = 34;
					one.buffer = Arrays.copyOf(seen.toBytes(), 256);
					replies.add(one.toBytes());
				}
				return true;
			} else if (device != null && (code == 0x1b || code == 29)) { //设定模式盒子的设备
				synchronized (device) {
					if (code == 29) {
						NetMessage.ExtendedStatus named = new NetMessage.ExtendedStatus();
						named.fromBytes(request.buffer);
						named.header = device.status.header;
						device.status.fromBytes(named.toBytes());
						device.record.name = new String(named.name).trim();
					}
				}
				if (code == 0x1b) {
					replies.add(status(0x1c, device));
					return true;
				}
			} else if (code == (byte) 0xe6) { //网路资讯: 由盒子的LAN、PPPOE、Wi-Fi设定而来
				NetMessage.ApConfig lan = new NetMessage.ApConfig();
				lan.fromBytes(blocks.get(4));
				NetMessage.StaConfig pppoe = new NetMessage.StaConfig();
				pppoe.fromBytes(blocks.get(1));
				NetMessage.SoftApSettings wifi = new NetMessage.SoftApSettings();
				wifi.fromBytes(blocks.get(2));
				NetMessage.RelaySettings own = new NetMessage.RelaySettings();
				own.fromBytes(blocks.get(16));
				NetMessage.Session info = new NetMessage.Session();
				info.mode = (byte) (pppoe.enabled != 0 ? 3 : lan.enabled != 0 ? (lan.staticIp != 0 ? 4 : 5) : wifi.enabled != 0 ? 1 : 2);
				info.ssid = Arrays.copyOf(own.ssid, 32);
				info.mac = mac.mac.clone();
				info.rssi = wifi.rssi;
				info.pppoeUser = Arrays.copyOf(pppoe.pppoeUser, 32);
				info.targetOrPassword = Arrays.copyOf(info.mode == 3 ? pppoe.pppoePassword : wifi.ssid, 32);
				info.ip = Arrays.copyOf(lan.staticIp != 0 ? lan.ipAddress : host.getBytes(), 32);
				info.gateway = Arrays.copyOf(lan.staticIp != 0 ? lan.gateway : (net + 1).getBytes(), 32); //DHCP: 盒子网段的闸道兼DNS
				info.subnetMask = Arrays.copyOf(lan.staticIp != 0 ? lan.subnetMask : "255.255.255.0".getBytes(), 32);
				info.dns1 = Arrays.copyOf(lan.staticIp != 0 ? lan.dnsAddress : (net + 1).getBytes(), 32);
				reply.buffer = Arrays.copyOf(info.toBytes(), 256);
			} else if (code == 47) { //设定完成: 设定模式的盒子加入服务器的盒子
				if (inSetup) join();
			} else {
				return false;
			}
			replies.add(reply.toBytes());
			return true;
		}

		/**
		 * Account sharing, kept for the box: 5 lists the accounts (6, three a page, then an empty
		 * page), 7 adds (1), deletes (2) or edits (3) one (8), 11 lists each account's device rights
		 * (12, six a page, then an empty page), 13 sets a page of them (14; right 0 takes it away).
		 */
		private boolean share(NetMessage request, ArrayList<byte[]> replies) {
			NetMessage.SignedKey ask = new NetMessage.SignedKey();
			ask.fromBytes(request.buffer);
			int code = request.flags2;
			if (code == 5) {
				for (int first = 0; first <= shares.size(); first += 3) {
					NetMessage.HandshakeInfo page = new NetMessage.HandshakeInfo();
					page.status = ask.flag;
					while (page.version < 3 && first + page.version < shares.size()) {
						page.slots[page.version] = shares.get(first + page.version).copy();
						page.version++;
					}
					replies.add(shareReply(6, page));
					if (page.version == 0) break;
				}
			} else if (code == 7) {
				NetMessage.Slot account = new NetMessage.Slot();
				account.fromBytes(request.buffer);
				String name = new String(account.name).trim();
				for (int i = shares.size() - 1; i >= 0; i--) {
					if (new String(shares.get(i).name).trim().equals(name)) shares.remove(i);
				}
				if (account.index == 2) rights.remove(name);
				else shares.add(account);
				NetMessage.LargeRecord done = new NetMessage.LargeRecord();
				done.minor = 1;
				replies.add(shareReply(8, done));
			} else if (code == 11) {
				for (Map.Entry<String, LinkedHashMap<String, NetMessage.CharacterData>> account : rights.entrySet()) {
					NetMessage.CharacterData page = new NetMessage.CharacterData();
					for (NetMessage.CharacterData right : account.getValue().values()) {
						page.stats[page.job] = right.stats[0];
						page.skills[page.job] = right.skills[0];
						page.items[page.job] = right.items[0];
						if (++page.job == 6) {
							replies.add(sharePage(account.getKey(), ask.flag, page));
							page = new NetMessage.CharacterData();
						}
					}
					if (page.job > 0) replies.add(sharePage(account.getKey(), ask.flag, page));
				}
				replies.add(sharePage("", ask.flag, new NetMessage.CharacterData()));
			} else {
				NetMessage.CharacterData page = new NetMessage.CharacterData();
				page.fromBytes(request.buffer);
				String name = new String(page.name).trim();
				if (!rights.containsKey(name)) rights.put(name, new LinkedHashMap<String, NetMessage.CharacterData>());
				for (int i = 0; i < page.job; i++) {
					String device = Arrays.toString(page.skills[i].toBytes());
					if (page.stats[i] == 0) {
						rights.get(name).remove(device);
						continue;
					}
					NetMessage.CharacterData right = new NetMessage.CharacterData();
					right.stats[0] = page.stats[i];
					right.skills[0] = page.skills[i];
					right.items[0] = page.items[i];
					rights.get(name).put(device, right);
				}
				replies.add(shareReply(14, new NetMessage.LargeRecord()));
			}
			return true;
		}

		private byte[] sharePage(String name, byte sequence, NetMessage.CharacterData page) {
			page.name = Arrays.copyOf(name.getBytes(), 20);
			page.rank2 = sequence;
			return shareReply(12, page);
		}

		private byte[] shareReply(int code, NetMessage.Part body) {
			NetMessage reply = new NetMessage();
			reply.flags = 4;
			reply.flags2 = (byte) code;
			reply.buffer = Arrays.copyOf(body.toBytes(), 256);
			return reply.toBytes();
		}

		private void join() {
			inSetup = false;
			addBox(id, new Object[][]{{304, device.record.name}});
			Device joined = devices.get(id).get(0);
			joined.status.fromBytes(device.status.toBytes());
			joined.follow();
		}
	}
}
