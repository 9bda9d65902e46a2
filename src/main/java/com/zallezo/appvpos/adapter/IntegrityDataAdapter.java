/*
 * Shows a JSONArray of integrity-check records as list rows, each with a reformatted date, a time,
 * a source label and a result label. getView reuses recycled rows through a ViewHolder kept in the
 * row tag, reads each record's fields with opt lookups and rewrites them for display. The array is
 * kept by reference and read by index at draw time.
 */
package com.zallezo.appvpos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallezo.appvpos.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrityDataAdapter extends BaseAdapter {

    private Context mContext = null;
    private JSONArray list;
    private LayoutInflater layoutInflater = null;

    private class ViewHolder {

        private TextView dateTextView;
        private TextView timeTextView;
        private TextView typeTextView;
        private TextView resultTextView;
    }

    public IntegrityDataAdapter(Context vc, JSONArray data) {
        this.mContext = vc;
        this.layoutInflater = LayoutInflater.from(vc);
        list = data;
    }
    public JSONArray getList() {
        return this.list;
    }

    @Override
    public int getCount() {
        return list.length();
    }

    @Override
    public Object getItem(int position) {
        return list.opt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each entry is expected to be a JSONObject, since the field reads below call methods on
        // it directly.
        JSONObject resultDto = list.optJSONObject(position);
        IntegrityDataAdapter.ViewHolder holder;

        if (convertView == null) {
            holder = new IntegrityDataAdapter.ViewHolder();
            convertView = layoutInflater.inflate(R.layout.integrity_list_item_view, null);
            holder.dateTextView = convertView.findViewById(R.id.dateTextView);
            holder.timeTextView = convertView.findViewById(R.id.timeTextView);
            holder.typeTextView = convertView.findViewById(R.id.typeTextView);
            holder.resultTextView = convertView.findViewById(R.id.resultTextView);
        }else{
            holder = (IntegrityDataAdapter.ViewHolder) convertView.getTag();
        }

        String tempVal = resultDto.optString("date");
        // Needs at least eight characters; the first two are dropped and the next six are split
        // into pairs, so 12345678 becomes 34.56.78.
        tempVal = tempVal.substring(2, 4) + "." + tempVal.substring(4, 6) + "." + tempVal.substring(6, 8);
        holder.dateTextView.setText(tempVal);

        tempVal = resultDto.optString("time");
        // Needs at least six characters; 123456 becomes 12:34:56.
        tempVal = tempVal.substring(0, 2) + ":" + tempVal.substring(2, 4) + ":" + tempVal.substring(4, 6);

        holder.timeTextView.setText(tempVal);

        // Only the exact value APP keeps its label; any other or missing type shows the Korean
        // word for reader.
        tempVal = resultDto.optString("type").equals("APP")?"APP":"리더기";
        holder.typeTextView.setText(tempVal);

        // Only success shows the Korean word for normal; any other or missing result shows the
        // word for failure.
        tempVal = resultDto.optString("result").equals("success")?"정상":"실패";
        holder.resultTextView.setText(tempVal);

        convertView.setTag(holder);
        return convertView;
    }
}
