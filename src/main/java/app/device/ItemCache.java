package app.device;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemCache implements Serializable
{
    public long skipId = 0 ;
	public ArrayList<CacheItem> items = null;
	public ArrayList<Integer> hitCounts = null ;
    private ArrayList<CacheItem> pending = null ;
	private boolean dirty  = false;
	public boolean[] slotUsed = null;

	/**
	 * The given list is used as is. hitCounts gets one zero per item, so the two lists start
	 * index-aligned.
	 */
	public ItemCache( ArrayList<CacheItem> orig_items )
	{
		if( null != orig_items )
		{
			items = orig_items;
			hitCounts = new ArrayList<Integer>( );

			if( ! items.isEmpty() )
			{
				int count = items.size();
				for ( int idx = 0 ; idx < count ; ++ idx )
					hitCounts.add( 0 );
			}
		}
		else
		{
			items = new ArrayList<>();
			hitCounts = new ArrayList<Integer>( );
		}

		pending = new ArrayList<>() ;
		dirty = false;

		int slotCount = 352;
		slotUsed = new boolean[slotCount];
		for( int slot = 0 ; slot < slotCount ; ++ slot )
			slotUsed[ slot ] = false;

	}

	public boolean isDirty()
	{
		return dirty;
	}

	/**
	 * Drops every item whose key.macAddress equals the argument. Removing an item in a used slot sets
	 * dirty. The return value is the dirty flag, which may already be true from earlier calls.
	 */
	public boolean removeGroup( final long macAddress )
	{
		ArrayList<Integer> removes = new ArrayList<Integer>( );
		if( items.size() > 0 )
		{
			for( int idx = items.size() - 1; idx >= 0 ; -- idx )
			{
				CacheItem item = items.get( idx);
				if( item.key.macAddress == macAddress )
				{
					removes.add( idx );

					if( slotUsed[ item.key.deviceTypeCode ] )
						dirty = true;
				}
			}
		}

		if( removes.size() > 0 )
		{
			for( int i = 0 ; i < removes.size() ; ++ i )
			{
				int idx = removes.get( i );
				try
				{
					// idx is an int, so both calls remove by position, not by value. This keeps
					// items and hitCounts index-aligned.
					items.remove( idx );
					hitCounts.remove( idx );
				}
				catch (IndexOutOfBoundsException e)
				{
					e.printStackTrace();
				}
			}
			removes.clear();
		}

		return dirty;
	}

	public boolean addItem( CacheItem item ){
		return addOrUpdate( item , true );
	}

	public boolean addOrUpdate( CacheItem item , boolean updateCount )
	{
		boolean added = false ;
		boolean updated = false ;
		ArrayList<Integer> removes = null ;
		Integer hitCount = 0;

		// Rejects a null item or key, a zero sequence or macAddress, and any deviceTypeCode outside 1..351. It
		// returns false and leaves dirty unchanged. The 352 bound must match the length of
		// slotUsed, because deviceTypeCode indexes it.
		if( null == item
                || null == item.key
				|| 0L == item.key.sequence
				|| 0L == item.key.macAddress
				|| item.key.deviceTypeCode <= 0
				|| item.key.deviceTypeCode >= 352 )
			return added;

		// see if we have that item ( or component )
		// within our list
		if( items.size() == 0 )
		{
			items.add(item);
			hitCounts.add( hitCount );
			if( slotUsed[ item.key.deviceTypeCode ] )
				dirty = true;

			return dirty ;
		}

		// otherwise, we match by item id which is macAddress-deviceTypeCode-kind
		// for first pass, we are searching 1 by 1 based on THIS item and stop right away.
		// afterwards the entire list is passed to clean up
		for( int idx = 0 ; idx < items.size() ; ++ idx )
		{
			CacheItem t_item = items.get( idx );
			if( t_item.key.macAddress == item.key.macAddress
				&& t_item.key.deviceTypeCode == item.key.deviceTypeCode
				&& t_item.key.kind == item.key.kind )
			{
				// this is it!! update the content
				updated = true;
				// matches is given a copy of the incoming key, not the incoming key itself. A
				// false result marks the cache dirty.
				DeviceRecord old = new DeviceRecord( item.key.deviceTypeCode );
				old.assign( item.key );

				if( !t_item.key.matches( old ) )
					dirty = true;

				t_item.copyFrom( item );
				// A matched item's count is reset to 0. When updateCount is true, the sweep below
				// raises it to 1 in the same call.
				hitCounts.set( idx , hitCount );

				break;
			}
		}

		// check the entire list: duplicates removal, and release items that reach expiry .

		removes = new ArrayList<Integer>();
		int limit = items.size();
		if( limit > 0 ) {
			for ( int idx = items.size() - 1; idx >= 0; --idx )
			{
				CacheItem t_item = items.get(idx);
				Integer count = hitCounts.get(idx);

				// Scanning runs from the end, so the highest-index match is kept and every
				// lower-index match is queued as a duplicate.
				if (t_item.key.macAddress == item.key.macAddress
						&& t_item.key.deviceTypeCode == item.key.deviceTypeCode
						&& t_item.key.kind == item.key.kind) {
					if (added) {
						removes.add(idx);
						if (slotUsed[t_item.key.deviceTypeCode])
							dirty = true;
						continue;
					} else
						added = true;
				}

				// items not refreshed for more than twice the list size plus four calls expire
				int maxCount = limit * 2 + 4;
				if (updateCount)
				{
					count++;
					hitCounts.set( idx , count );
				}
				if (count > maxCount) {
					removes.add(idx);
					if (slotUsed[t_item.key.deviceTypeCode])
						dirty = true;

					continue;
				}
			}
		}
		if( removes.size() > 0 )
		{
			for( int i = 0 ; i < removes.size() ; ++ i )
			{
				int idx = removes.get( i );
				try
				{
					items.remove(idx);
					hitCounts.remove(idx);
				}catch( IndexOutOfBoundsException e ){
					e.printStackTrace();
				}
			}
			removes.clear();
		}

		// A new item is appended after the sweep, so it starts at 0 and is not counted in this
		// call.
		if( ! updated )
		{
			// if not updated, we will always add it by now
			items.add( item );
			hitCounts.add( hitCount );

			if( slotUsed[ item.key.deviceTypeCode ] )
				dirty = true;
		}

		return dirty ;
	}

	public void clearDirty()
	{
		dirty = false;
	}

	/**
	 * The same list instance is cleared and refilled on every call, so a previously returned
	 * reference changes too. Items in unused slots are left out. Items whose macAddress equals skipId
	 * are also left out, unless skipId is 0.
	 */
	public ArrayList<CacheItem> getPending()
    {
        pending.clear() ;
        for( CacheItem item : items )
        {
            if( slotUsed[ item.key.deviceTypeCode ] )
            {
                if( 0 != skipId && skipId == item.key.macAddress )
                    continue;

                pending.add(item);
            }
        }
        return pending ;
    }
}
