/*
 * Shows a list of JSON objects describing card readers as selectable rows, each with a radio mark,
 * a name line and a permission status. getView inflates the row layout only when no recycled view
 * is given and keeps the child views in a ViewHolder set as the row tag, so reuse skips the
 * lookups. Colour resources are read through mContext at draw time, so the context passed in must
 * stay valid while the list is shown.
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

public class ReaderDataAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<JSONObject> list;
    private LayoutInflater layoutInflater = null;

    private class ViewHolder {

        private ImageView selectedImageView;
        private TextView serialNumberTextView;
        private TextView permissionTextView;
    }

    public ReaderDataAdapter(Context vc, List<JSONObject> data) {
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
        ReaderDataAdapter.ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.reader_list_item_view, null);
            holder.selectedImageView = convertView.findViewById(R.id.selectedImageView);
            holder.serialNumberTextView = convertView.findViewById(R.id.serialNumberTextView);
            holder.permissionTextView = convertView.findViewById(R.id.permissionTextView);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        if(resultDto.optBoolean("select_yn")){
            holder.selectedImageView.setBackgroundResource(R.drawable.radio_on);
        }else{
            holder.selectedImageView.setBackgroundResource(R.drawable.radio_off);
        }

        // Joins two separately keyed names as first(second); each missing key gives an empty
        // string, so an object with neither shows just ().
        holder.serialNumberTextView.setText(resultDto.optString("device_name") +"("+ resultDto.optString("deviceName")+")");

        // A missing hasPermission reads as false, giving the permission-needed label in the accent
        // colour; a true value gives the available label in the primary colour.
        if(resultDto.optBoolean("hasPermission")){
            holder.permissionTextView.setText("[사용 가능]");
            holder.permissionTextView.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
        }else{
            holder.permissionTextView.setText("[권한 필요]");
            holder.permissionTextView.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
        }

        convertView.setTag(holder);
        return convertView;
    }
}
