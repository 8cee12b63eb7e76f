package com.box.satrizon.iotshomeplus.utility;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.box.satrizon.netservice.CSTBNetService;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.CSTBApplication;

import java.util.Arrays;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;

/**
 * 小工具的设备客户端: 经由网络服务给一个设备送一个命令(不注册, 不等回复)<br>
 */
public class CstbDeviceClient {

	private final Context context;
	private final DeviceRecord device;
	private final short command;
	private final short value;

	public CstbDeviceClient(Context context, DeviceRecord device, short command, short value) {
		this.context = context.getApplicationContext();
		this.device = device;
		this.command = command;
		this.value = value;
	}

	/**
	 * 服务未启动时先启动, 等到设备出现在服务的缓存中(最多10秒)再送出<br>
	 */
	public boolean start() {
		if (device == null || !(context instanceof CSTBApplication)) return false;
		NetClient.startService(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 20; i++) {
					if (send()) return;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}).start();
		return true;
	}

	private boolean send() {
		CSTBNetService service = ((CSTBApplication) context).netService;
		if (service == null) return false;
		for (CacheItem item : service.getCacheItems()) {
			if (!item.equals(device)) continue;
			NetMessage msg = new NetMessage();
			msg.flags = 4;
			msg.flags2 = 21;
			NetMessage.AddressInfo info = new NetMessage.AddressInfo();
			item.key.storeStamp(info.header);
			info.address = command;
			info.beta = value;
			SettingsStore settings = new SettingsStore(context);
			info.host = Arrays.copyOf(settings.getUserPhoneNumber().getBytes(), 20);
			settings.close();
			msg.buffer = info.toBytes();
			msg.subtype = 43;
			Bundle bundle = new Bundle();
			bundle.putByteArray("DATA", msg.toBytes());
			bundle.putSerializable("NODE", item.payload);
			bundle.putInt("KIND", item.flags);
			Message message = Message.obtain(null, 7);
			message.setData(bundle);
			try {
				service.messenger.send(message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}
}
