/*
 * Backs a search box with suggestions drawn from a fixed array. The filter scans the array on
 * Filter's worker thread and collects the matches. publishResults then swaps in the new list and
 * notifies the view, and the count, the items and the rows all read that list. Each row shows the
 * item's toString in a TextView inflated from the given layout.
 */
package com.IXSANOR.WatermarkNet.Functions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Suggestions for the product search: every item that contains the typed text, ignoring case,
 * at most maxMatch of them (-1 for all).
 */
public class SearchAdapter<T> extends BaseAdapter implements Filterable {
    private Context context;
    private int resource;
    private T[] objects;
    private int maxMatch;
    private ArrayList<T> matches = new ArrayList<T>();

    public SearchAdapter(Context context, int resource, T[] objects, int maxMatch) {
        this.context = context;
        this.resource = resource;
        this.objects = objects;
        this.maxMatch = maxMatch;
    }

    @Override
    public int getCount() {
        return matches.size();
    }

    @Override
    public T getItem(int position) {
        return matches.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is given; the layout's root must be a TextView, or the
        // cast fails.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(resource, parent, false));
        view.setText(getItem(position).toString());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                ArrayList<T> found = new ArrayList<T>();
                // A null prefix becomes "", which every non-null item contains, so clearing the
                // text lists all items up to the limit.
                String text = prefix == null ? "" : prefix.toString().toLowerCase();
                for (T item : objects) {
                    // The check runs before each item, so with maxMatch 3 the scan stops once
                    // three are found, 0 finds nothing, and any negative value means no limit.
                    if (maxMatch >= 0 && found.size() >= maxMatch) {
                        break;
                    }
                    // Null entries in the array are skipped rather than matched.
                    if (item != null && item.toString().toLowerCase().contains(text)) {
                        found.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The list the worker built is handed over whole instead of being changed in
                // place, so the rows read a finished list.
                matches = (ArrayList<T>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
