/*
 * Supplies playback pager pages for split modes 1 to 4, holding one, four, nine or sixteen
 * channels per page. Each mode keeps its own lazily filled fragment cache, sized by ceiling
 * division of the channel count. getCount reports the active cache's length, and getItem creates a
 * page with consecutive channel numbers the first time it is requested. setMode and setPageCount
 * trigger notifyDataSetChanged, and getItemPosition returns POSITION_NONE, so every page is
 * recreated after each change.
 */
package com.box.satrizon.widget.view.dvr;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.Arrays;

public class PlaybackGridPagerAdapter extends FragmentStatePagerAdapter {

	private int mode;// 分割模式

	private MonitorGridFragment[] nineFragments; 
	private MonitorFragment1x1[] singleFragments;//mode 1 (1x1)
	private MonitorFragment2x2[] quadFragments;//mode 2
	private Channel4x4Fragment2[] sixteenFragments;//mode 4 (4x4)
	/**
	 * Total channel count rather than a page count; the length of each mode's array is derived
	 * from it.
	 */
	private int pageSize;

	public PlaybackGridPagerAdapter(FragmentManager fm,int count, int default_mode) {
		super(fm);
		mode = default_mode;
		
		pageSize = count; 
		singleFragments = new MonitorFragment1x1[pageSize];
		// Rounds up: 8 channels give 2 quad pages, 9 give 3, 16 give 1 sixteen-page and 17 give 2.
		quadFragments = new MonitorFragment2x2[pageSize/4 + (pageSize%4 > 0?1:0)];
		nineFragments = new MonitorGridFragment[pageSize/9 + (pageSize%9 > 0?1:0)];
		sixteenFragments = new Channel4x4Fragment2[pageSize/16 + (pageSize%16 > 0?1:0)];
		
		notifyDataSetChanged();
	}

	public int getMode() {
		return mode;
	}

	@Override
	public Fragment getItem(int position) {
		switch (this.mode) {
		case 1:// 1x1
			// Return a MonitorFragment1x1
			if (singleFragments[position] == null)
				singleFragments[position] = new MonitorFragment1x1(position);
			return singleFragments[position];
		case 2:// 2x2
			// Return a MonitorFragment2x2
			if (quadFragments[position] == null) {
				int start_channel;
				int []cs = new int[4];
				// Page 2 starts at channel 8 and lists 8 to 11, whether or not those channels
				// exist.
				start_channel = position * 4;
				for (int i = 0; i < 4; i++){
					cs[i] = start_channel + i;
				}
				quadFragments[position] = new MonitorFragment2x2(cs);
			}
			return quadFragments[position];

		case 3:// 3x3
			// Return a MonitorGridFragment
			if (nineFragments[position] == null) {
				int start_channel;
				int []cs = new int[9];
				// With 8 channels there is one nine-page, listing channels 0 to 8.
				start_channel = position * 9;
				for (int i = 0; i < 9; i++){
					cs[i] = start_channel + i;
				}
				nineFragments[position] = new MonitorGridFragment(cs);
			}
			return nineFragments[position];

		case 4:// 4x4
			if (sixteenFragments[position] == null) {
				int start_channel;
				int []cs = new int[16];
				// Page 0 lists channels 0 to 15.
				start_channel = position * 16;
				for (int i = 0; i < 16; i++){
					cs[i] = start_channel + i;
				}
				sixteenFragments[position] = new Channel4x4Fragment2(cs);
			}
			return sixteenFragments[position];
		default:
			break;
		}
		// A mode outside 1 to 4 yields null; getCount returns 0 for it.
		return null;
	}

	// Stop play of page
	public void stopPage(int position) {
		if (position < 0 || position >= singleFragments.length
				|| singleFragments[position] == null)
			return;
		// Acts only on 1x1 pages that have been created; other modes' pages are not looked up.
		singleFragments[position].refresh();
	}

	public void setMode(int mode) {
		this.mode = mode;
		// After the notify, the three inactive caches are emptied so their pages are rebuilt on
		// the next visit; the active cache keeps its fragments.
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
		
		// Existing fragments keep their indexes; growing pads with null, and shrinking drops
		// fragments past the new length.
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
		// Makes the pager drop and recreate each page whenever notifyDataSetChanged is called.
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Generate title based on split mode
		switch (this.mode) {
		// Keyed by the split mode 1 to 4. Every other mode gets
		// the final title.
		case 1:
			// Position is ignored: all pages in a mode share one title.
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
