/*
 * A paged grid of item slots that the user can reorder by dragging, built on ViewPager. Each page
 * is inflated from a layout with nine slots, wrapped in a Page, and its slot views get the pager's
 * click, long-click and touch listeners. A long press, or a touch-down in free drag mode,
 * snapshots the slot into a translucent floating window that follows the finger.
 * dispatchTouchEvent records coordinates and moves, ends or cancels the drag, flipping pages near
 * the edges. Call init first, then addPage, setItem and setupAdapter; Pagination draws one dot per
 * page once given a container and refreshed through updatePagination.
 */
package com.box.satrizon.widget.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.box.satrizon.iotshomeplus.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DragViewPager extends ViewPager {

    /**
     * Receives the two global slot ids (page * 9 + slot) whose items were just swapped by a drag.
     */
    public interface OnChangeListener {
        void onOrderChanged(int fromPosition,int toPosition);
    }

    public interface OnPageItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Raw item events: clicks, long clicks, touch phases with view-local coordinates, and a drop
     * with pager-relative coordinates taken before any swap.
     */
    public interface OnItemEventListener{
        void onItemClick(View v, int position);
        void onItemDrop(View v, int position, int x, int y);
        void onItemLongClick(View v, int position);
        void onItemDown(View v, int x, int y);
        void onItemMove(View v, int x, int y);
        void onItemUp(View v, int x, int y);
    }

    public interface OnPageDidChangeListener {
        void onPageChanged(int page);
    }

    /**
     * Page indicator that rebuilds one dot ImageView per page inside a caller-supplied container;
     * it keeps no link to the pager except the click listener it is given.
     */
    public class Pagination {
        Context context;
        private ViewGroup container;
        private int pageCount = 0;
        /**
         * -1 means no page is selected, so refresh draws every dot with the normal image.
         */
        private int selectedIndex = -1;
        private int normalDot = R.drawable.img_dot_b;
        private int selectedDot = R.drawable.img_dot_blue;
        OnPageItemClickListener itemClickListener = null;

        public Pagination(Context context) {
            this.context = context;
        }

        /**
         * Each dot's view id is its page index, so the id is passed on directly as the page to
         * show; a click on the dot already selected is ignored.
         */
        private View.OnClickListener dotClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = v.getId();
                if(itemClickListener ==null) return;
                if (selectedIndex==index)return;
                itemClickListener.onItemClick(index);
            }
        };
        private void addDot(int image,int tag)
        {
            ImageView dot = new ImageView(context);
            dot.setBackgroundResource(image);
            dot.setId(tag);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are raw pixels, giving 20 px between neighbouring dots.
            lp.setMargins(10,0,10,0);
            lp.gravity= Gravity.CENTER;
            dot.setLayoutParams(lp);
            dot.setOnClickListener(dotClickListener);
            container.addView(dot);
        }

        private void clearDots()
        {
            container.removeAllViews();
        }


        /**
         * Does nothing until setContainer has been called; otherwise rebuilds from pageCount and
         * selectedIndex, so callers set both before calling this.
         */
        public void refresh()
        {
            if(container==null) return;
            log("remove page item and add "+pageCount+"pages");
            clearDots();
            for (int i = 0;i<pageCount;i++)
            {
                addDot((i==selectedIndex)?selectedDot: normalDot,i);
            }
            log("item count = "+container.getChildCount());
        }
        public void setSelectedIndex(int index)
        {
            this.selectedIndex = index;
        }
        public void setPageCount(int count)
        {
            this.pageCount = count;
        }
        public void setContainer(ViewGroup v){
            this.container = v;
        }
        public void setItemClickListener(OnPageItemClickListener listener) {
            this.itemClickListener = listener;
        }
    }


    /**
     * Content of one slot: either a drawable resource id or a caller-owned ImageView, plus a label
     * and a display state; both constructors mark the item as not empty.
     */
    public static class PageItem{
        private boolean empty = true;
        /**
         * -1 means no resource, in which case setItemAt falls back to the supplied ImageView.
         */
        private int resId = -1;
        private ImageView image = null;
        private String text = "";
        /**
         * Chooses the badge drawn over the icon in setItemAt (1, 2, 3 or none); it travels with
         * the item when slots are swapped.
         */
        public int state = 0;
        public PageItem(int resId,String text)
        {
            empty =false;
            this.resId = resId;
            this.text = text;
        }
        public PageItem(ImageView image,String text)
        {
            empty =false;
            this.image = image;
            this.text = text;
        }
    }

    /**
     * Wraps one inflated page: the nine slot layouts in row-major order and the item currently
     * shown in each.
     */
    public class Page{

        LinearLayout[] layouts = new LinearLayout[9];
        PageItem[] items = new PageItem[9];

        /**
         * number is 1-based; slot view ids become global indices, so page 1 uses 0..8 and page 2
         * uses 9..17, which swapItems later decodes with / 9 and % 9.
         */
        public Page(View view,int number){

            layouts[0] = view.findViewById(R.id.llayoutItem1);
            layouts[1] = view.findViewById(R.id.llayoutItem2);
            layouts[2] = view.findViewById(R.id.llayoutItem3);

            layouts[3] = view.findViewById(R.id.llayoutItem4);
            layouts[4] = view.findViewById(R.id.llayoutItem5);
            layouts[5] = view.findViewById(R.id.llayoutItem6);

            layouts[6] = view.findViewById(R.id.llayoutItem7);
            layouts[7] = view.findViewById(R.id.llayoutItem8);
            layouts[8] = view.findViewById(R.id.llayoutItem9);

            for (int i = 0;i<layouts.length;i++)
                layouts[i].setId((number-1)*9+i);
        }

        /**
         * Stores the item with its state and redraws the slot from scratch; a null item or an
         * empty one leaves the slot with no children, which startDrag treats as not draggable.
         */
        public void setItemAt(int index,PageItem pageItem,int state){
            this.items[index] = pageItem;
            if (this.items[index] !=null) this.items[index].state = state;
            //clear item views
            LinearLayout llayoutItem = layouts[index];
            // The slot is cleared before the early return so passing null blanks a slot that held
            // an item.
            if (llayoutItem.getChildCount() > 0) {
                llayoutItem.removeAllViews();
            }
            if (pageItem == null||pageItem.empty) return;

            //add image

            ViewGroup.LayoutParams lp;
            ImageView icon = new ImageView(context);
            // A resource id wins over a supplied ImageView; with neither, the new blank ImageView
            // is used as is.
            if (pageItem.resId != -1) {
                icon.setImageResource(pageItem.resId);
            } else if (pageItem.image != null) {
                icon = pageItem.image;
                // A view can only have one parent, and a reused ImageView may still sit in a
                // previous slot after a swap or refresh, so it is detached before being added
                // here.
                if (icon.getParent() != null) ((ViewGroup) icon.getParent()).removeView(icon);
            }


            LinearLayout llayout;
            RelativeLayout rlayout ;
            // Every case builds the same wrapper, a zero-height weight-1 LinearLayout holding a
            // RelativeLayout with the centred icon, so the icon takes the height left after the
            // label; the cases differ only in the 48x48 px badge added.
            switch (state){
                case 1:
                    // no server
                    llayout = new LinearLayout(context);

                    lp= llayout.getLayoutParams();
                    if(lp==null) lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1);
                    lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    lp.height = 0;
                    ((LinearLayout.LayoutParams)lp).weight = 1;
                    llayout.setLayoutParams(lp);

                    rlayout = new RelativeLayout(context);

                    lp= rlayout.getLayoutParams();
                    if(lp==null) lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.width =RelativeLayout.LayoutParams.MATCH_PARENT;
                    lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    rlayout.setLayoutParams(lp);

                    icon.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
                    ((RelativeLayout.LayoutParams) icon.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    icon.setAdjustViewBounds(true);

                    rlayout.addView(icon);

                    // State 1 places its badge in the top-right corner; states 2 and 3 use the
                    // top-left corner.
                    ImageView noServerState = new ImageView(context);
                    noServerState.setImageResource(R.drawable.img_noserver_event);
                    noServerState.setLayoutParams(new RelativeLayout.LayoutParams(48,48));
                    ((RelativeLayout.LayoutParams) noServerState.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    ((RelativeLayout.LayoutParams) noServerState.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    noServerState.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    noServerState.setAdjustViewBounds(true);
                    rlayout.addView(noServerState);

                    llayout.addView(rlayout);
                    llayoutItem.addView(llayout);

                    break;
                case 3:
                    // light on
                    llayout = new LinearLayout(context);

                    lp= llayout.getLayoutParams();
                    if(lp==null) lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1);
                    lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    lp.height = 0;
                    ((LinearLayout.LayoutParams)lp).weight = 1;
                    llayout.setLayoutParams(lp);

                    rlayout = new RelativeLayout(context);

                    lp= rlayout.getLayoutParams();
                    if(lp==null) lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.width =RelativeLayout.LayoutParams.MATCH_PARENT;
                    lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    rlayout.setLayoutParams(lp);

                    icon.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
                    ((RelativeLayout.LayoutParams) icon.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    icon.setAdjustViewBounds(true);

                    rlayout.addView(icon);

                    ImageView lightOnState = new ImageView(context);
                    lightOnState.setImageResource(R.drawable.img_event_light_on);
                    lightOnState.setLayoutParams(new RelativeLayout.LayoutParams(48,48));
                    ((RelativeLayout.LayoutParams) lightOnState.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    ((RelativeLayout.LayoutParams) lightOnState.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lightOnState.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    lightOnState.setAdjustViewBounds(true);
                    rlayout.addView(lightOnState);

                    llayout.addView(rlayout);
                    llayoutItem.addView(llayout);
                    break;

                case 2:
                    // light off
                    llayout = new LinearLayout(context);

                    lp= llayout.getLayoutParams();
                    if(lp==null) lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1);
                    lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    lp.height = 0;
                    ((LinearLayout.LayoutParams)lp).weight = 1;
                    llayout.setLayoutParams(lp);

                    rlayout = new RelativeLayout(context);

                    lp= rlayout.getLayoutParams();
                    if(lp==null) lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.width =RelativeLayout.LayoutParams.MATCH_PARENT;
                    lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    rlayout.setLayoutParams(lp);

                    icon.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
                    ((RelativeLayout.LayoutParams) icon.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    icon.setAdjustViewBounds(true);

                    rlayout.addView(icon);

                    ImageView lightOffState = new ImageView(context);
                    lightOffState.setImageResource(R.drawable.img_event_light_off);
                    lightOffState.setLayoutParams(new RelativeLayout.LayoutParams(48,48));
                    ((RelativeLayout.LayoutParams) lightOffState.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    ((RelativeLayout.LayoutParams) lightOffState.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lightOffState.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    lightOffState.setAdjustViewBounds(true);
                    rlayout.addView(lightOffState);

                    llayout.addView(rlayout);
                    llayoutItem.addView(llayout);
                    break;

                default:
                    // no state
                    llayout = new LinearLayout(context);

                    lp= llayout.getLayoutParams();
                    if(lp==null) lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1);
                    lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    lp.height = 0;
                    ((LinearLayout.LayoutParams)lp).weight = 1;
                    llayout.setLayoutParams(lp);

                    rlayout = new RelativeLayout(context);

                    lp= rlayout.getLayoutParams();
                    if(lp==null) lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.width =RelativeLayout.LayoutParams.MATCH_PARENT;
                    lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    rlayout.setLayoutParams(lp);

                    icon.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
                    ((RelativeLayout.LayoutParams) icon.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    icon.setAdjustViewBounds(true);

                    rlayout.addView(icon);

                    llayout.addView(rlayout);
                    llayoutItem.addView(llayout);
                    break;
            }

            //add text
            TextView textView = new TextView(context);

            // LayoutParams here resolves to ViewPager.LayoutParams, which starts as match-parent
            // on both axes; only the height is changed, so the label spans the slot width and
            // wraps its text.
            ViewPager.LayoutParams lp4 = (ViewPager.LayoutParams) textView.getLayoutParams();
            if(lp4==null) lp4 = new LayoutParams();
            lp4.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            textView.setLayoutParams(lp4);
            textView.setText(pageItem.text);
            textView.setGravity(Gravity.CENTER);
            // Longer labels get smaller text: 20 or more characters use 8sp, 14 to 19 use 10sp, 6
            // to 13 use 12sp, and shorter labels keep the default size.
            if (pageItem.text.length() >= 20) textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,8);
            else if (pageItem.text.length() >= 14) textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
            else if (pageItem.text.length() >= 6) textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            // The label always takes two lines and is cut with an ellipsis at the end if it needs
            // more.
            textView.setLines(2);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            llayoutItem.addView(textView);
        }


        /**
         * Redraws a slot from the item already stored there, reusing that item's own state;
         * swapItems calls it after exchanging array entries.
         */
        public void refreshItem(int index){
            int state;
            if(this.items[index]!=null) state = this.items[index].state;
           else state = 0;
            setItemAt(index,this.items[index],state);
        }



        /**
         * These bind helpers set the same listener on all nine slots; addPage calls all three so
         * every slot reports clicks, long presses and touches to the pager.
         */
        public void bindClickListener(View.OnClickListener listener){
            for (LinearLayout v:layouts) {
                v.setOnClickListener(listener);
            }
        }
        public void bindLongClickListener(View.OnLongClickListener listener){
            for (LinearLayout v:layouts) {
                v.setOnLongClickListener(listener);
            }
        }
        public void bindTouchListener(View.OnTouchListener listener){
            for (LinearLayout v:layouts) {
                v.setOnTouchListener(listener);
            }
        }
    }

    Context context = null;
    private WindowManager windowManager;
    private WindowManager.LayoutParams dragLayoutParams; //View的參數
    private ImageView dragView;
    private Bitmap dragBitmap; //imageView的影像


    /**
     * Filled by init; subtracted from window y so the floating view lines up with the finger.
     */
    int statusBarHeight; //狀態列的高度
    int offsetX,offsetY; //imageView的座標與點選到imageView的座標差距
    int rawOffsetX,rawOffsetY;//本元件在螢幕上的位置

    /**
     * Background thread that only waits out flipDelay before allowing the next edge flip.
     */
    private Thread flipThread;
    /**
     * volatile because the timer thread writes it while the UI thread reads it in moveDragView.
     */
    private volatile boolean flipReady = true;
    /**
     * Milliseconds between automatic page flips while a dragged item is held near an edge.
     */
    private long flipDelay = 500;
    /**
     * Returns at once if flipReady is already true; otherwise sleeps flipDelay and sets flipReady
     * in finally, so an interrupt still re-enables flipping.
     */
    Runnable flipRunnable = new Runnable() {
        @Override
        public void run() {
            if(flipReady) return ;
            try {
                Thread.sleep(flipDelay);
            } catch (InterruptedException e) {
            }finally {
                flipReady = true;
            }
        }
    };
    /**
     * When false, startDrag refuses to begin a drag unless forced.
     */
    boolean dragEnabled = true;
    /**
     * When true, a drag starts on touch-down instead of waiting for a long press.
     */
    boolean freeDragMode = false;
    /**
     * When set, only this exact view may be dragged.
     */
    View dragLimitTarget = null;

    /**
     * Position of the last ACTION_DOWN in pager coordinates; startDrag uses it, not the current
     * finger position, to place the snapshot.
     */
    int downX ;
    int downY ;
    int touchX ;
    // 点击位置的Y坐标
    int touchY ;
    // 觸發翻頁的左右邊緣座標
    int leftEdge ;
    int rightEdge ;


    PagerAdapter pagerAdapter = null;


    OnChangeListener changeListener = null;
    OnItemEventListener itemClickListener = null;
    OnPageDidChangeListener pageChangeListener = null;
    boolean longPressed = false;
    boolean touching = false;
    boolean pageScrolling = false;

    /**
     * The slot being dragged; non-null exactly while a drag is in progress, and it suppresses the
     * pager's own swipe handling.
     */
    LinearLayout dragSource = null;
    ArrayList<View> pageViews;
    ArrayList<Page> pages;
    private ContextMenu.ContextMenuInfo contextMenuInfo = null;
    private Pagination pagination = null;


    /**
     * Only scroll states are used: at idle the dots are redrawn and the listener gets the new
     * page; SETTLING is not handled, so pageScrolling stays true until the pager reaches idle.
     */
    ViewPager.OnPageChangeListener pageListener = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    updatePagination();
                    pageChangeListener.onPageChanged(pagination.selectedIndex);
                    pageScrolling = false;
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    pageScrolling = true;
                    break;
            }
        }
    };
    /**
     * Reports the long press, marks it so the click that follows is swallowed, records
     * context-menu info with the slot's global id as position and id, then tries to start a drag.
     */
    OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v != null) {
                itemClickListener.onItemLongClick(v, v.getId());
            }
            DragViewPager.this.longPressed = true;
            contextMenuInfo = (v != null)?
                    new AdapterView.AdapterContextMenuInfo(v, v.getId(), v.getId()):
                    new AdapterView.AdapterContextMenuInfo(null, -1, -1);
            DragViewPager.this.startDragFromView(v);
            // Returning false leaves the long press unconsumed by this listener.
            return false;
        }
    };
    OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click that ends a long press lands here; it is swallowed once and the flag
            // reset.
            if (DragViewPager.this.longPressed){
                DragViewPager.this.longPressed = false;
                return;
            }
            if(v==null)
                return;

            itemClickListener.onItemClick(v, v.getId());
        }
    };

    OnTouchListener touchListener = new OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // In free drag mode the drag begins immediately, before the down event is
                    // reported.
                    if(freeDragMode)startDragFromView(v);
                    itemClickListener.onItemDown(v, (int) event.getX(), (int) event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    itemClickListener.onItemMove(v, (int) event.getX(), (int) event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    itemClickListener.onItemUp(v, (int) event.getX(), (int) event.getY());
                    break;
            }
            // Returning false keeps the slot's click and long-click detection working after these
            // events.
            return false;
        }
    };

    /**
     * Bound to the dot indicator: a dot index becomes the current page when it is within the
     * adapter's page count.
     */
    OnPageItemClickListener pageItemClickListener = new OnPageItemClickListener() {
        @Override
        public void onItemClick(int position) {
            log("onPageItemClickListener"+getAdapter()+","+getAdapter().getCount());
            if (getAdapter()!=null&&position<getAdapter().getCount()) {
                log("setCurrentItem"+position);
                setCurrentItem(position);
            }
        }
    };
    public DragViewPager(Context context) {
        super(context);
        this.context = context;
    }

    public DragViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Casts the context to Activity, so the pager must be created from an Activity context; uses
     * the top of the visible display frame and, when that is 0, reads the status bar dimension
     * through reflection, returning 0 if that fails.
     */
    @SuppressLint("RtlHardcoded")
    private static int getStatusBarHeight(Context context) {
        Rect frame = new Rect();
        ((Activity) context).getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = Integer.parseInt(field.get(o).toString());
                statusBarHeight = context.getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    @SuppressLint("RtlHardcoded")
    private void showDragView(Bitmap bm, int x,int y){
        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        dragLayoutParams.x = x - offsetX + rawOffsetX;
        dragLayoutParams.y = y- offsetY + rawOffsetY - statusBarHeight;
        dragLayoutParams.alpha = 0.55f;
        dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The floating view neither takes focus nor receives touches, so all events keep reaching
        // the pager.
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        dragView = new ImageView(getContext());
        dragView.setImageBitmap(bm);
        windowManager.addView(dragView, dragLayoutParams);
    }

    /**
     * Decodes each global id into page and slot, e.g. id 12 is page 1, slot 3, so items can be
     * swapped across pages; dropping a slot on itself does nothing and sends no notification.
     */
    private void swapItems(View v1, View v2) {
        if (v1 == v2) {
            return;
        }
        int id1 = v1.getId();
        int id2 = v2.getId();

        int p1 = id1/9;
        int p2 = id2/9;
        int v1i = id1%9;
        int v2i = id2%9;

        // Only the PageItem references move; the slot layouts keep their ids and positions and are
        // redrawn from the exchanged items.
        PageItem temp =  pages.get(p1).items[v1i] ;

        pages.get(p1).items[v1i] =pages.get(p2).items[v2i];
        pages.get(p2).items[v2i]=temp;
        pages.get(p1).refreshItem(v1i);
        pages.get(p2).refreshItem(v2i);
        changeListener.onOrderChanged(id1,id2);

        return ;
    }

    private void log(String s) {
    }

        /**
         * Ignored while another drag is active, for a null view, for a view other than
         * dragLimitTarget when one is set, and for an empty slot; force skips only the dragEnabled
         * check and marks a long press.
         */
        private void startDrag(View v, boolean force){
            if (!dragEnabled &&  !force) {
                return;
            }

            if (dragSource != null) {
                return;
            }
            if (v == null) {
                return;
            }

            if ((dragLimitTarget != null) && (dragLimitTarget != v)) {
                log("目標來源不同");
                return;
            }

            LinearLayout itemLayout = (LinearLayout) v;
            if (itemLayout.getChildCount() == 0) {
                return;
            }
            if(force)longPressed = true;


            dragSource = itemLayout;

            // Slots sit inside row layouts, so the slot's top within the page is its own top plus
            // its parent's top.
            offsetY = downY - dragSource.getTop() - ((View) dragSource.getParent()).getTop();
            offsetX = downX - dragSource.getLeft();
            // Copies the drawing cache into a new bitmap before the cache is destroyed, so the
            // snapshot outlives it.
            dragSource.setDrawingCacheEnabled(true);
            dragBitmap = Bitmap.createBitmap(dragSource.getDrawingCache());
            dragSource.destroyDrawingCache();
            // The slot is hidden rather than removed so it keeps its place and can be shown again
            // on drop or cancel.
            dragSource.setVisibility(INVISIBLE);
            showDragView(dragBitmap, downX, downY);

        }
    /**
     * Called for every move event; without an active drag it only returns. Flips are allowed only
     * when flipReady is true and a neighbouring page exists.
     */
    private void moveDragView(int x, int y){
        if (dragSource == null) {
            return;
        }
        dragLayoutParams.x = x - offsetX + rawOffsetX;
        dragLayoutParams.y = y - offsetY + rawOffsetY  - statusBarHeight;

        windowManager.updateViewLayout(dragView,dragLayoutParams);

        //確認滑動到左右邊緣
        // 在左边越界了
        if (this.flipReady&&x < leftEdge && getCurrentItem()>0) {
            log("left ::move to "+(getCurrentItem()-1));
            this.setCurrentItem(getCurrentItem()-1);
            startFlipTimer();
        }
        // 在右边越界了
        else if (this.flipReady&&x > rightEdge && getCurrentItem() < pageViews.size()-1) {
            log("right ::move to "+(getCurrentItem()+1));
            this.setCurrentItem(getCurrentItem()+1);
            startFlipTimer();
        }
        return;
    }

    /**
     * Searches only the page currently shown, using pager-relative coordinates; strict comparisons
     * mean a point exactly on a slot border matches no slot and null is returned.
     */
    private LinearLayout findItemAt(int x, int y) {
        int page = this.getCurrentItem();
        Page p1 = pages.get(page);
        for (int i = 0;i<p1.layouts.length;i++) {
            LinearLayout view = p1.layouts[i];
            // 組件相對於頁面的座標
            int viewTop = view.getTop() + ((View) view.getParent()).getTop();
            int viewLeft = view.getLeft() + ((View) view.getParent()).getLeft();
            if (x > viewLeft && x < viewLeft + view.getWidth() && y > viewTop
                    && y < viewTop + view.getHeight()) {
                return view;
            }
        }
        return null;
    }

    private void startDragFromView(View view) {
        startDrag(view,false);
    }

    /**
     * The drop is reported with the source's id before any swap; the target is found on whichever
     * page is showing, so after edge flips the swap can cross pages.
     */
    private void endDrag(int x, int y) {
        if(dragSource==null) return;
        itemClickListener.onItemDrop(dragSource,dragSource.getId(), x, y);
        LinearLayout dragTarget = findItemAt(x, y);
        if (dragTarget == null) {
            log("沒有選到目標");
        } else {
            swapItems(dragSource, dragTarget);
        }
        removeDragView();
        // The source layout is shown again after the swap, now drawing whatever item it holds.
        dragSource.setVisibility(VISIBLE);
        dragSource = null;
    }

    /**
     * Safe to call repeatedly: the floating view is removed once and the reference cleared.
     */
    private void removeDragView(){
        if (dragView != null) {
            windowManager.removeView(dragView);
            dragView = null;
        }
    }

    /**
     * flipReady is set before the thread starts so the runnable sleeps instead of returning at
     * once.
     */
    private void startFlipTimer(){
        flipReady = false;
        // moveDragView only flips again once flipReady is true, so any earlier timer thread has
        // already finished its wait and a new one is started.
        flipThread = new Thread(flipRunnable);
        flipThread.start();
    }
    /**
     * Serves pages straight from a list of views; the list reference is kept, so pages added later
     * appear after notifyDataSetChanged.
     */
    public class ViewListAdapter extends PagerAdapter {
        private  List<View> pageViews;
        ViewListAdapter(List<View> pageViews) {
            this.pageViews = pageViews;
        }
        @Override
        public void destroyItem(View v, int position, Object arg2) {
            ((ViewPager) v).removeView((View) arg2);
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return "bbb";
        }
        @Override
        public Object instantiateItem(View v, int position) {
            ((ViewPager) v).addView(pageViews.get(position), 0);
            return pageViews.get(position);
        }
        @Override
        public boolean isViewFromObject(View v, Object arg1) {
            return v==arg1;
        }
        @Override
        public int getItemPosition(Object object) {
            int index = pageViews.indexOf(object);
            return index >= 0 ? index : POSITION_NONE;
        }
    }
    /**
     * Must run before any other public method: it creates the page lists, window manager, status
     * bar height and pagination, and installs do-nothing listeners so handlers can call them
     * before the caller sets its own.
     */
    public void init(Activity activity)
    {
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        statusBarHeight = getStatusBarHeight(context);
        changeListener = new OnChangeListener() {
            @Override
            public void onOrderChanged(int fromPosition, int toPosition) {
            }
        };
        itemClickListener = new OnItemEventListener() {
            @Override
            public void onItemClick(View v, int position) {

            }

            @Override
            public void onItemDrop(View v, int position, int x, int y) {

            }

            @Override
            public void onItemLongClick(View v, int position) {

            }

            @Override
            public void onItemDown(View v, int x, int y) {

            }

            @Override
            public void onItemMove(View v, int x, int y) {

            }

            @Override
            public void onItemUp(View v, int x, int y) {

            }
        };
        pageChangeListener = new OnPageDidChangeListener() {
            @Override
            public void onPageChanged(int page) {

            }
        };
        this.addOnPageChangeListener(pageListener);
        pageViews = new ArrayList<>();
        pages = new ArrayList<>();
        this.pagination = new Pagination(this.context);

        this.pagination.setItemClickListener(pageItemClickListener);

    }
    /**
     * Shorthand for setItem with state 0, the plain icon without a badge.
     */
    public boolean addItem(int pageCollect,int index,PageItem pageItem){
       return setItem(pageCollect,index,pageItem,0);
    }
    /**
     * pageCollect is a 0-based page index and index a slot 0..8; out-of-range values are rejected
     * with false instead of throwing.
     */
    public boolean setItem(int pageCollect,int index,PageItem pageItem,int state){
        if (pageCollect>=pages.size()){log("viewPageCollectList"+pageCollect);return false;}
        if (index>8){log("viewPageCollectList > 8"+pageCollect+","+index);return false;}
        pages.get(pageCollect).setItemAt(index,pageItem,state);
        return true;
    }
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs before the children and super see the event, so downX, downY and the offsets are
        // current when a slot's long click or touch-down starts a drag.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                touchX = (int)event.getX();
                touchY = (int)event.getY();
                moveDragView(touchX,touchY);
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                touchX = (int)event.getX();
                touchY = (int)event.getY();
                endDrag(touchX,touchY);
                break;
            case MotionEvent.ACTION_DOWN:
                touching = true;
                // A fresh touch clears any long press left over from the previous gesture.
                this.longPressed = false;
                downX = (int) event.getX();
                downY = (int) event.getY();
                // Raw minus local gives the pager's screen origin, later added back when
                // positioning the floating window.
                rawOffsetX =(int) (event.getRawX() - downX);
                rawOffsetY =(int) (event.getRawY() - downY);
                leftEdge = 100 ;
                rightEdge = this.getWidth() - 100;
                break;
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                removeDragView();
                // On cancel the drag is dropped without a swap or drop callback, and the source
                // slot is shown again.
                if (dragSource != null) dragSource.setVisibility(VISIBLE);
                dragSource = null;
                break;
        }

        // Events always continue to the normal dispatch so slot listeners and page swiping still
        // work.
        return super.dispatchTouchEvent(event);
    }

    public void addPage() {
        // Inflated without attaching because the adapter adds page views itself in
        // instantiateItem.
        View page = LayoutInflater.from(context).inflate(R.layout.view_drag_pager_page, this, false);
        pageViews.add(page);
        // The size after adding is the 1-based page number, giving this page's slots global ids
        // that follow the previous page's.
        Page p1 = new Page(page,pageViews.size());
        p1.bindClickListener(clickListener);
        p1.bindLongClickListener(longClickListener);
        p1.bindTouchListener(touchListener);
        pages.add(p1);
    }

    /**
     * Empties both parallel lists and removes child views, then lets the adapter drop stale pages
     * before the dots are redrawn.
     */
    public void clearPages() {
        pages.clear();
        this.removeAllViews();
        pageViews.clear();
        notifyAdapter();
        updatePagination();
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public int getTouchX() {
        return touchX;
    }

    public int getTouchY() {
        return touchY;
    }

    public int getViewLeft() {
        return this.getLeft();
    }

    public int getViewTop() {
        return this.getTop();
    }

    public boolean isDragging() {
        return dragSource != null;
    }

    public boolean isPageScrolling() {
        return pageScrolling;
    }

    public boolean isTouching() {
        return touching;
    }

    /**
     * Call after addPage or clearPages so the pager picks up changes to the shared page list.
     */
    public void notifyAdapter() {
        if (pagerAdapter == null) return;
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * With no pages yet, the adapter is created but not attached; a later setupAdapter or
     * setAdpater call attaches it.
     */
    public void setupAdapter() {
        pagerAdapter = new ViewListAdapter(pageViews);
        if ( pageViews.size()>0) {
            this.setAdapter(pagerAdapter);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs an attached adapter; copies the page count and current page into the indicator and
     * redraws its dots.
     */
    public void updatePagination() {
        if (pagination == null) return;
        if (this.getAdapter() == null) return;

        this.pagination.setPageCount(this.getAdapter().getCount());
        this.pagination.setSelectedIndex(this.getCurrentItem());
        pagination.refresh();
    }

    /**
     * While a drag is active the pager neither intercepts nor handles touches, so the page does
     * not swipe under the finger; moves are still handled in dispatchTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (dragSource == null) {
            return super.onInterceptTouchEvent(event);
        } else {
            return false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragSource == null) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    /**
     * Same attach rule as setupAdapter: the adapter is only set on the pager when at least one
     * page exists.
     */
    public void setAdpater(PagerAdapter ad) {
        this.pagerAdapter = ad;
        if ( pageViews.size() >0) {
            this.setAdapter(pagerAdapter);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public void setDragLimitTarget(View dragLimitTarget) {
        this.dragLimitTarget = dragLimitTarget;
    }

    public void setEnableDrag(boolean b) {
        this.dragEnabled = b;
    }

    public void setFlipDelay(long flipDelay) {
        this.flipDelay = flipDelay;
    }

    public void setFreeDragMode(boolean freeDragMode) {
        this.freeDragMode = freeDragMode;
    }

    public void setItemNotSelect(View v) {
        if (v == null) {
            return;
        }
        v.setAlpha(1.0f);
    }

    /**
     * Dims a view to 40% opacity to mark it selected; setItemNotSelect restores full opacity.
     */
    public void setItemSelect(View v) {
        if (v == null) {
            return;
        }
        v.setAlpha(0.4f);
    }

    public void setOnChanageListener(OnChangeListener l) {
        this.changeListener = l;
    }

    public void setOnItemClickListener(OnItemEventListener l) {
        this.itemClickListener = l;
    }

    public void setOnPageDidChangeListener(OnPageDidChangeListener l) {
        this.pageChangeListener = l;
    }
}
