/*
 * Holds one mutable, serializable snapshot of a link's state: fifteen boolean flags, a status
 * text, a retry counter, and references to NetMessage records, most of them paired as primary and
 * secondary slots of the same record type. Callers read and write the public fields directly. The
 * constructor and reset() return the flags, text and counter to their starting values, so one
 * instance can be reused rather than rebuilt.
 */
package com.box.satrizon.iotshomeplus.utility;

import com.box.satrizon.netservice.NetMessage;

import java.io.Serializable;

/**
 * Writing an instance out only works when every non-null NetMessage record held here is itself
 * serializable; otherwise serialization throws NotSerializableException.
 */
public class ConnectionState implements Serializable
{
	public boolean connected;
	public boolean paired;
	public boolean enabled;
	public boolean online;
	public boolean locked;
	public boolean visible;
	public boolean active;
	public boolean ready;
	public boolean updated;
	public boolean syncing;
	public boolean retrying;
	public boolean pending;
	public boolean failed;
	public boolean verified;
	public boolean confirmed;

	/**
	 * Starts as an empty string rather than null, so readers can call string methods on it without
	 * a null check.
	 */
	public String statusMessage = "";

	/**
	 * Only the constructor and reset() set this, both to zero.
	 */
	public int retryCount;

	/**
	 * Record references start as null by Java default and stay null until a caller assigns them.
	 */
	public NetMessage.StatusRecord primaryEndpoint;
	public NetMessage.ExtendedStatus primaryGroup;
	public NetMessage.ExtendedRecord primaryAlarm;
	public NetMessage.FullRecord2 primaryLog;
	public NetMessage.PlayerInfo primaryNotice;
	public NetMessage.CharacterBrief primaryFilter;
	public NetMessage.PlayerProfile primaryOption;
	public NetMessage.FullStatus primaryRequest;
	public NetMessage.ItemState primaryResponse;
	public NetMessage.PlayerState primaryHeader;
	public NetMessage.StatusPacket primaryPayload;
	public NetMessage.FullRecord primaryCursor;
	public NetMessage.ExtendedRecord2 primaryChannel;
	public NetMessage.DeviceReport primaryBuffer;
	/**
	 * deviceSettings and deviceInfo have no secondary counterpart, unlike most records here.
	 */
	public NetMessage.VersionRecord deviceSettings;
	public NetMessage.SessionKey deviceInfo;
	public NetMessage.StaConfig primaryDevice;
	public NetMessage.StaConfig secondaryDevice;
	/**
	 * Neither the constructor nor reset() touches deviceName or deviceStatus, so they keep
	 * whatever a caller last stored.
	 */
	public String deviceName;
	public int deviceStatus;
	public NetMessage.SoftApSettings primaryCredential;
	public NetMessage.StatusRecord secondaryEndpoint;
	public NetMessage.ExtendedStatus secondaryGroup;
	public NetMessage.ExtendedRecord secondaryAlarm;
	public NetMessage.FullRecord2 secondaryLog;
	public NetMessage.PlayerInfo secondaryNotice;
	public NetMessage.CharacterBrief secondaryFilter;
	public NetMessage.PlayerProfile secondaryOption;
	public NetMessage.FullStatus secondaryRequest;
	public NetMessage.ItemState secondaryResponse;
	public NetMessage.PlayerState secondaryHeader;
	public NetMessage.StatusPacket secondaryPayload;
	public NetMessage.FullRecord secondaryCursor;
	public NetMessage.ExtendedRecord2 secondaryChannel;
	public NetMessage.DeviceReport secondaryBuffer;
	public NetMessage.SoftApSettings secondaryCredential;
	public NetMessage.ApConfig primaryScene;
	public NetMessage.NamedRecord primaryTimer;
	public NetMessage.ApConfig secondaryScene;
	public NetMessage.NamedRecord secondaryTimer;
	public NetMessage.RelaySettings primaryRule;
	public NetMessage.ExtendedRecordV3 primaryToken;
	public NetMessage.RelaySettings secondaryRule;
	public NetMessage.ExtendedRecordV3 secondaryToken;

	/**
	 * Each assignment here repeats a value the field already has from Java defaults or its
	 * initializer.
	 */
	public ConnectionState()
	{
		this.connected = false;
		this.paired = false;
		this.enabled = false;
		this.online = false;
		this.locked = false;
		this.visible = false;
		this.active = false;
		this.ready = false;
		this.updated = false;
		this.syncing = false;
		this.retrying = false;
		this.pending = false;
		this.failed = false;
		this.verified = false;
		this.confirmed = false;

		this.statusMessage = "";

		this.retryCount = 0;
	}

	/**
	 * Besides the flags, text and counter, reset() nulls only the references listed below; the
	 * secondary records from endpoint to buffer, secondaryCredential, both rules except
	 * primaryRule, both tokens, deviceName and deviceStatus keep their values.
	 */
	public void reset()
	{
		this.connected = false;
		this.paired = false;
		this.enabled = false;
		this.online = false;
		this.locked = false;
		this.visible = false;
		this.active = false;
		this.ready = false;
		this.updated = false;
		this.syncing = false;
		this.retrying = false;
		this.pending = false;
		this.failed = false;
		this.verified = false;
		this.confirmed = false;

		this.statusMessage = "";

		this.retryCount = 0;

		// Nulling a reference marks the record as absent to readers that check for null, and lets
		// it be collected if nothing else holds it.
		primaryEndpoint = null;
		primaryGroup =null;
		primaryAlarm = null;
		primaryLog = null;
		primaryNotice = null;
		primaryFilter = null;
		primaryOption = null;
		primaryRequest = null;
		primaryResponse = null;
		primaryHeader = null;
		primaryPayload = null;
		primaryCursor = null;
		primaryChannel = null;
		primaryBuffer = null;
		deviceSettings = null;
		deviceInfo = null;
		primaryDevice = null;
		secondaryDevice = null;
		primaryCredential = null;
		primaryRule = null;
		primaryScene = null;
		secondaryScene = null;
		primaryTimer = null;
		secondaryTimer = null;
	}
}
