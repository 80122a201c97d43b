/*
 * Builds a list of history rows, each showing an image and a title. The constructor copies
 * HistoryList's static LogoStr and ShowStr arrays into a list of maps once, so later changes to
 * those arrays are not seen until a new adapter is made. getView recycles row views through a
 * ViewHolder kept in each view's tag.
 */
package com.IXSANOR.WatermarkNet.Functions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.IXSANOR.WatermarkNet.HistoryList;
import com.IXSANOR.WatermarkNet.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Map<String, Object>> mData;
    /**
     * This map is static, so every instance shares it; each construction replaces it with a map
     * that holds false for every row index.
     */
    public static Map<Integer, Boolean> isSelected;
    private Context mContext;

    public ImageListAdapter(Context context) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        mData = new ArrayList<Map<String, Object>>();
        // The row count follows ShowStr, so LogoStr must be at least as long, or the loop throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < HistoryList.ShowStr.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("img", HistoryList.LogoStr[i]);
            map.put("title", HistoryList.ShowStr[i]);
            mData.add(map);
        }
        isSelected = new HashMap<Integer, Boolean>();
        for (int i = 0; i < mData.size(); i++) {
            isSelected.put(i, false);
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        View view;
        // A new row is inflated only when the list has no view to recycle; otherwise the holder
        // stored in the view's tag gives the child views without another lookup.
        if (convertView == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.vlist, null);
            holder.img = (ImageView) view.findViewById(R.id.img);
            holder.title = (TextView) view.findViewById(R.id.title);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // The bitmap stays null when the file is missing, which clears the image on a recycled
        // view instead of leaving the previous row's picture.
        Bitmap bitmap = null;
        String filename = "/sdcard/Watermark/Image/" + mData.get(position).get("img").toString();
        File file = new File(filename);
        if (file.exists())
        {
            bitmap = BitmapFactory.decodeFile(filename);
        }
        holder.img.setImageBitmap(bitmap);
        holder.title.setText(mData.get(position).get("title").toString());
        holder.title.setTextColor(Color.BLACK);
        return view;
    }

    public final class ViewHolder {
        public ImageView img;
        public TextView title;
    }
}
