/*
 * Lists the records of one survey and lets the user delete one after confirmation, edit one, or
 * add a new one in EntryRecordActivity. The survey id comes from the intent extras. The list is
 * reloaded from Record, with a fresh DataAdapter, in onCreateView, in onResume and after each
 * delete. Icon taps reach the list's item listener through DataAdapter's performItemClick and are
 * told apart by the tapped view's id. When an add returns with request code 101, the host
 * SurveyActivity's action bar selection is changed to item 0 and then to item 1.
 */
package com.torreren.coralwatch.apps.surveyFragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.torreren.coralwatch.apps.R;
import com.torreren.coralwatch.apps.SurveyActivity;
import com.torreren.coralwatch.apps.entry.EntryRecordActivity;
import com.torreren.coralwatch.model.Record;
import com.torreren.coralwatch.model.Survey;

import java.util.ArrayList;
import java.util.HashMap;

public class DataFragment extends Fragment {

	Survey survey;
	DataAdapter adapter;
	Button btn_add;
	String id_anggota;
	ListView list;
	private String surveyId;

	Record record = null;
	/**
	 * The listeners read this field when they are clicked, so they always use the list most
	 * recently loaded.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.data, container, false);

		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {

			surveyId = extras.getString("surveyId");
		}

		list = (ListView) rootView.findViewById(R.id.list);
		
		
		record = new Record(this.getActivity().getApplicationContext());
		record.setSurveyId(Long.parseLong(surveyId));
		
		data = record.getRecordList(surveyId);
		adapter = new DataAdapter(this.getActivity(), data, "id", "coralType", "lightest", "darkest");
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				
				// DataAdapter passes the tapped icon as the view, so its id picks the action; any
				// other view id does nothing.
				switch (view.getId()) {
				case R.id.img_delete:
					
					// Delete
					HashMap<String, String> temp = new HashMap<String, String>();
					temp = data.get(position);
					// Stored in a final local so the dialog's button listener can read it later.
					final String idData = temp.get("id");
						
					AlertDialog.Builder builder = new AlertDialog.Builder(DataFragment.this.getActivity());
			        builder.setTitle(DataFragment.this.getString(R.string.data_delete_title));
			        builder.setMessage(DataFragment.this.getString(R.string.data_delete_mesaage));
			        builder.setPositiveButton(DataFragment.this.getString(R.string.data_delete_yes), new DialogInterface.OnClickListener() {
			               
						public void onClick(DialogInterface dialog, int which) {
			                
			    
			                Record record = new Record(DataFragment.this.getActivity());
					
			                record.delete(idData);
			                // Reloading after the delete keeps positions in line with the rows
			                // shown, because a later tap indexes data by position.
			                data = record.getRecordList(surveyId);
			                adapter = new DataAdapter(DataFragment.this.getActivity(), data, "id","coralType","lightest", "darkest");
			        		list.setAdapter(adapter);
			            }
					});
			        builder.setNegativeButton(DataFragment.this.getString(R.string.data_delete_no), new DialogInterface.OnClickListener() {
			                
			            public void onClick(DialogInterface dialog, int which) {
			                
			            }
					});
			        builder.show();
					break;
				case R.id.img_update:
					Intent inte = new Intent(getActivity()
							.getApplicationContext(),EntryRecordActivity.class);
					String recordId ="";
					
					HashMap<String, String> row  = new HashMap<String, String>();
					
					row = data.get(position);
					recordId = row.get("id");
					
					inte.putExtra("demoStatus", false);
					inte.putExtra("surveyId", surveyId);
					inte.putExtra("recordId", recordId);
					inte.putExtra("addStatus", false);
					// Matches the 1-based number shown for that row in the list.
					inte.putExtra("recordNumber", position+1);
					
					startActivity(inte);
					break;
				
				}
				
			}
		});

		
		btn_add = (Button) rootView.findViewById(R.id.btn_add);
		btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				Intent i = new Intent(
						getActivity().getApplicationContext(),
						EntryRecordActivity.class);

				i.putExtra("demoStatus", false);
				i.putExtra("surveyId", surveyId);
				i.putExtra("addStatus", false);
				int recordNumber;
				
				// The new record is numbered one past the existing ones, for example 3 records
				// give 4. An empty list gives 1, the same value 1 + 0 would give.
				if(data.size() > 0){
					recordNumber= 1 + data.size();
				}
				else{
					recordNumber = 1;
				}
				
				i.putExtra("recordNumber", recordNumber);

				// Request code 101 is the one onActivityResult checks for.
				startActivityForResult(i, 101);

				
			}
		});
		
		return rootView;

	}

	public void setId(String id) {
        this.surveyId=id;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloading on each resume shows records changed in EntryRecordActivity after an edit
		// returns.
		record = new Record(this.getActivity().getApplicationContext());
		record.setSurveyId(Long.parseLong(surveyId));
		data = record.getRecordList(surveyId);
        adapter = new DataAdapter(this.getActivity(), data, "id", "coralType", "lightest", "darkest");
		list.setAdapter(adapter);
		
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Runs for request 101 whatever the resultCode is. The host must be a SurveyActivity, or
		// the cast fails.
		if (requestCode == 101) {
			((SurveyActivity) this.getActivity()).getActionBar().setSelectedNavigationItem(0);
			((SurveyActivity) this.getActivity()).getActionBar().setSelectedNavigationItem(1);
		
		}


	}



}
