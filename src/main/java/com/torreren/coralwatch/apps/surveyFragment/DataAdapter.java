/*
 * A list adapter that shows survey record rows from a list of string maps. The caller passes the
 * map keys for the id, coral type, lightest and darkest columns. Each row's delete and update
 * icons call performItemClick on the parent, passing the icon itself as the view. The list's
 * OnItemClickListener can then tell the two icons apart by view id. The parent must be a ListView,
 * or the cast in the icon handlers fails.
 */
package com.torreren.coralwatch.apps.surveyFragment;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torreren.coralwatch.apps.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DataAdapter extends BaseAdapter  {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Static, so all adapters share one inflater, and each constructor replaces it.
	 */
	private static LayoutInflater inflater=null;
	
	private String id;
	private String Coraltype;
	private String lightest;
	private String darkest;


    /**
     * The four strings are map keys, not values; each row's text is looked up with them.
     */
    public DataAdapter(Activity a, ArrayList<HashMap<String, String>> d,String i,String type,String l,String dk) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        id=i;
        Coraltype=type;
        lightest=l;
        darkest=dk;
    }
    
    public ArrayList<HashMap<String, String>> getData() {
        return data;
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position rather than the row map; callers read rows through getData.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, final ViewGroup parent){
        View vi=convertView;
        // A recycled view is reused as is. Its text, background and listeners are reset below, so
        // stale content from another row does not remain.
        if(convertView==null)
            vi = inflater.inflate(R.layout.data_row, null);
        
        TextView txtId = (TextView)vi.findViewById(R.id.txt_id);
        TextView txt_row_number = (TextView)vi.findViewById(R.id.txt_row_number);
        TextView txt_row_type = (TextView)vi.findViewById(R.id.txt_row_type);
        TextView txt_row_lightest = (TextView)vi.findViewById(R.id.txt_row_lightest);
        TextView txt_row_darkest = (TextView)vi.findViewById(R.id.txt_row_darkest); 
        
        ImageView img_delete=(ImageView)vi.findViewById(R.id.img_delete);
        ImageView img_update=(ImageView)vi.findViewById(R.id.img_update);
        
        HashMap<String, String> val = new HashMap<String, String>();
        
        val = data.get(position);

        txtId.setText(val.get(id));
        txt_row_type.setText(val.get(Coraltype));
        txt_row_lightest.setText(val.get(lightest));
        txt_row_darkest.setText(val.get(darkest));
        // Row numbers are 1-based, so position 0 shows "1".
        txt_row_number.setText(Integer.toString(position+1));
        
        // Even positions, which are rows 1, 3, 5 by the shown number, get the "odd" drawable,
        // matching the 1-based numbering.
        if(position % 2 == 0){
        	vi.setBackgroundResource(R.drawable.list_backgroundcolor_odd);
		}else{
			vi.setBackgroundResource(R.drawable.list_backgroundcolor_even);
		}
        
        
        // forward the icon click to the list's item click handler
        img_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ListView) parent).performItemClick(v,position,1);
			}
		});
        
        // The update icon passes id 2 and the delete icon passes 1. DataFragment tells them apart
        // by the clicked view's id, not by this number.
        img_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ListView) parent).performItemClick(v,position,2);
			}
		});

        return vi;
    }
}
