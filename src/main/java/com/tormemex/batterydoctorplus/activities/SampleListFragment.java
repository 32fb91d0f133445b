/*
 * Shows a six-row menu whose rows carry no text, only a background drawable, with one row drawn in
 * its pressed image to mark the current choice. onActivityCreated fills a shared adapter, clicks
 * pass the row index to the hosting activity, and previousPosition remembers which row holds the
 * pressed image so the next change can restore it. changeBackgrounds lets outside code move that
 * mark.
 */
package com.tormemex.batterydoctorplus.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

public class SampleListFragment extends ListFragment{
	int position = 0;
	/**
	 * Indexed by row, both arrays need six entries in the same order, since the fill loop and
	 * every swap read the same index from each.
	 */
	int[] listItemBg = {R.drawable.usage_down, R.drawable.modes_down, R.drawable.hardware_usage_down,
			R.drawable.details_down, R.drawable.power_usage_down, R.drawable.function_down,};
	int[] listItemPressedBg = {R.drawable.usage_up, R.drawable.modes_up, R.drawable.hardware_usage_up,
			R.drawable.details_up, R.drawable.power_usage_up, R.drawable.function_up,};
	/**
	 * Static, so one adapter is shared by all instances; each onActivityCreated replaces it, and
	 * changeBackgrounds edits whichever was built last.
	 */
	static SampleAdapter adapter;
	int previousPosition=0;
	ListView sampleListView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		previousPosition=position;
		adapter = new SampleAdapter(getActivity());
		// The row equal to position gets the pressed image; with position at 0, row 0 starts
		// marked.
		for (int i=0; i<6; i++) {
			if(position==i)
				adapter.add(new SampleItem("", listItemPressedBg[i]));					
			else
				adapter.add(new SampleItem("", listItemBg[i]));	
		}
		
		sampleListView = getListView();
		sampleListView.setDivider(getResources().getDrawable(R.drawable.line));
		sampleListView.setDividerHeight(3);
		sampleListView.setAdapter(adapter);	
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		PlaySound.playClickSound(getActivity());
		// Both checks run, so a host of both types gets both calls.
		if(getActivity() instanceof BaseActivity){
			((BaseActivity)getActivity()).changeFragments(position);
		}
		if(getActivity() instanceof TabletActivity){
			((TabletActivity)getActivity()).switchContent(position);
			// The adapter's items are changed and the rows repainted from them, so a row that is
			// scrolled off screen is also right when it comes back.
			SampleAdapter rows = (SampleAdapter) l.getAdapter();
			rows.getItem(previousPosition).iconRes = listItemBg[previousPosition];
			rows.getItem(position).iconRes = listItemPressedBg[position];
			rows.notifyDataSetChanged();
			v.setBackgroundResource(listItemPressedBg[position]);			
		}	
		// Set for every host, so the next tablet click restores this row's normal image.
		this.previousPosition=position;
	}
	public class SampleAdapter extends ArrayAdapter<SampleItem> {
		public SampleAdapter(Context context) {
			super(context, 0);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the background is set on every call, not only on inflation, or
			// a reused row would keep another row's image.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.row, null);
			}	
			LinearLayout icon = (LinearLayout) convertView.findViewById(R.id.linear_layout_drawer_frame);
			icon.setBackgroundResource(getItem(position).iconRes);
			return convertView;
		}
	}
	private class SampleItem {
		public String tag;
		public int iconRes;
		public SampleItem(String tag, int iconRes) {
			this.tag = tag; 
			this.iconRes = iconRes;
		}
	}
	/**
	 * getChildAt counts only visible rows from the top of the screen, so a row off screen gives
	 * null; the resulting exception takes the catch path, which replaces both items in the adapter
	 * and sets it on the list again so every row is redrawn from the items.
	 */
	public void changeBackgrounds(int position,int previousPosition){
		try {
			
			this.getListView().getChildAt(previousPosition).setBackgroundResource(listItemBg[previousPosition]);
			this.getListView().getChildAt(position).setBackgroundResource(listItemPressedBg[position]);			
			
		} catch (Exception e) {
			e.printStackTrace();
			adapter.remove(adapter.getItem(previousPosition));
			adapter.insert(new SampleItem("", listItemBg[previousPosition]), previousPosition);					
			adapter.remove(adapter.getItem(position));
			adapter.insert(new SampleItem("", listItemPressedBg[position]), position);	
			sampleListView = getListView();
			sampleListView.setDivider(getResources().getDrawable(R.drawable.line));
			sampleListView.setDividerHeight(3);
			sampleListView.setAdapter(adapter);	
		}
		

	}
	
	public interface OnChangeFragment{
		void selectedFragment(int pos);
	}
}
