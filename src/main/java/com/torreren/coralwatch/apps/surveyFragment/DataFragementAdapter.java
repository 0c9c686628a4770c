/*
 * A list adapter that shows survey record rows from a list of string maps, using the row_record
 * layout. The keys are fixed as "id", "coral_type", "lightest" and "darkest". Rows alternate
 * backgrounds and show a 1-based row number. The rows have no click handlers of their own.
 */
package com.torreren.coralwatch.apps.surveyFragment;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torreren.coralwatch.apps.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DataFragementAdapter extends BaseAdapter  {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Static, so all instances share one inflater, and each constructor replaces it.
	 */
	private static LayoutInflater inflater=null;

    public DataFragementAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public ArrayList<HashMap<String, String>> getData() {
        return data;
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position rather than the row map; use getData to reach the rows.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, final ViewGroup parent){
        View vi=convertView;
        // A recycled view is reused, and every field is rewritten below, so no text from an
        // earlier row remains.
        if(convertView==null)
            vi = inflater.inflate(R.layout.row_record, null);
        
        TextView txtId= (TextView)vi.findViewById(R.id.txt_id);
        TextView txt_row_number=(TextView)vi.findViewById(R.id.txt_number);
        TextView txt_row_type=(TextView)vi.findViewById(R.id.txt_coral_type);
        TextView txt_row_lightest=(TextView)vi.findViewById(R.id.txt_lightest);
        TextView txt_row_darkest=(TextView)vi.findViewById(R.id.txt_darkest);
        
        HashMap<String, String> val = new HashMap<String, String>();
        
        val = data.get(position);

        // A row missing one of these keys gets null, shown as empty text.
        txtId.setText(val.get("id"));
        txt_row_type.setText(val.get("coral_type"));
        txt_row_lightest.setText(val.get("lightest"));
        txt_row_darkest.setText(val.get("darkest"));
        txt_row_number.setText(Integer.toString(position+1));
        
        // Even positions get the "odd" drawable, which matches the 1-based number shown (position
        // 0 is row 1).
        if(position % 2 == 0){
        	vi.setBackgroundResource(R.drawable.list_backgroundcolor_odd);
		}else{
			vi.setBackgroundResource(R.drawable.list_backgroundcolor_even);
		}
        
        return vi;
    }
}
