/*
 * Holds one cached device entry: a DeviceRecord key, a SessionData payload, flags, and the
 * bookkeeping fields timestamp, expiry and hits. Identity comes from four key fields, which equals
 * and hashCode both read. That lets a CacheItem be matched against another item, a bare
 * DeviceRecord or a Header. copyFrom moves content between items and keeps this item's own key
 * object where it already has one.
 */
package app.device;

import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.box.satrizon.netservice.NetMessage.Header;

import java.io.Serializable;

public class CacheItem implements Serializable
{
    public SessionData payload = null ;

	public int flags = 0 ;
	public DeviceRecord key = null ;
	public long timestamp = 0L ;
	public long expiry = 0L ;
	public int hits = 0 ;

	public CacheItem()
	{
	}

	/**
	 * Copies payload, flags and key only; timestamp, expiry and hits keep this item's values.
	 */
	public void copyFrom( final CacheItem item )
	{
		copyFrom( item , false );
	}

	public void copyFrom( final CacheItem item , boolean copyAll )
	{
		if( null == item )
			return;

		// A null source payload leaves this item's payload as it was rather than clearing it.
		if( null != item.payload )
			payload = item.payload.copy();

		flags = item.flags;

		if( null != item.key )
		{
			// When this item already has a key, assign overwrites that object in place, so
			// anything else holding a reference to it sees the new values; a fresh copy is made
			// only when there is no key yet.
			if( null == key )
				key = item.key.copy();
			else
				key.assign(item.key);
		}

		if( copyAll )
		{
			timestamp = item.timestamp;
			expiry = item.expiry;
			hits = item.hits;
		}
	}

	/**
	 * A CacheItem, DeviceRecord or Header matches when sequence, macAddress, deviceTypeCode and kind are
	 * equal. A Header supplies sessionId, timestamp, port and flags in those places. Any other
	 * type, or a null key on either side, gives false.
	 */
	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		if ( null == obj )
			return false;
		if ( null == key )
			return false;

		boolean bCompare = false;
		long sequence = 0L;
		long macAddress = 0L;
		short deviceTypeCode = 0 ;
		byte kind = 0 ;

		if (obj instanceof CacheItem)
		{
			final DeviceRecord item = ((CacheItem)obj).key;
			if ( null == item )
				return false;

			sequence = item.sequence;
			macAddress = item.macAddress;
			deviceTypeCode = item.deviceTypeCode;
			kind = item.kind;

			bCompare = true;
		}
		else if (obj instanceof DeviceRecord)
		{
			final DeviceRecord item = (DeviceRecord)obj;
			sequence = item.sequence;
			macAddress = item.macAddress;
			deviceTypeCode = item.deviceTypeCode;
			kind = item.kind;

			bCompare = true;
		}
		else if (obj instanceof Header)
		{
			final Header item = (Header)obj;
			sequence = item.sessionId;
			macAddress = item.timestamp;
			deviceTypeCode = item.port;
			kind = item.flags;

			bCompare = true;
		}

		if( ! bCompare )
			return false;

		if( key.sequence == sequence && key.macAddress == macAddress && key.deviceTypeCode == deviceTypeCode && key.kind == kind )
			return true;
		else
			return false;
	}

	@Override
	public int hashCode()
	{
		if ( null == key )
			return 0;

		final long s = key.sequence;
		final long e = key.macAddress;
		int h = (int)( s ^ ( s >>> 32 ) );
		h = 31 * h + (int)( e ^ ( e >>> 32 ) );
		h = 31 * h + key.deviceTypeCode;
		h = 31 * h + key.kind;
		return h;
	}
}
