/*
 * Wraps the default SharedPreferences and an IotDeviceDatabase opened on the same Context, giving
 * typed getters and setters for named preference keys plus device-record lookups. Most setters
 * read the current value first and call commit only when it differs. The login identifier is built
 * once from the build serial plus a random UUID and stored. It is then folded into a long that is
 * cached under its own key. close releases the database.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.box.satrizon.netservice.database.CacheRecord;
import com.box.satrizon.netservice.database.IotDeviceDatabase;

import java.util.Arrays;
import java.util.UUID;

public class SettingsStore {
	private Context context ;
	public SharedPreferences prefs ;
	public IotDeviceDatabase store ;

	public SettingsStore( Context context )
	{
		this.context = context ;
		prefs = PreferenceManager.getDefaultSharedPreferences( this.context );
		store = new IotDeviceDatabase( this.context );
	}

	/**
	 * Saves the record through saveDevice and returns true when the returned id is zero or
	 * greater; a null record returns false without touching the database.
	 */
	public boolean containsDevice( CacheRecord record )
	{
		if( null == record )
			return false;

		if( store.saveDevice( record ) >= 0L )
			return true;
		else
			return false ;
	}
	/**
	 * Returns the first matching record. If there is none, it returns a new record with only boxMac
	 * and kitMac set, and that record is not saved.
	 */
	public CacheRecord getOrCreateDevice( long boxMac , long kitMac )
	{
		CacheRecord record = null ;
		CacheRecord[] records = store.queryDevices( boxMac , kitMac );

		if( null == records || 0 >= records.length )
		{
			record = new CacheRecord() ;

			record.boxMac = boxMac ;
			record.kitMac = kitMac ;
		}
		else
		{
			record = records[0] ;
		}

		return record ;
	}

	public void close()
	{
		if( null != store )
			store.close();
	}

	/**
	 * Each set bit in flags selects one preference, and every selected one receives the same flag
	 * value. For example, flags = 0x3 with true sets SERVER_GLOBAL_GETDEV and
	 * SERVER_SKIP_LOCALBOXAUTH and leaves the other two alone. A key is written only if its stored
	 * value differs.
	 */
	public void setServerFlags( int flags , boolean flag )
	{
		if( ( flags & 0x0001 ) > 0 )
		{
			if( flag != prefs.getBoolean("SERVER_GLOBAL_GETDEV", false) ) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("SERVER_GLOBAL_GETDEV", flag );
				editor.commit();
			}
		}

		if( ( flags & 0x0008 ) > 0 )
		{
			if( flag != prefs.getBoolean("SERVER_HIGH_PERFORMANCE", false) ) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("SERVER_HIGH_PERFORMANCE", flag );
				editor.commit();
			}
		}

        if( ( flags & 0x0002 ) > 0 )
        {
            if( flag != prefs.getBoolean("SERVER_SKIP_LOCALBOXAUTH", false) )
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SERVER_SKIP_LOCALBOXAUTH", flag );
                editor.commit();
            }
        }

        if( ( flags & 0x0004 ) > 0 )
        {
            if( flag != prefs.getBoolean("SERVER_SKIP_EXTERNALBOXAUTH", false) ) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SERVER_SKIP_EXTERNALBOXAUTH", flag );
                editor.commit();
            }
        }
	}

	/**
	 * Expects a single bit value of 1, 2, 4 or 8; a combined mask such as 3 matches no case and
	 * returns false.
	 */
	public boolean getServerFlag( int flag )
	{
		if( null == prefs )
			return false ;
		
		switch( flag )
		{
		case 1:
			return prefs.getBoolean("SERVER_GLOBAL_GETDEV", false);

		case 2:
            return prefs.getBoolean("SERVER_SKIP_LOCALBOXAUTH", false);

        case 4:
            return prefs.getBoolean("SERVER_SKIP_EXTERNALBOXAUTH", false);

		case 8:
			return prefs.getBoolean("SERVER_HIGH_PERFORMANCE", false);
		}

		return false ;
	}

	public void setDebugModeFlag( long flag )
	{
		if( flag != prefs.getLong( "DEBUG_MODE_FLAG" , 0L ) ) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("DEBUG_MODE_FLAG", flag);
			editor.commit();
		}
	}

	public long getDebugModeFlag( )
	{
		return prefs.getLong( "DEBUG_MODE_FLAG" , 0L );
	}

    /**
     * Writes without comparing first; a non-zero id stored here is returned as-is by
     * getAppLoginIdentifyIdLong instead of one derived from the identifier bytes.
     */
    public void setAppLoginIdentifyIdLong( long id )
    {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong( "APP_LOGIN_IDENTIFYID_LONG", id);
        editor.commit() ;
    }

	public void setIntReserve01( int value )
	{
		if( value != prefs.getInt( "INT_RESERVE_01" , 0 ) ) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("INT_RESERVE_01", value );
			editor.commit();
		}
	}

	public int getIntReserve01()
	{
		return prefs.getInt( "INT_RESERVE_01" , 0  );
	}

	public int getJuPadNo()
	{
		return prefs.getInt( "JU_PAD_NO" , 0 );
	}

	public int getJuPadDoor()
	{
		return prefs.getInt( "JU_PAD_DOOR" , 0 );
	}

	public int getJuPadFloor()
	{
		return prefs.getInt( "JU_PAD_FLOOR" , 0 );
	}

	public int getJuPadExt()
	{
		return prefs.getInt( "JU_PAD_EXT", 0 );
	}

	public int getJuPadManagerExt()
	{
		return prefs.getInt( "JU_PAD_MANAGER_EXT", 0 );
	}

	public int getUserPhoneDeviceType()
	{
		return prefs.getInt( "USER_PHONE_DEVICETYPE" , 0x014e );
	}

	public void setUserPhoneNumber( String phonenumber )
	{
		if( null == prefs )
			return ;

		// phonenumber must not be null, since equals is called on it; storing the same number
		// again skips the commit.
		if( ! phonenumber.equals( getUserPhoneNumber() ) )
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString( "USER_PHONE_NUMBER" , phonenumber );
			editor.commit();
		}
	}

	public String getClientPhoneNumber()
	{
		if( null == prefs )
			return "" ;

		return prefs.getString("CLIENT_PHONE_NUMBER" , "" ) ;
	}

	public void setFirstServerAddrNo( int addrNo )
	{
		if( null == prefs )
			return ;

		if( addrNo != prefs.getInt( "FIRST_SERVER_ADDR_NO" , 0 ) )
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt( "FIRST_SERVER_ADDR_NO" , addrNo );
			editor.commit();
		}
	}

	public int getFirstServerAddrNo()
	{
		if( null == prefs )
			return 0 ;

		return prefs.getInt( "FIRST_SERVER_ADDR_NO" , 0 );
	}

	public void setShareLimitNum( int limitNum )
	{
		if( null == prefs )
			return ;

		// The unset value compared here is -1 while getShareLimitNum defaults to 10, so setting 10
		// on a fresh store still writes the key.
		if( limitNum != prefs.getInt( "SHARE_LIMIT_NUM" , -1 ) ) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt( "SHARE_LIMIT_NUM" , limitNum );
			editor.commit();
		}
	}

	public int getShareLimitNum( )
	{
		if( null == prefs )
			return 0 ;

		return prefs.getInt( "SHARE_LIMIT_NUM" , 10 );
	}

	public void setAvailCameraReqNo( long reqNo )
	{
		if( null == prefs )
			return ;

		if( reqNo != prefs.getLong( "AVAIL_CAMERA_REQ_NO" , 0L ) ) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong( "AVAIL_CAMERA_REQ_NO" , reqNo );
			editor.commit();
		}
	}

	public long getAvailCameraReqNo()
	{
		if( null == prefs )
			return 0L ;

		return prefs.getLong( "AVAIL_CAMERA_REQ_NO" , 0L );
	}

	public int getLoginModeFlag()
	{
		return prefs.getInt("LOGIN_MODE_FLAG", 0);
	}

	public String getUserPhoneNumber()
	{
        if( null == prefs )
            return "" ;

		return prefs.getString( "USER_PHONE_NUMBER" , ""  );
	}

	@SuppressLint("NewApi")
	public byte[] getAppLoginIdentifyIdBytes()
	{
		if( null == prefs )
			return null ;

		byte[] buffer = null ;
		// An empty stored string means no identifier yet; one is built, committed, and reused on
		// every later call.
		String ret = prefs.getString( "APP_LOGIN_IDENTIFYID" , "" );
		if( ret.equals( "" ) )
		{
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				String feedback = "" ;
				try
				{
                    feedback = Build.getSerial();
				}
				catch( SecurityException e )
				{
					e.printStackTrace();
				}

				// Falls back to Build.SERIAL when getSerial threw SecurityException or returned an
				// empty string.
				if( feedback.equals("") )
					feedback = Build.SERIAL;

				ret = feedback ;
			}
			else
			{
				ret = Build.SERIAL ;
			}

			// Appending a random UUID means the stored identifier is not the serial alone.
			ret += UUID.randomUUID().toString();

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString( "APP_LOGIN_IDENTIFYID" , ret );
			editor.commit();
		}

		// getBytes uses the platform default charset; copyOf then truncates to 64 bytes or pads
		// with zero bytes, so callers always get exactly 64.
		buffer = ret.getBytes();
		buffer = Arrays.copyOf( buffer , 64 );

		return buffer    ;
	}

	public long getAppLoginIdentifyIdLong()
	{
		if( null == prefs )
			return 0L ;

		long value = 0L ;

        value = prefs.getLong("APP_LOGIN_IDENTIFYID_LONG", 0L);
		// A stored value of 0 reads as unset, so a derived value of 0 is recomputed on each call.
		if( value != 0L )
			return value ;

        byte[] ret = getAppLoginIdentifyIdBytes();

		// Byte i is sign-extended to int, shifted left by (i % 8) * 8 bits and XORed into value,
		// e.g. index 9 shifts by 8 and index 3 by 24; with the 64-byte buffer each shift amount is
		// applied to eight bytes.
		for( int i = 0 ; i < ret.length ; ++ i )
		{
			int shift = i % 8;
			shift *= 8;
			value ^= ( ret[i] << shift );
		}
		
		SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("APP_LOGIN_IDENTIFYID_LONG", value);
        editor.commit();

		return value ;
	}

	public String 	getGcmNotifyId()
	{
		if( null == prefs )
			return "" ;

		return prefs.getString( "StarizonGCMNotifyID" , "" );
	}

	/**
	 * Same value as getAppLoginIdentifyIdLong, including its generate-and-store side effects on
	 * first use.
	 */
	public long getIdentifyId()
	{
		return getAppLoginIdentifyIdLong();
	}

}
