/*
 * Lists the battery optimization modes from AdapterModes and reacts when a row is tapped. A row
 * whose name starts with "Normal" opens a confirmation dialog. Any other row starts ActivityModes,
 * and showModes blocks a second launch until onResume sets it again. Pressing Apply in the dialog
 * stores "Normal" under selected_modename in the "prefs" preferences, then calls selectedMode(0)
 * on the dialog's target fragment, which marks the first row as selected. onCreateView must find
 * the list view before batteryModes attaches the adapter in onActivityCreated.
 */
package com.tormemex.batterydoctorplus.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class FragmentBatteryOptimizationModes extends Fragment implements AdapterView.OnItemClickListener,
		OnModeSelected {

	private ListView listView;
	private boolean showDialog = true;
	/**
	 * Cleared once ActivityModes is started and set again in onResume, so repeated taps before
	 * this fragment resumes start only one activity.
	 */
	private boolean showModes = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_optimization_modes,container, false);
		listView  = (ListView) view.findViewById(R.id.list_battery_optimization);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so listView is already set when the adapter and click listener
		// are attached.
		batteryModes();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		showModes = true;
	}
	
	public void batteryModes(){
		AdapterModes adapterModes = new AdapterModes(getActivity());
		listView.setAdapter(adapterModes);
		listView.setOnItemClickListener(this);
	}
	
	private void showAlertDialog(){
		MyDialogFragment frag = new MyDialogFragment();
		frag.setListner(this);
		frag.show(getFragmentManager(),"MyDialog");
	}
	
	public static class MyDialogFragment extends DialogFragment {
		Context mContext;
		OnModeSelected onModeSelected;
		public MyDialogFragment(){
			
		}

		/**
		 * The cast requires the fragment to implement OnModeSelected, otherwise it throws
		 * ClassCastException.
		 */
		public void setListner(Fragment fragment){
			onModeSelected = (OnModeSelected) fragment;
			// The fragment manager keeps the target across a recreation, which the field is not.
			setTargetFragment(fragment, 0);
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setTitle("Normal Mode");
			alertDialogBuilder.setMessage("Do you want to enable Normal Mode?");					

			alertDialogBuilder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PlaySound.playClickSound(getActivity());
					SharedPreferences prefs = getActivity().getSharedPreferences("prefs",Context.MODE_PRIVATE);
					SharedPreferences.Editor prefEdit = prefs.edit();
					prefEdit.putString("selected_modename", "Normal");
					prefEdit.commit();
					((OnModeSelected) getTargetFragment()).selectedMode(0);
					dialog.dismiss();
				}
			});
			alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PlaySound.playClickSound(getActivity());
					dialog.dismiss();
				}
			});	
			return alertDialogBuilder.create();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PlaySound.playClickSound(getActivity());
		// Each row item is read as a String, and the same name is passed on to ActivityModes.
		String modeName =  (String) parent.getItemAtPosition(position);

		// For example, a row named "Normal Mode" goes to the dialog, while any other name opens
		// its own screen.
		if(modeName.startsWith("Normal")){
			showAlertDialog();
		}else{
			if(showModes){
				Intent intent = ActivityModes.newInstance(getActivity(),modeName,this);
				startActivity(intent);
                showModes = false;
			}
		}
	}

	// Shows the selection icon only on the row of the given mode.
	private void showSelectedModeIcon(int mode){

		if(listView != null) {
			// Mode numbers match child positions, so mode 0 shows the icon on the first row and
			// hides it on rows 1 to 3.
			for (int index = 0; index < 4; index++) {
				View row = listView.getChildAt(index);
				if (index == mode)
					row.findViewById(R.id.image_selected_mode_icon).setVisibility(View.VISIBLE);
				else
					row.findViewById(R.id.image_selected_mode_icon).setVisibility(View.INVISIBLE);
			}
		}
	}
	@Override
	public void selectedMode(int mode) {
		showSelectedModeIcon(mode);
	}
}
