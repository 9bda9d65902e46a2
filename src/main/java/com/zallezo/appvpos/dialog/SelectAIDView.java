/*
 * Builds a list of AID entries from one packed string and reports the row the user taps. The
 * string is split into JSON objects held in dataArray, and the adapter displays that same list
 * directly. A tap rewrites every object's select_yn flag so that only the tapped row is true, then
 * refreshes the adapter and hands that row's JSON text and index to the listener. The listener
 * must be set before the first tap.
 */
package com.zallezo.appvpos.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.adapter.AidDataAdapter;
import com.zallezo.appvpos.listener.SelectIndexCompleteListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectAIDView extends RelativeLayout {
    private List<JSONObject> dataArray = new ArrayList<>();
    private AidDataAdapter adapter;
    private ListView dataListView;
    private String aidStringVariable;
    private SelectIndexCompleteListener onSelectIndexCompleteListener;

    public SelectAIDView(Context context, AttributeSet attrs, int defStyle, String dataString) {
        super(context, attrs, defStyle);
        this.aidStringVariable=dataString;
        init(context);
    }

    public SelectAIDView(Context context, AttributeSet attrs, String dataString) {
        super(context, attrs);
        this.aidStringVariable=dataString;
        init(context);
    }

    public SelectAIDView(Context context, String dataString) {
        super(context);
        this.aidStringVariable=dataString;
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_aid_select, this, true);

        dataListView = (ListView) findViewById(R.id.dataListView);
        dataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks exactly one entry as selected: the tapped position gets true and every
                // other row gets false, so a second tap moves the selection instead of adding to
                // it.
                for(int i=0;i<dataArray.size();i++)
                {
                    JSONObject object=dataArray.get(i);
                    try {
                        if(i==position)
                            object.put("select_yn",true);
                        else
                            object.put("select_yn",false);

                    }catch (Exception ex)
                    {
                    }
                    adapter.notifyDataSetChanged();
                }

                Log.d("VPOS-D","onItemClick position: "+position);
                Log.d("VPOS-D","onItemClick data: "+dataArray.get(position).toString());
                // Passes the row as its toString JSON, which carries both segmentData and
                // select_yn, along with its zero-based position.
                onSelectIndexCompleteListener.onSelected(dataArray.get(position).toString(),position);

            }
        });

        // Parsing must run before the adapter is built, because the adapter is given the same
        // dataArray list that it shows.
        parseAndLoadAidData(this.aidStringVariable);

        adapter = new AidDataAdapter(context, dataArray);
        dataListView.setAdapter(adapter);
    }

    private void parseAndLoadAidData(String variable)
    {
        // Null or empty input leaves an empty list, so the view shows no rows.
        if (variable == null || variable.isEmpty()) {
            dataArray.clear();
            return;
        }
        dataArray.clear();
        // The first character holds the number of segments
        int numSegments = Integer.parseInt(variable.substring(0, 1));

        // Remove the count part from the string
        String segmentData = variable.substring(1);

        // Split the rest into fixed-length segments
        int segmentLength = 16;
        int start = 0;

        // Worked example: "2" followed by 32 characters gives numSegments 2, producing rows from
        // characters 0–15 and 16–31 of the remainder. The count is one digit, so there are at most
        // nine rows. The string must hold at least 1 + 16 × count characters or substring throws,
        // and a first character that is not a digit makes parseInt throw.
        for (int i = 0; i < numSegments; i++) {
            int end = start + segmentLength;
            String segment = segmentData.substring(start, end);
            try{
                JSONObject object=new JSONObject();
                object.put("segmentData",segment);
                object.put("select_yn",false);

                dataArray.add(object);
            }catch (JSONException e) {
                e.printStackTrace();
            }
            start = end;
        }

    }

    public void setOnSelectIndexCompleteListener(SelectIndexCompleteListener onSelectIndexCompleteListener) {
        this.onSelectIndexCompleteListener = onSelectIndexCompleteListener;
    }



}
