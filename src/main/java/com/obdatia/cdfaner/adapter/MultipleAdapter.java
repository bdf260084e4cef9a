/*
 * Joins several BaseAdapters into one list, shown back to back in the order held by sections.
 * Every lookup walks the sections, subtracting each section's count from the position until it
 * falls inside one, then forwards the call with that local position. View type ids are shifted by
 * the type counts of earlier sections, so recycled views only go back to the section that made
 * them.
 */
package com.obdatia.cdfaner.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 多布局组合适配器
 */
public class MultipleAdapter extends BaseAdapter {
    private static final String TAG = "MultipleAdapter"; // 日志标签
    /**
     * Order in this list is display order; addSection allows the same adapter twice, while
     * putSection does not.
     */
    private List<BaseAdapter> sections = new ArrayList<BaseAdapter>();

    public MultipleAdapter(Context mContext) {
    }

    public void addSection(BaseAdapter adapter) {
        sections.add(adapter);
    }

    public void putSection(BaseAdapter adapter) {
        if (!sections.contains(adapter)) sections.add(adapter);
    }

    public void removeSection(BaseAdapter adapter) {
        sections.remove(adapter);
    }

    /**
     * index must be between 0 and the current number of sections, or List.add throws.
     */
    public void insertSection(BaseAdapter adapter, int index) {
        sections.add(index, adapter);
    }

    public void clearSection() {
        sections.clear();
    }

    public boolean hasSection(BaseAdapter adapter) {
        return sections.contains(adapter);
    }

    @Override
    public int getCount() {
        int total = 0;
        for (BaseAdapter adapter : sections) {
            total += adapter.getCount();
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (BaseAdapter adapter : sections)
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: A has 3 items and 2 types, B has 4 items. For position 5, A is skipped, leaving
        // position 2 and offset 2, so the result is 2 plus B's type for its row 2. A position past
        // every section returns -1.
        int typeOffSet = 0;
        int result = -1;

        for (BaseAdapter adapter : sections) {
            int size = adapter.getCount();
            if (position < size) {
                result = typeOffSet + adapter.getItemViewType(position);
                break;
            }
            position -= size;
            typeOffSet += adapter.getViewTypeCount();
        }
        return result;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled per row, so a section can disable its own
        // rows.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (BaseAdapter adapter : sections) {
            int size = adapter.getCount();
            if (position < size)// 如果x在某方区域内，则判定为此方
                return adapter.isEnabled(position);
            position -= size;// 忽略之前的所有区域，相当于从每个区域内起点开始
        }
        // Positions past the end report true, null, 0 and null in this and the next three lookups.
        return true;
    }

    @Override
    public Object getItem(int position) {
        for (BaseAdapter adapter : sections) {
            int size = adapter.getCount();
            if (position < size)// 如果x在某方区域内，则判定为此方
                return adapter.getItem(position);
            position -= size;// 忽略之前的所有区域，相当于从每个区域内起点开始
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        for (BaseAdapter adapter : sections) {
            int size = adapter.getCount();
            if (position < size)// 如果x在某方区域内，则判定为此方
                return adapter.getItemId(position);
            position -= size;// 忽略之前的所有区域，相当于从每个区域内起点开始
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (BaseAdapter adapter : sections) {
            int size = adapter.getCount();
            if (position < size)// 如果x在某方区域内，则判定为此方
                return adapter.getView(position, convertView, parent);
            position -= size;// 忽略之前的所有区域，相当于每个区域的起点位置为0
        }
        return null;
    }

}
