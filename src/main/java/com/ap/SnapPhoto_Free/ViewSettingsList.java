/*
 * Shows one list of camera setting choices, chosen by the "setting" extra of the launching Intent,
 * and stores the tapped choice in the default SharedPreferences before closing. onCreate fills the
 * list through fillSettings and schedules a three-second Timer whose task posts killList to the
 * main-thread Handler; killList fades the list out and finishes the activity when the animation
 * ends. The scroll listener set in onStart cancels that timer once scrolling is seen and schedules
 * a fresh one on the next scroll state change. whichSetting drives both fillSettings and the click
 * handler, so each setting number must map to the same rows in both.
 */
package com.ap.SnapPhoto_Free;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;

import java.util.Timer;
import java.util.TimerTask;

public class ViewSettingsList extends ListActivity {
	protected String pressed;
	/**
	 * Counts onScroll callbacks since the last onStart; the timer is cancelled only once this
	 * reaches 2, that is, on the third callback.
	 */
	protected int count;
	private Thread background = null;
	/**
	 * Setting number 1 to 9; any other value gets a null adapter and an empty list.
	 */
	private int whichSetting;
	private Handler handler;
	private SharedPreferences mPreferences;
	private Timer timer;
	/**
	 * True while a scheduled timer is pending; the scroll listener reads it to decide whether to
	 * cancel or to replace the timer.
	 */
	private boolean onTimer;
	private Animation fadeOut;
	private boolean built;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**
		 * Turn off title bar.
		 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.settingslist);

		Intent current = getIntent();

		// Falls back to 1, the quality list, when the Intent carries no "setting" extra.
		whichSetting = current.getIntExtra("setting", 1);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Final so the anonymous click listener can capture it; every branch writes into this one
		// editor and it is committed once after the switch.
		final Editor mPrefEditor = mPreferences.edit();

		handler = new Handler();
		fillSettings();
		timer = new Timer();
		onTimer = true;
		startTimer();
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.alpha_out);

		getListView().setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions are rows of the array that fillSettings loaded for the same
				// whichSetting. A position with no case writes nothing, but the commit and finish
				// below still run. Example: setting 1, row 3 stores "65", since quality rises by 5
				// from "50" at row 0.
				switch (whichSetting) {
				case 1:
					switch (position) {
					case 0:
						mPrefEditor.putString("quality", "50");
						break;
					case 1:
						mPrefEditor.putString("quality", "55");
						break;
					case 2:
						mPrefEditor.putString("quality", "60");
						break;
					case 3:
						mPrefEditor.putString("quality", "65");
						break;
					case 4:
						mPrefEditor.putString("quality", "70");
						break;
					case 5:
						mPrefEditor.putString("quality", "75");
						break;
					case 6:
						mPrefEditor.putString("quality", "80");
						break;
					case 7:
						mPrefEditor.putString("quality", "85");
						break;
					case 8:
						mPrefEditor.putString("quality", "90");
						break;
					case 9:
						mPrefEditor.putString("quality", "95");
						break;
					case 10:
						mPrefEditor.putString("quality", "100");
						break;
					}
					break;
				case 2:
					switch (position) {
					case 0:
						mPrefEditor.putString("whitebalance", "auto");
						break;
					case 1:
						mPrefEditor.putString("whitebalance", "custom");
						break;
					case 2:
						mPrefEditor.putString("whitebalance", "incandescent");
						break;
					case 3:
						mPrefEditor.putString("whitebalance", "fluorescent");
						break;
					case 4:
						mPrefEditor.putString("whitebalance", "daylight");
						break;
					case 5:
						mPrefEditor.putString("whitebalance", "cloudy");
						break;
					case 6:
						mPrefEditor.putString("whitebalance", "twilight");
						break;
					case 7:
						mPrefEditor.putString("whitebalance", "shade");
						break;
					}
					break;
				case 3:
					switch (position) {
					case 0:
						mPrefEditor.putString("effect", "off");
						break;
					case 1:
						mPrefEditor.putString("effect", "mono");
						break;
					case 2:
						mPrefEditor.putString("effect", "negative");
						break;
					case 3:
						mPrefEditor.putString("effect", "solarize");
						break;
					case 4:
						mPrefEditor.putString("effect", "sepia");
						break;
					case 5:
						mPrefEditor.putString("effect", "posterize");
						break;
					case 6:
						mPrefEditor.putString("effect", "whiteboard");
						break;
					case 7:
						mPrefEditor.putString("effect", "blackboard");
						break;
					case 8:
						mPrefEditor.putString("effect", "aqua");
						break;
					}
					break;
				case 4:
					switch (position) {
					case 0:
						mPrefEditor.putString("nightshot", "1");
						break;
					case 1:
						mPrefEditor.putString("nightshot", "0");
						break;
					}
					break;
				case 5:
					switch (position) {
					case 0:
						mPrefEditor.putString("timer", "0");
						break;
					case 1:
						mPrefEditor.putString("timer", "5");
						break;
					case 2:
						mPrefEditor.putString("timer", "10");
						break;
					case 3:
						mPrefEditor.putString("timer", "15");
						break;
					case 4:
						mPrefEditor.putString("timer", "20");
						break;
					case 5:
						mPrefEditor.putString("timer", "25");
						break;
					case 6:
						mPrefEditor.putString("timer", "30");
						break;
					}
					break;
				case 6:
					switch (position) {
					case 0:
						// The stored value is not the row index: row 1 stores "0" and row 2 stores
						// "2".
						mPrefEditor.putString("focus", "1");
						break;
					case 1:
						mPrefEditor.putString("focus", "0");
						break;
					case 2:
						mPrefEditor.putString("focus", "2");
						break;
					}
					break;
				case 7:
					switch (position) {
					case 0:
						// Rows 0, 1 and 2 store "1", "2" and "4".
						mPrefEditor.putString("picsize", "1");
						break;
					case 1:
						mPrefEditor.putString("picsize", "2");
						break;
					case 2:
						mPrefEditor.putString("picsize", "4");
						break;
					}
					break;
				case 8:
					//Photobooth Mode
					switch (position) {
					case 0:
						//Enable
						mPrefEditor.putBoolean("boothMode", true);
						break;
					case 1:
						//Disable
						mPrefEditor.putBoolean("boothMode", false);
						break;
					}
					break;
				case 9:
					//Stable Image Detection
					switch (position) {
					case 0:
						//Enable
						mPrefEditor.putBoolean("stableDetect", true);
						break;
					case 1:
						//Disable
						mPrefEditor.putBoolean("stableDetect", false);
						break;
					}
					break;
				}
				// commit writes synchronously, so the value is saved before finish closes the
				// activity.
				mPrefEditor.commit();
				finish();
			}
		});
	}

	private void applyAnimation(Animation anim) {

		// Keeps the list at the animation's end state until finish takes effect, so it does not
		// snap back to its original look.
		anim.setFillAfter(true);
		anim.setAnimationListener(new AnimationListener() {

			public void onAnimationEnd(Animation arg0) {
				finish();
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationStart(Animation arg0) {
			}

		});

		// The activity closes only from onAnimationEnd, after this animation completes.
		getListView().startAnimation(anim);
	}

	public void killList() {
		// A cancelled java.util.Timer cannot schedule again, which is why the scroll listener
		// builds a new Timer before restarting.
		timer.cancel();
		applyAnimation(fadeOut);
	}

	public void startTimer() {
		// One-shot task with a 3000 ms delay. It runs on the Timer's own thread, so it posts to
		// the Handler created in onCreate to reach the main thread before touching views.
		timer.schedule(new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						killList();
					}
				});
			}
		}, 3000);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reset on every start, so the three-callback threshold applies afresh each time the
		// activity becomes visible.
		count = 0;

		getListView().setOnScrollListener(new OnScrollListener() {

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Trace: callbacks with count 0 and 1 only increment; the third, with count 2,
				// cancels the timer and clears onTimer. count keeps rising afterwards, so once the
				// timer is restarted, the next onScroll cancels it again.
				if (onTimer)
					if (count >= 2)
					{
						timer.cancel();
						onTimer = false;
					}
				count++;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Runs on any scroll state change, including the start of a new scroll, and only
				// when the timer was cancelled. It replaces the cancelled Timer and restarts the
				// three-second countdown.
				if (!onTimer) {
					timer = new Timer();
					startTimer();
					onTimer = true;
				}
			}

		});
	}

	public void fillSettings() {
		final ArrayAdapter<?> adapter;
		// The row order of each array resource here must match the position cases in the click
		// handler for the same setting number.
		switch (whichSetting) {
		case 1:
			adapter = ArrayAdapter.createFromResource(this, R.array.qualityEnt,
					android.R.layout.simple_list_item_1);

			setListAdapter(adapter);
			break;
		case 2:
			adapter = ArrayAdapter.createFromResource(this, R.array.whitebalance_items,
					android.R.layout.simple_list_item_1);

			setListAdapter(adapter);
			break;

		case 3:
			adapter = ArrayAdapter.createFromResource(this, R.array.effects_items,
					android.R.layout.simple_list_item_1);

			setListAdapter(adapter);
			break;
		case 4:
			adapter = ArrayAdapter.createFromResource(this, R.array.nightshot_items,
					android.R.layout.simple_list_item_1);

			setListAdapter(adapter);
			break;
		case 5:
			adapter = ArrayAdapter.createFromResource(this, R.array.timer_items,
					android.R.layout.simple_list_item_1);

			setListAdapter(adapter);
			break;
		case 6:
			adapter = ArrayAdapter.createFromResource(this, R.array.focus_items_norm,
					android.R.layout.simple_list_item_1);

			setListAdapter(adapter);
			break;
		case 7:
			adapter = ArrayAdapter.createFromResource(this, R.array.picsize_items,
					android.R.layout.simple_list_item_1);
			setListAdapter(adapter);
			break;
		case 8:
			//Photobooth Mode
			adapter = ArrayAdapter.createFromResource(this, R.array.photobooth_items,
					android.R.layout.simple_list_item_1);
			setListAdapter(adapter);
			break;
		case 9:
			//Stable Detection Mode
			adapter = ArrayAdapter.createFromResource(this, R.array.stablemode_items,
					android.R.layout.simple_list_item_1);
			setListAdapter(adapter);
			break;
		default:
			// With no adapter the list is empty and no row can be tapped, so the timer is then the
			// only way this code closes the activity.
			setListAdapter(null);
			break;
		}
	}

}
