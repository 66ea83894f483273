/*
 * Shows the temporary photobooth shots one at a time and lets the user keep or discard each. At
 * creation it builds a list of numPics temp JPEG paths, 6 by default, and shows the first.
 * Horizontal flings move through that list, each one running a slide-out/slide-in animation pair.
 * Saving reads the file into memory and passes the bytes with an optional prefix to an
 * ImageCapture from a booth-mode SnapCamera, then deletes the file. Saving and discarding both
 * drop the entry, keep currentImg in range and finish the activity once the list is empty, and
 * Back deletes every remaining temp file before finishing.
 */
package com.ap.SnapPhoto_Free;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class BoothGallery extends Activity implements GestureDetector.OnGestureListener
{
	/**
	 * Paths of the booth images still under review; entries are removed as each is saved or
	 * discarded, so the size shrinks from numPics toward zero.
	 */
	private ArrayList<Uri> uriArray= new ArrayList<Uri>();
	/**
	 * Index into uriArray of the image on screen; reset to 0 when a removal leaves it past the
	 * end.
	 */
	private int currentImg;
	private Button deleteButton, saveButton;
	private Animation slideInLeft, slideOutLeft, slideInRight, slideOutRight;
	private SnapCamera.ImageCapture mImageCapture;
	private ImageView imgV;
	private GestureDetector gestureScanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.gallery_booth);
		imgV = (ImageView) findViewById(R.id.boothprev_0);
		// Receives the touches forwarded by onTouchEvent and calls back this activity's listener
		// methods, of which only onFling acts.
		gestureScanner = new GestureDetector(this);
		
        slideInLeft = AnimationUtils.loadAnimation(this,R.anim.slide_left_in);
        slideOutLeft = AnimationUtils.loadAnimation(this,R.anim.slide_left_out);
        slideInRight = AnimationUtils.loadAnimation(this,R.anim.slide_right_in);
        slideOutRight = AnimationUtils.loadAnimation(this,R.anim.slide_right_out);
        
		deleteButton = (Button)findViewById(R.id.discard);
		saveButton = (Button)findViewById(R.id.save);
		
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The SnapCamera instance is used here only to create the inner ImageCapture; booth mode
		// and the preferences are set on it first so the capture object is built from that state.
		SnapCamera snapCam = new SnapCamera();

		snapCam.isBoothMode = true;
		snapCam.mPreferences = mPreferences;
		mImageCapture = snapCam.new ImageCapture();
		
		// The count is stored as a string preference, so it is parsed; a non-numeric value would
		// throw NumberFormatException here.
		int numBoothPics = Integer.valueOf(mPreferences.getString("numPics", "6")); 
		currentImg = 0;
		
		for (int i = 0; i < numBoothPics; i++)
		{
			// With the default of 6 the paths run from tmp-0.jpg to tmp-5.jpg; each Uri holds the
			// plain path, which toString() later turns back into a File.
			uriArray.add(Uri.parse("/sdcard/dcim/camera/tmp-"+i+".jpg"));
		}
		
		deleteButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				File delFile = new File(uriArray.get(currentImg).toString());
				// The entry is removed only when the delete succeeds; on failure the list and the
				// view stay as they were.
				if (delFile.delete())
				{
					uriArray.remove(currentImg);
					// Example: discarding index 2 of 3 images leaves size 2, so the index wraps to
					// 0 and the first image is shown.
					if (currentImg >= uriArray.size())
					{
						currentImg = 0;
					}
					
					if (uriArray.size() == 0)
					{
						finish();
					}
					else
					{
						applyAnimation(slideOutLeft,slideInLeft,uriArray.get(currentImg));
					}
				}
			}
		});
		
		saveButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				File savFile = new File(uriArray.get(currentImg).toString());
				FileInputStream bis = null;
				try
				{
					bis = new FileInputStream(savFile);
				}

				catch (FileNotFoundException e1)
				{
					e1.printStackTrace();
					return;
				}
				int bytesRead;
				// The buffer is sized from the file length; the loop keeps reading until it is
				// full or read returns -1 at end of stream.
				byte[] jpegData = new byte[(int)savFile.length()];
				
				try
				{
					int offset = 0;
					while (offset < jpegData.length
							&& (bytesRead = bis.read(jpegData, offset, jpegData.length - offset)) >= 0)
					{
						offset += bytesRead;
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				// Determine if image has a prefix and apply it.
				String prefix = "";
				if (mPreferences.getBoolean("prefixMode", false))
				{
					// For example, a prefixMsg of "party" gives "party-"; with prefixMode off the
					// prefix stays empty.
					prefix = mPreferences.getString("prefixMsg", "")+"-";
				}
				mImageCapture.storeImage(jpegData,prefix);
				jpegData = null;
				
				try
				{
					bis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// After the bytes are handed on, the list is updated the same way as on discard,
				// but here the result of the delete is not checked.
				savFile.delete();
				uriArray.remove(currentImg);
				
				if (currentImg >= uriArray.size())
				{
					currentImg = 0;
				}
				if (uriArray.size() == 0)
				{
					finish();
				}
				else
				{
					applyAnimation(slideOutLeft,slideInLeft,uriArray.get(currentImg));
				}
			}
		});
		// The first image is shown without animation; this needs at least one entry, since get(0)
		// on an empty list throws IndexOutOfBoundsException.
		imgV.setImageURI(uriArray.get(currentImg));
	}

	/**
	 * Plays outAnim, and only when it ends swaps in newUri and plays enterAnim, so the new image
	 * never shows during the exit. setFillAfter keeps the view in its exit position until the
	 * swap.
	 */
	private void applyAnimation(Animation outAnim,final Animation enterAnim,final Uri newUri)
	{
		outAnim.setFillAfter(true);
		outAnim.setAnimationListener(new Animation.AnimationListener() 
		{
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				imgV.setImageURI(newUri);
				imgV.startAnimation(enterAnim);
			}
			 @Override
			public void onAnimationRepeat(Animation animation) {}
		     @Override
			 public void onAnimationStart(Animation animation) {}
		});
		imgV.startAnimation(outAnim);
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		float distx, disty;
		// A swipe counts only if it moved more than 240 pixels sideways and less than 100
		// vertically, measured in raw screen coordinates between the down and up events.
		int goalwidth = 240;
		
        distx = e2.getRawX() - e1.getRawX();
        disty = e2.getRawY() - e1.getRawY();
        
        if (Math.abs(disty) < 100)
        {
	        // A rightward swipe steps back one image, clamped at 0; at index 0 it replays the
	        // animation on the same image.
	        if (distx > goalwidth)
	        {
	        	if (currentImg > 0)
	        	{
	        		currentImg = currentImg - 1;
	        	}
	        	else
	        	{
	        		currentImg = 0; 
	        	}
	            applyAnimation(slideOutRight,slideInRight,uriArray.get(currentImg));
	            return true;
	        }
	
	        else if (distx < -goalwidth)
	        {
	            // A leftward swipe steps forward, clamped to the last index.
	            if (currentImg < uriArray.size() - 1)
	            {
	            	currentImg = currentImg + 1;
	            }
	            else
	            {
	            	currentImg = uriArray.size() - 1;
	            }
	        	applyAnimation(slideOutLeft,slideInLeft,uriArray.get(currentImg));
	            return true;
	        }
        }
		// Returning false reports the gesture as unhandled.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}
    
	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		// Every touch goes through the detector, which is what triggers onFling.
		return gestureScanner.onTouchEvent(me);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	switch (keyCode)
    	{
    		case KeyEvent.KEYCODE_BACK:
    		{
        		// Back deletes every temp image still listed, then finishes; the super call still
        		// runs afterwards.
        		for(Uri uri: uriArray)
        		{
					File delFile = new File(uri.toString());
					delFile.delete();	
        		}
        		uriArray = null;
    			finish();
    			break;
    		}
    	}
		return super.onKeyDown(keyCode, event);
    }
}
