package com.rallanix.expand.adapter;

import android.support.annotation.NonNull;
import android.widget.BaseAdapter;

import com.rallanix.expand.utils.Insertable;
import com.rallanix.expand.utils.Swappable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A BaseAdapter over a list of items. Every change to the items calls notifyDataSetChanged().
 * Items are matched with equals. Subclasses supply getView and getItemId.
 *
 * @param <T> The type of the items.
 */
public abstract class ArrayAdapter<T> extends BaseAdapter implements Swappable, Insertable<T> {

    private final List<T> mItems = new ArrayList<>();

    protected ArrayAdapter() {
    }

    /**
     * Returns the adapter's own list (not a copy).
     */
    @NonNull
    public List<T> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Appends the item.
     */
    public boolean add(@NonNull T object) {
        boolean result = mItems.add(object);
        notifyDataSetChanged();
        return result;
    }

    @Override
    public void add(int position, @NonNull T object) {
        mItems.add(position, object);
        notifyDataSetChanged();
    }

    /**
     * Removes the item at the position and returns it, or returns null when the position is out
     * of range.
     */
    public T remove(int position) {
        if (position < 0 || position >= mItems.size()) {
            return null;
        }
        T result = mItems.remove(position);
        notifyDataSetChanged();
        return result;
    }

    /**
     * Removes the first item equal to the object; returns whether there was one.
     */
    public boolean remove(Object object) {
        boolean result = mItems.remove(object);
        if (result) {
            notifyDataSetChanged();
        }
        return result;
    }

    /**
     * Returns the position of the first item equal to the object, or -1.
     */
    public int index(T object) {
        return mItems.indexOf(object);
    }

    public boolean contains(T object) {
        return mItems.contains(object);
    }

    public void sortItems(@NonNull Comparator<? super T> comparator) {
        Collections.sort(mItems, comparator);
        notifyDataSetChanged();
    }

    @Override
    public void swapItems(int posA, int posB) {
        T a = mItems.get(posA);
        mItems.set(posA, mItems.get(posB));
        mItems.set(posB, a);
        notifyDataSetChanged();
    }
}
