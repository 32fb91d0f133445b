/*
 * Lists hardware components, showing each one's share of a total power figure as a progress bar
 * and a percent label, and turns some rows into shortcuts for changing that component. getView
 * picks each row's icon and, for Wi-Fi, Bluetooth, Display, Gps and Radio, a click handler that
 * opens a control dialog or the location settings. Each dialog reads the current state when it
 * opens and writes a new state only when the user picks it. The total is copied from
 * FragmentHardwareUsage.powerConsumeRate when the adapter is built, so that value must be set
 * before construction.
 */
package com.tormemex.batterydoctorplus.activities;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AdapterHardwareList extends BaseAdapter {

    ImageView imageHardwareSettings;
    /**
     * The constructor replaces this empty list with the caller's list, which is held by reference,
     * not copied.
     */
    private List<HardwareDetails> mHardwareDetails = new ArrayList<HardwareDetails>();
    private LayoutInflater mInflater;
    /**
     * Fallback icon that setHardwareIcon uses when it is given null.
     */
    private Drawable mStdImg;
    private double totalPower=0;
    Context mContext;
    // Constructor
    public AdapterHardwareList(List<HardwareDetails> hardwareDetails, Context context) {
        mHardwareDetails = hardwareDetails;
        mInflater = LayoutInflater.from(context);
        mStdImg = context.getResources().getDrawable(
                R.drawable.ic_launcher);
        // The static value is copied once, so later changes to powerConsumeRate don't reach this
        // adapter's percentages.
        totalPower=FragmentHardwareUsage.powerConsumeRate;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mHardwareDetails.size();
    }

    @Override
    public HardwareDetails getItem(int position) {
        return mHardwareDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids can't tell the rows apart.
        return 0;
    }
    //get current Brightness value 
    int getBrightness()
    {
    	// Stays 0 when the setting can't be read, which starts the slider at its lowest position.
    	int brightness=0;
    	
    	try {
			brightness=Settings.System.getInt(mContext.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
    	
    	return brightness;
    }
    //Show Brightness Control Dialog
    void showBrightnessControlDialog(int iconID)
    {
    	// Builds a dialog with no title whose slider starts at the current system brightness.
    	// Moving the slider previews the level on this dialog's window only; the system setting is
    	// written only when apply is pressed.
    	final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_brightness_control);
		ImageView icon=(ImageView)dialog.findViewById(R.id.brightness_dialog_icon);
		icon.setImageDrawable(dialog.getContext().getResources().getDrawable(iconID));
		SeekBar sBarBrightnessControl=(SeekBar)dialog.findViewById(R.id.s_bar_brightness_control);
		final ImageButton buttonApplyBrightness=(ImageButton)dialog.findViewById(R.id.button_apply_brightness);
		buttonApplyBrightness.setImageDrawable(mContext.getResources().getDrawable(R.drawable.button_apply_hardware));
		sBarBrightnessControl.setProgress(getBrightness());
		sBarBrightnessControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, final int progress,
					boolean fromUser) {
				
				// preview the brightness on the dialog window; a zero value is raised to 0.1
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				// Scales the progress by 255: a progress of 128 gives about 0.50 and 255 gives
				// 1.0.
				float brightness = progress / (float)255;
				if(progress==0)brightness=0.1f;
				lp.screenBrightness = brightness;
				dialog.getWindow().setAttributes(lp);
				// Each change replaces the apply listener with one that holds this progress, so
				// apply writes the last value the slider reached.
				buttonApplyBrightness.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						PlaySound.playClickSound(mContext);
						Settings.System.putInt(mContext.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, progress);
						dialog.dismiss();
					}
				});
			}
		});
		
		// Until the slider moves, apply only plays the click sound and closes, leaving the system
		// brightness as it was.
		buttonApplyBrightness.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PlaySound.playClickSound(mContext);
				dialog.dismiss();
			}
		});
		dialog.show();
    }
    
    /*
     * Opens the location source settings when user clicks the GPS List Item
     * */
    void showGpsControlDialog(Context mContext)
    {
		// Starts the location source settings screen directly; no dialog is built here.
		Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
		mContext.startActivity(myIntent);
    }
    // show Wifi control dialog
    void showWifiControlDialog(int iconID)
    {
    	// The radio pair shows Wi-Fi's state when the dialog opens: that state's label turns cyan
    	// and its button is checked. Only the opposite button gets a listener, so tapping the
    	// button that is already checked does nothing.
    	final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.wificontroldialog);
        ImageView dialogImage=(ImageView)dialog.findViewById(R.id.custom_dialog_title_image);
        TextView dialogTitle=(TextView)dialog.findViewById(R.id.custom_dialog_title_text);
        dialogImage.setImageDrawable(dialog.getContext().getResources().getDrawable(iconID));
        dialogTitle.setText("Wi-Fi Control");
        
        TextView tvButtonOn=(TextView)dialog.findViewById(R.id.tv_wifi_btn_on);
        TextView tvButtonOff=(TextView)dialog.findViewById(R.id.tv_wifi_btn_off);
        final RadioButton rbOn=(RadioButton)dialog.findViewById(R.id.rb_wifi_on);
        final RadioButton rbOff=(RadioButton)dialog.findViewById(R.id.rb_wifi_off);
        final WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if(wifiManager.isWifiEnabled())
        {
        	tvButtonOn.setTextColor(dialog.getContext().getResources().getColor(R.color.CYAN));
        	rbOn.setChecked(true);
        	rbOff.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PlaySound.playClickSound(mContext);
					// Switches Wi-Fi off, unchecks the on button so the pair stays consistent,
					// then closes the dialog.
					wifiManager.setWifiEnabled(false);
					rbOn.setChecked(false);
					dialog.dismiss();
				}
			});
        }
        else
        {
        	tvButtonOff.setTextColor(dialog.getContext().getResources().getColor(R.color.CYAN));
        	rbOff.setChecked(true);
        	rbOn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PlaySound.playClickSound(mContext);
					wifiManager.setWifiEnabled(true);
					rbOff.setChecked(false);
					dialog.dismiss();
				}
			});
        }
        dialog.show();
    }
    
 // show Bluetooth control dialog
    void showBluetoothControlDialog(int iconID)
    {
    	// Reuses the Wi-Fi dialog layout and its view ids; only the title, the icon and the
    	// adapter calls differ.
    	final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.wificontroldialog);
        ImageView dialogImage=(ImageView)dialog.findViewById(R.id.custom_dialog_title_image);
        TextView dialogTitle=(TextView)dialog.findViewById(R.id.custom_dialog_title_text);
        dialogImage.setImageDrawable(dialog.getContext().getResources().getDrawable(iconID));
        dialogTitle.setText("Bluetooth Control");
        
        TextView tvButtonOn=(TextView)dialog.findViewById(R.id.tv_wifi_btn_on);
        TextView tvButtonOff=(TextView)dialog.findViewById(R.id.tv_wifi_btn_off);
        final RadioButton rbOn=(RadioButton)dialog.findViewById(R.id.rb_wifi_on);
        final RadioButton rbOff=(RadioButton)dialog.findViewById(R.id.rb_wifi_off);
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter.isEnabled())
        {
        	tvButtonOn.setTextColor(dialog.getContext().getResources().getColor(R.color.CYAN));
        	rbOn.setChecked(true);
        	rbOff.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PlaySound.playClickSound(mContext);
					// The adapter's enable and disable calls return before the radio finishes
					// switching, so the state may still be changing when the dialog closes.
					mBluetoothAdapter.disable();
					rbOn.setChecked(false);
					dialog.dismiss();
				}
			});
        }
        else
        {
        	tvButtonOff.setTextColor(dialog.getContext().getResources().getColor(R.color.CYAN));
        	rbOff.setChecked(true);
        	rbOn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PlaySound.playClickSound(mContext);
					mBluetoothAdapter.enable();
					rbOff.setChecked(false);
					dialog.dismiss();
				}
			});
        }
        dialog.show();
    }
    
    // show MobileData control dialog
    void showMobileDataControlDialog(int iconID)
    {
    
    	// Same layout and on/off logic as the Wi-Fi dialog, with the state read and written
    	// through ServiceActiveMode.
    	final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.wificontroldialog);
        ImageView dialogImage=(ImageView)dialog.findViewById(R.id.custom_dialog_title_image);
        TextView dialogTitle=(TextView)dialog.findViewById(R.id.custom_dialog_title_text);
        dialogImage.setImageDrawable(dialog.getContext().getResources().getDrawable(iconID));
        dialogTitle.setText("MobileData\\Radio Control");
        
        TextView tvButtonOn=(TextView)dialog.findViewById(R.id.tv_wifi_btn_on);
        TextView tvButtonOff=(TextView)dialog.findViewById(R.id.tv_wifi_btn_off);
        final RadioButton rbOn=(RadioButton)dialog.findViewById(R.id.rb_wifi_on);
        final RadioButton rbOff=(RadioButton)dialog.findViewById(R.id.rb_wifi_off);
      
       // The state is read once, when the dialog opens, and it alone decides which button gets a
       // listener.
       boolean mobileDataState= new ServiceActiveMode().isMobileDataEnabled(dialog.getContext());
        
       if(mobileDataState)
        {
        	tvButtonOn.setTextColor(dialog.getContext().getResources().getColor(R.color.CYAN));
        	rbOn.setChecked(true);
        	rbOff.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PlaySound.playClickSound(mContext);
					// A new ServiceActiveMode is created for each call and given the dialog's
					// context.
					new ServiceActiveMode().setMobileDataEnabled(dialog.getContext(), false);
					rbOn.setChecked(false);
					dialog.dismiss();
				}
			});
        }
        else
        {
        	tvButtonOff.setTextColor(dialog.getContext().getResources().getColor(R.color.CYAN));
        	rbOff.setChecked(true);
        	rbOn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PlaySound.playClickSound(mContext);
					new ServiceActiveMode().setMobileDataEnabled(dialog.getContext(), true);
					rbOff.setChecked(false);
					dialog.dismiss();
				}
			});
        }
        dialog.show();
    }
    
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        HardwareViewHolder hardwareViewHolder;
        // Rows are inflated only when there is none to reuse; a reused row gets its cached views
        // back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.rowlayout_hardware, null);
            hardwareViewHolder = new HardwareViewHolder();
            hardwareViewHolder.mTitle = (TextView) convertView
                    .findViewById(R.id.hardwareName);
            hardwareViewHolder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.hardwareProgressBar);
            hardwareViewHolder.hardwareImage = (ImageView) convertView
                    .findViewById(R.id.hardwareImage);
            hardwareViewHolder.mPercent = (TextView) convertView
                    .findViewById(R.id.hardware_percent);

            convertView.setTag(hardwareViewHolder);
        } else {
            hardwareViewHolder = (HardwareViewHolder) convertView.getTag();
        }
        HardwareDetails hardwareDetail = getItem(position);
        hardwareViewHolder.setHardwareName(hardwareDetail.getHardwareName());
        // A recycled row drops the control of the item it showed before; CPU and Sensors have none.
        convertView.setOnClickListener(null);
        // The first four names are compared with ==, so a row matches only when getHardwareName
        // returns the same String object as the literal here, such as a shared constant; Sensors
        // and Radio compare by content with equals. A name that matches none keeps the icon its
        // reused row already showed, or the layout's icon on a new row.
        if (hardwareDetail.getHardwareName()=="Wi-Fi") {
        	hardwareViewHolder.setHardwareIcon(mContext.getResources().getDrawable(R.drawable.wifi1));
        	convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PlaySound.playClickSound(mContext);
					showWifiControlDialog(R.drawable.wifi1);
				}
			});
			
		}
        if (hardwareDetail.getHardwareName()=="Bluetooth") {
        	hardwareViewHolder.setHardwareIcon(mContext.getResources().getDrawable(R.drawable.bluetooth1));
        	convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PlaySound.playClickSound(mContext);
					showBluetoothControlDialog(R.drawable.bluetooth1);
				}
			});
			
		}
		// CPU gets an icon but no click handler, so tapping its row does nothing.
		if (hardwareDetail.getHardwareName()=="CPU") {
			hardwareViewHolder.setHardwareIcon(mContext.getResources().getDrawable(R.drawable.cpu));
		}
		
		if (hardwareDetail.getHardwareName()=="Display") {
			hardwareViewHolder.setHardwareIcon(mContext.getResources().getDrawable(R.drawable.display));
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PlaySound.playClickSound(mContext);
					showBrightnessControlDialog(R.drawable.display);
				}
			});
		}
		// The Gps row goes straight to the system location settings rather than to an on/off
		// dialog.
		if (hardwareDetail.getHardwareName()=="Gps") {
			hardwareViewHolder.setHardwareIcon(mContext.getResources().getDrawable(R.drawable.gps));
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PlaySound.playClickSound(mContext);
					showGpsControlDialog(mContext);
				}
			});
		}
		if (hardwareDetail.getHardwareName().equals("Sensors")) {
			hardwareViewHolder.setHardwareIcon(mContext.getResources().getDrawable(R.drawable.sensor));
		}
		if (hardwareDetail.getHardwareName().equals("Radio")) {
			hardwareViewHolder.setHardwareIcon(mContext.getResources().getDrawable(R.drawable.radio));
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PlaySound.playClickSound(mContext);
					showMobileDataControlDialog(R.drawable.radio);
				}
			});
		}
		// share of the total power, at least 1 percent
		double fractionPower=(hardwareDetail.getPowerUsage()/totalPower)*100;
		// Floored: usage 3.7 of a 50 total gives 7.4, shown as 7; usage 0.2 gives 0.4, raised to
		// 1. A zero total with zero usage gives NaN, which casts to 0 and is also shown as 1.
		int intPower=(int)Math.floor(fractionPower);
		if(intPower<1)intPower=1;
		// The same whole percent feeds both the bar and the label, so the two always agree.
		hardwareViewHolder.setProgress(intPower);
		hardwareViewHolder.setPercent(intPower);
       
        return convertView;
    }

    /**
     * Caches one row's views; getView fills the fields directly when it inflates a row.
     */
    public class HardwareViewHolder {
        private TextView mTitle;
        private TextView mPercent;
        private ProgressBar mProgressBar;
        private ImageView hardwareImage;

        void setHardwareName(String hardwareName) {
            mTitle.setText(hardwareName);
        }

        void setProgress(int progress) {
            mProgressBar.setProgress(progress);
        }

        void setPercent(int percent) {
            // A percent of 7 is shown as "(7%)".
            mPercent.setText("("+Integer.toString(percent) + "%)");
        }


        void setHardwareIcon(Drawable icon) {
            // A null icon falls back to the launcher drawable loaded in the constructor, so a row
            // never keeps a stale icon through this call.
            if (icon != null) {
                hardwareImage.setImageDrawable(icon);
            } else {

                hardwareImage.setImageDrawable(mStdImg);

            }
        }
    }
}
