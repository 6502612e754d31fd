/*
 * Keeps a process-wide list of pre-inflated recent-item views, so the recents strip can take and
 * return views instead of inflating one each time. The first getInstance call builds the pool with
 * twenty items sized from dimension resources. obtainItem takes from the head of the list,
 * recycleItem appends to the tail, and fillPool brings the count back to twenty.
 */
package com.vivo.upslide.recents.icon_recents;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.vivo.upslide.R;

import java.util.LinkedList;
import java.util.List;

public class IconRecentsItemPool {

    private List<IconRecentsItemView> itemPool;
    private static IconRecentsItemPool instance;
    private Context context;
    private LayoutInflater inflater;

    private int itemWidth;
    private int itemHeight;

    private IconRecentsItemPool(Context context) {
        itemPool = new LinkedList<>();
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        itemWidth = context.getResources().getDimensionPixelSize(
                R.dimen.vivo_upslide_recent_item_width_v);
        itemHeight = context.getResources().getDimensionPixelSize(
                R.dimen.vivo_upslide_recent_item_height_v);

        for (int i = 0; i < 20; i++) {
            IconRecentsItemView item = createItem();
            itemPool.add(item);
        }
    }

    /**
     * The context from the first call is the one the pool keeps; later calls ignore their argument
     * and return the same pool.
     */
    public static IconRecentsItemPool getInstance(Context context) {
        if (instance == null) {
            synchronized (IconRecentsItemPool.class){
                if (instance == null) {
                    instance = new IconRecentsItemPool(context);
                    return instance;
                }
            }
        }
        return instance;
    }

    public IconRecentsItemView obtainItem() {
        IconRecentsItemView item;
        if (itemPool.size() < 1) {
            item = createItem();
        } else {
            item = itemPool.remove(0);
            // A pooled view that still has a parent can't be added elsewhere, so a fresh one is
            // inflated instead and the attached one stays out of the pool.
            if (item.getParent() != null) {
                item = createItem();
            }
        }
        if (item != null) {
            item.applyDarkTextColor();
        }
        return item;
    }

    public void recycleItem(IconRecentsItemView item) {
        itemPool.add(item);
    }

    public void fillPool() {
        // For example, with 23 pooled items needed is -3 and the three at the head are dropped;
        // with 15 items, five new ones are appended.
        int needed = 20 - itemPool.size();
        if (needed > 0) {
            for (int i = 0; i < needed; i++) {
                IconRecentsItemView item = createItem();
                itemPool.add(item);
            }
        } else if (needed < 0) {
            for (int i = 0; i < -needed; i++) {
                itemPool.remove(0);
            }
        }
    }

    private IconRecentsItemView createItem() {
        IconRecentsItemView item = (IconRecentsItemView) inflater
                .inflate(R.layout.vivo_upslide_recent_item, null);
        item.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));
        return item;
    }
}
