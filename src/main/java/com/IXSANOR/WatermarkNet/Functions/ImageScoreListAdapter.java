/*
 * Builds a list of score changes, each row showing the change, its time and its reason. The
 * constructor copies ScoreList's static ID, DateTime, ChangeScore and Reason arrays into a list of
 * maps, one map per index. getView renders a row from that list and reuses row views through a
 * ViewHolder kept in each view's tag.
 */
package com.IXSANOR.WatermarkNet.Functions;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.IXSANOR.WatermarkNet.R;
import com.IXSANOR.WatermarkNet.ScoreList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageScoreListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Map<String, Object>> mData;
    /**
     * This map is static and shared by every instance; each construction resets it to false for
     * every row index.
     */
    public static Map<Integer, Boolean> isSelected;
    private Context mContext;

    public ImageScoreListAdapter(Context context) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        mData = new ArrayList<Map<String, Object>>();
        // The row count follows ID, so the other three arrays must be at least as long.
        for (int i = 0; i < ScoreList.ID.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("ID", ScoreList.ID[i]);
            map.put("DateTime", ScoreList.DateTime[i]);
            map.put("ChangeScore", ScoreList.ChangeScore[i]);
            map.put("Reason", ScoreList.Reason[i]);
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
        if (convertView == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.vscorelist, null);
            holder.ChangeScore = (TextView) view.findViewById(R.id.changeScore);
            holder.DateTime = (TextView) view.findViewById(R.id.dateTime);
            holder.Reason = (TextView) view.findViewById(R.id.reason);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // The stored value is parsed through its string form, so it must be an integer literal;
        // text such as "abc" throws NumberFormatException.
        int cs = Integer.parseInt(mData.get(position).get("ChangeScore").toString());
        // Positive changes are red with a plus sign, so 5 shows as "+5"; negative ones are green
        // and carry their own minus sign, so -3 shows as "-3"; zero is black.
        if (cs>0)
        {
            holder.ChangeScore.setTextColor(Color.RED);
            holder.ChangeScore.setText("+"+cs);
        }
        else if (cs<0)
        {
            holder.ChangeScore.setTextColor(Color.GREEN);
            holder.ChangeScore.setText(""+cs);
        }
        else
        {
            // Every branch sets the colour, because a recycled view would otherwise keep the
            // colour of the row it last showed.
            holder.ChangeScore.setTextColor(Color.BLACK);
            holder.ChangeScore.setText(""+cs);
        }
        holder.DateTime.setText(mData.get(position).get("DateTime").toString());
        holder.DateTime.setTextColor(Color.BLACK);
        holder.Reason.setText(mData.get(position).get("Reason").toString());
        holder.Reason.setTextColor(Color.BLACK);
        return view;
    }

    public final class ViewHolder {
        public TextView ChangeScore;
        public TextView DateTime;
        public TextView Reason;
    }
}
