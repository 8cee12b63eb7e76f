/*
 * Supplies live-view pager pages for four split modes: mode 1 shows one channel per page, 2 four,
 * 3 nine and 4 sixteen. Each mode has its own fragment cache, sized by ceiling division of the
 * channel count and filled lazily. getCount returns the active cache's length, and getItem builds
 * a page on first request with consecutive channel numbers. setMode and setPageCount call
 * notifyDataSetChanged, and because getItemPosition returns POSITION_NONE, the pager rebuilds all
 * pages after each change.
 */
package com.box.satrizon.widget.view.dvr;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.Arrays;

public class LiveGridPagerAdapter extends FragmentStatePagerAdapter {

	private int mode;// 分割模式
	
	public int getMode()
	{
		return mode;
	}

	private ChannelGridFragment[] nineFragments;

	private RenderFragment1x1[] singleFragments;// mode 1 (1x1)
	/**
	 * Total channel count; each mode derives its page count from it.
	 */
	private int pageSize;

	private RenderFragment2x2[] quadFragments;// mode 2
	private Channel4x4Fragment[] sixteenFragments;// mode 4 (4x4)
	

	public LiveGridPagerAdapter(FragmentManager fm) {
		// 8 channels in mode 2 give 2 pages of four.
		this(fm, 8, 2);
	}
	public LiveGridPagerAdapter(FragmentManager fm, int count, int default_mode) {
		super(fm);
		mode = default_mode;
		
		this.pageSize = count;
		
		singleFragments = new RenderFragment1x1[pageSize];
		// Ceiling division: 8 channels give 2 quad pages and 1 nine-page; 10 give 3 quad pages; a
		// count of 0 gives empty arrays.
		quadFragments = new RenderFragment2x2[pageSize/4 + (pageSize%4 > 0?1:0)];
		nineFragments = new ChannelGridFragment[pageSize/9 + (pageSize%9 > 0?1:0)];
		sixteenFragments = new Channel4x4Fragment[pageSize/16 + (pageSize%16 > 0?1:0)];
		

		notifyDataSetChanged();
	}
	@Override
	public Fragment getItem(int position) {
		switch (this.mode) {
		case 1:// 1x1
			// Return a RenderFragment1x1
			if (singleFragments[position] == null)
				singleFragments[position] = new RenderFragment1x1(position);
			return singleFragments[position];
		case 2:// 2x2
			// Return a RenderFragment2x2
			if (quadFragments[position] == null) {
				int start_channel;
				int []cs = new int[4];
				// Page 1 covers channels 4 to 7; with 10 channels, page 2 lists 8 to 11, past the
				// last channel.
				start_channel = position * 4;
				for (int i = 0; i < 4; i++){
					cs[i] = start_channel + i;
				}
				quadFragments[position] = new RenderFragment2x2(cs);
			}
			return quadFragments[position];

		case 3:// 3x3
			// Return a ChannelGridFragment
			if (nineFragments[position] == null) {
				int start_channel;
				int []cs = new int[9];
				// Page 0 covers channels 0 to 8, page 1 covers 9 to 17.
				start_channel = position * 9;
				for (int i = 0; i < 9; i++){
					cs[i] = start_channel + i;
				}
				nineFragments[position] = new ChannelGridFragment(cs);
			}
			return nineFragments[position];

		case 4:// 4x4
			if (sixteenFragments[position] == null) {
				int start_channel;
				int []cs = new int[16];
				start_channel = position * 16;
				for (int i = 0; i < 16; i++){
					cs[i] = start_channel + i;
				}
				sixteenFragments[position] = new Channel4x4Fragment(cs);
			}
			return sixteenFragments[position];
		default:
			break;
		}
		// Unknown modes give null here and a count of 0 from getCount.
		return null;
	}
	

	// Stop play of page
	public void stopPage(int position) {
		if (position < 0 || position >= singleFragments.length
				|| singleFragments[position] == null)
			return;
		// Only 1x1 pages are handled: position indexes singleFragments, and missing fragments are
		// ignored.
		singleFragments[position].refresh();
	}
	
	// 根据模式改变分页显示
	public void setMode(int mode) {
		this.mode = mode;
		// The caches of the other three modes are emptied, so later getItem calls build fresh
		// fragments; the new mode's own cache is kept.
		notifyDataSetChanged();
		switch (this.mode) {
		case 1:// 1x1
			Arrays.fill(quadFragments, null);
			Arrays.fill(nineFragments, null);
			Arrays.fill(sixteenFragments, null);
			break;
		case 2:// 2x2
			Arrays.fill(singleFragments, null);
			Arrays.fill(nineFragments, null);
			Arrays.fill(sixteenFragments, null);
			break;

		case 3:// 3x3
			Arrays.fill(singleFragments, null);
			Arrays.fill(quadFragments, null);
			Arrays.fill(sixteenFragments, null);
			break;

		case 4:// 4x4
			Arrays.fill(singleFragments, null);
			Arrays.fill(quadFragments, null);
			Arrays.fill(nineFragments, null);
			break;
		default:
			break;
		}
	}
	
	public void setPageCount(int pageCount)
	{
		if (pageCount <= 0|| pageCount == pageSize)
			return;
		pageSize = pageCount;
		
		// copyOf keeps cached fragments at surviving indexes and pads with null when growing;
		// going from 16 to 8 channels leaves 2 of 4 quad pages.
		singleFragments = Arrays.copyOf(singleFragments, pageSize);
		quadFragments = Arrays.copyOf(quadFragments, pageSize/4 + (pageSize%4 > 0?1:0));
		nineFragments = Arrays.copyOf(nineFragments, pageSize/9 + (pageSize%9 > 0?1:0));
		sixteenFragments = Arrays.copyOf(sixteenFragments, pageSize/16 + (pageSize%16 > 0?1:0));
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		switch (this.mode) {
		case 1:// 1x1
			return singleFragments.length;
		case 2:// 2x2
			return quadFragments.length;
		case 3:// 3x3
			return nineFragments.length;
		case 4:// 4x4
			return sixteenFragments.length;
		default:
			break;
		}
		return 0;
	}
	
	
	@Override
	public int getItemPosition(Object object) {
		// Every existing page counts as removed on notifyDataSetChanged, so mode and count changes
		// rebuild the whole pager.
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Generate title based on split mode
		switch (this.mode) {
		// Titles are keyed by the split mode 1 to 4. Any other
		// mode gets the last title.
		case 1:
			// The title depends only on the mode; every page in a mode shares it.
			return "\u840c\u840c\u56601";
		case 2:
			return "\u840c\u840c\u56604";
		case 3:
			return "\u840c\u840c\u56609";
		case 4:
			return "\u840c\u840c\u566016";
		}
		return "\u840c\u840c\u5660x";
	}

}
