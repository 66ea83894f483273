/*
 * Camera settings screen loaded from a preference XML, in which each list shows its current choice
 * as its summary. Checkboxes enable or disable the items that depend on them: prefix mode the
 * prefix message, and booth mode the number of pictures. stableDetect swaps the focus list between
 * two entry sets. Every change listener stores the new value itself through setValue or setChecked
 * and returns false, which skips the framework's own update, so those calls are what persist a
 * change. The override button setting is checked only after the user confirms a dialog.
 */
package com.ap.SnapPhoto_Free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;

public class CameraSettings extends PreferenceActivity
{
	protected static final String PREF_CHANGE = "com.ap.SnapPhoto.UNSTABLE_PHONE";

	private CheckBoxPreference mCamMode;
	private CheckBoxPreference mOverrideMode;
	private CheckBoxPreference mPrefixMode;
	private CheckBoxPreference mBoothMode;
	private EditTextPreference mPrefixMsg;
	private ListPreference mQualityPref;
	private ListPreference mWhitebalancePref;
	private ListPreference mEffectsPref;
	private ListPreference mNightShotPref;
	private ListPreference mTimerPref;
	private ListPreference mAntiBandingPref;
	private ListPreference mFocusMode;
	private ListPreference mPicSizePref;
	private ListPreference mNumPicsPref;
	private Preference mAboutPref;
	
	private Intent broadcastPrefChange = new Intent(PREF_CHANGE);
	private String mModeText = "";

	/**
	 * Being protected, a subclass can override this to load a different preference XML.
	 */
	protected int resourceId()
	{
		return R.xml.camera_preferences;
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		addPreferencesFromResource(resourceId());
		
		mCamMode = (CheckBoxPreference)findPreference("stableDetect");
		
		mQualityPref = (ListPreference) findPreference("quality");
		// getEntry returns the label paired with the stored value, so at startup the summary shows
		// the readable choice.
		mQualityPref.setSummary(mQualityPref.getEntry());
		mWhitebalancePref = (ListPreference) findPreference("whitebalance");
		mWhitebalancePref.setSummary(mWhitebalancePref.getEntry());
		mEffectsPref = (ListPreference) findPreference("effect");
		mEffectsPref.setSummary(mEffectsPref.getEntry());
		mNightShotPref = (ListPreference) findPreference("nightshot");
		mNightShotPref.setSummary(mNightShotPref.getEntry());
		mAntiBandingPref = (ListPreference) findPreference("antibanding");
		mAntiBandingPref.setSummary(mAntiBandingPref.getEntry());
		mPicSizePref = (ListPreference) findPreference("picsize");
		mPicSizePref.setSummary(mPicSizePref.getEntry());
		mTimerPref = (ListPreference) findPreference("timer");
		mTimerPref.setSummary(mTimerPref.getEntry());
		mNumPicsPref = (ListPreference) findPreference("numPics");
		// For example, an entry of "6" gives the summary "Photobooth will take 6 pictures".
		mNumPicsPref.setSummary("Photobooth will take "+mNumPicsPref.getEntry()+" pictures");
		mAboutPref = findPreference("about"); 
		
		mFocusMode = (ListPreference) findPreference("focus");
		// The focus list is loaded with the arrays of the mode that stableDetect holds.
		if (mCamMode.isChecked())
		{
			mFocusMode.setEntries(R.array.focus_items_stbl);
			mFocusMode.setEntryValues(R.array.focus_vals_stbl);
		}
		else
		{
			mFocusMode.setEntries(R.array.focus_items_norm);
			mFocusMode.setEntryValues(R.array.focus_vals_norm);
		}
		mFocusMode.setDefaultValue("1");
		// The summary is the label of the stored value within whichever focus array was just
		// loaded.
		mFocusMode.setSummary(mFocusMode.getEntry());
		
		mPrefixMode = (CheckBoxPreference)findPreference("prefixMode");
		mBoothMode  = (CheckBoxPreference)findPreference("boothMode");
		mPrefixMsg = (EditTextPreference)findPreference("prefixMsg");
		
		// The prefix message can be edited only while prefix mode is on; the number-of-pictures
		// list below follows booth mode the same way.
		if (mPrefixMode.isChecked())
		{
			mPrefixMsg.setEnabled(true);
		}
		else
		{
			mPrefixMsg.setEnabled(false);
		}
		
		if (mBoothMode.isChecked())
		{
			mNumPicsPref.setEnabled(true);
		}
		else
		{
			mNumPicsPref.setEnabled(false);
		}
		
		mBoothMode.setOnPreferenceChangeListener
		(new Preference.OnPreferenceChangeListener()
		{
			@Override			
			public boolean onPreferenceChange (Preference pref, Object newValue)
			{
				// newValue is the proposed checkbox state as a Boolean; setChecked stores it,
				// because returning false stops the framework from doing so.
				if ((Boolean)newValue)
				{
					mNumPicsPref.setEnabled(true);
					mBoothMode.setChecked(true);
				}
				else
				{
					mNumPicsPref.setEnabled(false);
					mBoothMode.setChecked(false);
				}
				return false;
			}
		});
		
		mPrefixMode.setOnPreferenceChangeListener
		(new Preference.OnPreferenceChangeListener()
		{
			@Override			
			public boolean onPreferenceChange (Preference pref, Object newValue)
			{
				if ((Boolean)newValue)
				{
					mPrefixMsg.setEnabled(true);
					mPrefixMode.setChecked(true);
				}
				else
				{
					mPrefixMsg.setEnabled(false);
					mPrefixMode.setChecked(false);
				}
				return false;
			}
		});
		
		mOverrideMode = (CheckBoxPreference)findPreference("overrideButton");
		
		mOverrideMode.setOnPreferenceChangeListener
		(new Preference.OnPreferenceChangeListener()
		{
			@Override			
			public boolean onPreferenceChange (Preference pref, Object newValue)
			{
				if ((Boolean)newValue)
				{
			        // Turning the option on shows a notice first; the box is checked only when OK
			        // is pressed, so closing the dialog any other way leaves it unchecked.
			        final AlertDialog mAlert = new AlertDialog.Builder(CameraSettings.this).create();
			        // create the dialog.

			        mAlert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			        mAlert.setTitle("Attention");
			        mAlert.setIcon(R.drawable.stablecamera);
			        mAlert.setMessage("This will make SnapPhoto start when the camera button is pressed");
			        mAlert.setButton("OK", new DialogInterface.OnClickListener()
			        {
			            public void onClick(DialogInterface dialog, int which)
			            {
			            	mOverrideMode.setChecked(true);
			                mAlert.cancel();
			            }
			        });
			        mAlert.show();
				}
				else
				{
					// Turning the option off takes effect at once, with no dialog.
					mOverrideMode.setChecked(false);
				}
				return false;
			}
		});
		
		mAboutPref.setOnPreferenceClickListener
		(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
		        final AlertDialog mAlert = new AlertDialog.Builder(CameraSettings.this).create();
		        // create the dialog.

		        mAlert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		        mAlert.setTitle("About");
		        mAlert.setIcon(R.drawable.stablecamera);
		        // The dialog body is the about layout, inflated with no parent.
		        mAlert.setView(getLayoutInflater()
		        .inflate(R.layout.about, null));
		        mAlert.setButton("OK", new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int which)
		            {
		                mAlert.cancel();
		            }
		        });
		        mAlert.show();
				// Returning false reports the click as unhandled, so the preference's default
				// click handling also runs.
				return false;
			}
		});
		
		mQualityPref.setOnPreferenceChangeListener
		(new Preference.OnPreferenceChangeListener()
		{
			@Override			
			public boolean onPreferenceChange (Preference pref, Object newValue)
			{
				// This summary shows the raw value string, whereas nightshot, picsize and focus
				// call setValue first and then show the label from getEntry.
				mQualityPref.setSummary((CharSequence)newValue);
				mQualityPref.setValue((String)newValue);
				return false;
			}
		});
		
		mNumPicsPref.setOnPreferenceChangeListener
		(new Preference.OnPreferenceChangeListener()
		{
			@Override			
			public boolean onPreferenceChange(Preference pref, Object newValue)
			{
				// The summary uses newValue directly, for example "Photobooth will take 4
				// pictures".
				String picInfo = "Photobooth will take "+newValue+" pictures";
				mNumPicsPref.setSummary(picInfo);
				mNumPicsPref.setValue((String)newValue);
				return false;
			}
		});

		mEffectsPref.setOnPreferenceChangeListener
		(new Preference.OnPreferenceChangeListener()
		{
			@Override			
			public boolean onPreferenceChange (Preference pref, Object newValue)
			{
				mEffectsPref.setSummary((CharSequence)newValue);
				mEffectsPref.setValue((String)newValue);
				return false;
			}
		});

		mWhitebalancePref.setOnPreferenceChangeListener
		(new Preference.OnPreferenceChangeListener()
		{
			@Override			
			public boolean onPreferenceChange (Preference pref, Object newValue)
			{
				mWhitebalancePref.setSummary((CharSequence)newValue);
				mWhitebalancePref.setValue((String)newValue);
				return false;
			}
		});

		mNightShotPref.setOnPreferenceChangeListener
		(new Preference.OnPreferenceChangeListener()
		{
			@Override			
			public boolean onPreferenceChange (Preference pref, Object newValue)
			{
				// setValue runs first so that getEntry returns the label of the new choice.
				mNightShotPref.setValue((String)newValue);
				mNightShotPref.setSummary(mNightShotPref.getEntry());
				return false;
			}
		});

		mAntiBandingPref.setOnPreferenceChangeListener
		(new Preference.OnPreferenceChangeListener()
		{
			@Override			
			public boolean onPreferenceChange (Preference pref, Object newValue)
			{
				mAntiBandingPref.setSummary((CharSequence)newValue);
				mAntiBandingPref.setValue((String)newValue);
				return false;
			}
		});

		mTimerPref.setOnPreferenceChangeListener
		(new Preference.OnPreferenceChangeListener()
		{
			@Override			
			public boolean onPreferenceChange (Preference pref, Object newValue)
			{
				mTimerPref.setSummary((CharSequence)newValue);
				mTimerPref.setValue((String)newValue);
				return false;
			}
		});

		mPicSizePref.setOnPreferenceChangeListener
		(new Preference.OnPreferenceChangeListener()
		{
			@Override			
			public boolean onPreferenceChange (Preference pref, Object newValue)
			{
				mPicSizePref.setValue((String)newValue);
				mPicSizePref.setSummary(mPicSizePref.getEntry());
				return false;
			}
		});

		mCamMode.setOnPreferenceChangeListener
		(new Preference.OnPreferenceChangeListener()
		{
			@Override			
			public boolean onPreferenceChange (Preference pref, Object newValue)
			{
				// Entries and values are swapped together so their indices stay paired.
				if ((Boolean)newValue)
				{
					mFocusMode.setEntries(R.array.focus_items_stbl);
					mFocusMode.setEntryValues(R.array.focus_vals_stbl);
				}
				else
				{
					mFocusMode.setEntries(R.array.focus_items_norm);
					mFocusMode.setEntryValues(R.array.focus_vals_norm);
				}
				// Reset the focus mode to the first value of the new list.
				mFocusMode.setDefaultValue("1");
				mFocusMode.setValue("1");
				// The summary now shows the label that the new list pairs with "1".
				mFocusMode.setSummary(mFocusMode.getEntry());
				// The checkbox is stored last, after the focus list has been rebuilt.
				mCamMode.setChecked((Boolean)newValue);
				return false;
			}
		});
		
		mFocusMode.setOnPreferenceChangeListener
		(new Preference.OnPreferenceChangeListener()
		{
			@Override			
			public boolean onPreferenceChange (Preference pref, Object newValue)
			{
				mFocusMode.setValue((String)newValue);
				mFocusMode.setSummary(mFocusMode.getEntry());
				return false;
			}
		});
	}
}
