package com.vivo.upslide.recents.card_recents;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Recycles task views: returned views wait in the pool until a task picks one up again.
 */
public class ViewPool<V, T> {

    /** Creates, releases, binds and checks the pooled views. */
    public interface ViewPoolConsumer<V, T> {
        V inflateTaskView(Context context);

        void releaseTaskView(V view);

        /** isNew: the view was just inflated and was never attached. */
        void attachTaskView(V view, T task, boolean isNew);

        boolean isViewBoundTo(V view, T task);
    }

    private final Context context;
    private final ViewPoolConsumer<V, T> consumer;
    private final LinkedList<V> pool = new LinkedList<>();

    public ViewPool(Context context, ViewPoolConsumer<V, T> consumer) {
        this.context = context;
        this.consumer = consumer;
    }

    public void returnViewToPool(V view) {
        consumer.releaseTaskView(view);
        pool.push(view);
    }

    /** A pooled view bound to preferredData if any, else any pooled view, else a new one. */
    public V pickUpViewFromPool(T preferredData, T bindData) {
        V view = null;
        boolean isNew = false;
        if (pool.isEmpty()) {
            view = consumer.inflateTaskView(context);
            isNew = true;
        } else {
            Iterator<V> iter = pool.iterator();
            while (iter.hasNext()) {
                V v = iter.next();
                if (consumer.isViewBoundTo(v, preferredData)) {
                    iter.remove();
                    view = v;
                    break;
                }
            }
            if (view == null) {
                view = pool.pop();
            }
        }
        consumer.attachTaskView(view, bindData, isNew);
        return view;
    }

    public void clear() {
        pool.clear();
    }
}
