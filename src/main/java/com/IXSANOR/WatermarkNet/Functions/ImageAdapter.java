/*
 * Supplies grid cells that each show a logo image and a caption. The caption comes from arr or
 * arr_en, depending on the device language. The image is loaded from a file under
 * /sdcard/Watermark/Image/ named by the logo entry, with a bundled drawable used when that file is
 * absent.
 */
package com.IXSANOR.WatermarkNet.Functions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.IXSANOR.WatermarkNet.Params.ParamsManager;
import com.IXSANOR.WatermarkNet.R;

import java.io.File;
import java.util.Locale;

public class ImageAdapter extends BaseAdapter {
    private Context mContext;
    private String[] logo;
    private String[] arr;
    private String[] arr_en;
    private static final String TAG = ImageAdapter.class.getSimpleName();

    public ImageAdapter(Context c, String[]arr, String[] arr_en, String[] logo) {
        mContext = c;
        this.arr = arr;
        this.arr_en = arr_en;
        this.logo = logo;
    }

    public int getCount() {
        // The cell count follows logo, so arr and arr_en must be at least as long, or getView
        // throws ArrayIndexOutOfBoundsException.
        return this.logo.length;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // create a new item view for each position
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout relaGrid = null;
        // The language is read again from the locale and written to ParamsManager on every call,
        // so a locale change shows up in the next cell drawn.
        ParamsManager.get(mContext)._Language = Locale.getDefault().getLanguage().toLowerCase();
        Log.e(TAG,"系统语言：" + ParamsManager.get(mContext)._Language);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View  layout = inflater.inflate(R.layout.relagrid, null);

        relaGrid = (RelativeLayout) layout.findViewById(R.id.relaGrid);

        ImageView chooseImage = (ImageView) relaGrid.findViewById(R.id.chooseImage);
        TextView chooseText = (TextView) relaGrid.findViewById(R.id.chooseText);

        // Languages other than zh and en leave the caption as the layout's default text; a device
        // set to French, for example, matches neither branch.
        if (ParamsManager.get(mContext)._Language.equalsIgnoreCase("zh"))
        {
            chooseText.setText(this.arr[position]);
        }
        else if (ParamsManager.get(mContext)._Language.equalsIgnoreCase("en"))
        {
            chooseText.setText(this.arr_en[position]);
        }

            Bitmap bitmap = null;
            String filename = "/sdcard/Watermark/Image/" + this.logo[position];
            File file = new File(filename);
            // When no downloaded file exists for this logo, the bundled drawable is decoded
            // instead, so a missing file still gives the cell an image.
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(filename);
            } else {
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.general_14e9a151ebd982d028df9386f9faed03);
            }
            chooseImage.setImageBitmap(bitmap);
        return relaGrid;
    }

}
