/*
 * Binds a list of JSON objects to list-view rows, one row per object, each showing a radio-style
 * mark and one text field. getView inflates a row only when no recycled view is passed and keeps
 * its child views in a ViewHolder stored as the row's tag, so later calls for recycled rows skip
 * the lookups. The list is held by reference, so changes made through getList show up the next
 * time rows are drawn.
 */
package com.zallezo.appvpos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallezo.appvpos.R;

import java.util.List;

import org.json.JSONObject;

public class AidDataAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<JSONObject> list;
    private LayoutInflater layoutInflater = null;

    /**
     * Caches a row's child views so a recycled row needs no findViewById calls.
     */
    private class ViewHolder {

        private ImageView selectedImageView;
        private TextView aidTextView;
    }

    public AidDataAdapter(Context vc, List<JSONObject> data) {
        this.mContext = vc;
        this.layoutInflater = LayoutInflater.from(vc);
        list = data;
    }

    public List<JSONObject> getList() {
        return this.list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject resultDto = list.get(position);
        AidDataAdapter.ViewHolder holder;

        if (convertView == null) {
            holder = new AidDataAdapter.ViewHolder();

            convertView = layoutInflater.inflate(R.layout.reader_list_item_view, null);

            holder.selectedImageView = convertView.findViewById(R.id.selectedImageView);
            holder.aidTextView = convertView.findViewById(R.id.serialNumberTextView);

        }else{
            holder = (AidDataAdapter.ViewHolder) convertView.getTag();
        }

        // A missing select_yn reads as false, so such a row shows the off mark.
        if(resultDto.optBoolean("select_yn")){
            holder.selectedImageView.setBackgroundResource(R.drawable.radio_on);
        }else{
            holder.selectedImageView.setBackgroundResource(R.drawable.radio_off);
        }

        // A missing segmentData shows as an empty string.
        holder.aidTextView.setText(resultDto.optString("segmentData"));

        // Setting the tag on every call keeps the holder attached for the next reuse of this row.
        convertView.setTag(holder);
        return convertView;
    }
}
