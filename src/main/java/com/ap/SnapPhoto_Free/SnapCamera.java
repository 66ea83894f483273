/*
 * Runs a still-camera screen that previews on a SurfaceView, can wait for the device to hold still
 * before shooting, and saves JPEGs through ImageManager. onKeyDown picks the path: optional
 * pre-focus, an optional self-timer thread, then takePic. takePic either arms stability detection
 * or autofocuses, and both paths end in ImageCapture.onSnap. In stability detection,
 * onSensorChanged compares accelerometer readings and mStableHandle counts stable ticks until
 * takeStablePic fires. onSnap sets camera parameters and calls takePicture, moving mStatus from
 * IDLE to SNAPSHOT_IN_PROGRESS. JpegPictureCallback then stores the image off the UI thread and
 * marks SNAPSHOT_COMPLETED. Booth mode instead chains shots through jpegCallback into rawArray,
 * then writes them out for BoothGallery. Flags such as takingPic, mDetecting, prepPhoto and
 * mStatus are shared across threads without locking.
 */
package com.ap.SnapPhoto_Free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Camera activity which can preview and take pictures.
 */
public class SnapCamera extends Activity implements View.OnClickListener,
        SurfaceHolder.Callback, SensorListener {

    /**
     * Values for mStatus. onSnap sets SNAPSHOT_IN_PROGRESS, JpegPictureCallback and the final
     * booth shot set SNAPSHOT_COMPLETED, each booth callback sets BOOTH_MODE_ACTIVE, and
     * restartPreview returns to IDLE.
     */
    static final int IDLE = 1;
    static final int SNAPSHOT_IN_PROGRESS = 2;
    static final int SNAPSHOT_COMPLETED = 3;
    static final int BOOTH_MODE_ACTIVE = 4;
    /**
     * Toggled by the end listener in applyAnimation. It becomes true after the panel finishes
     * sliding in and false once a slide-out has hidden the icons. It is static, so every instance
     * of the activity shares it.
     */
    protected static boolean sliderOut = false;
    private long mRawPictureCallbackTime;
    private long mShutterPressTime;
    private static final String TAG = "camera";
    /**
     * checkVersion parses this string to an int and compares it with the number read from the
     * network. _showInUI shows newVerAlert only when the remote number is larger.
     */
    private static final String VERSION = "126";
    private int latestVersion;
    private int thisVersion;
    private Intent iSec;
    private Intent iServ;
    /**
     * Written by onSensorChanged for each accelerometer reading while prepPhoto is true. The
     * mStableHandle loop reads it every 250 ms to count consecutive still ticks.
     */
    private boolean stable = false;
    /*
     * Stability Detection Settings
     */

    private float aX;// X Axis
    private float aY;// Y Axis
    private float aZ;// Z Axis
    /**
     * Sum of the absolute per-axis changes between two successive readings. onSensorChanged treats
     * at most 0.057 as still, and updateShake maps larger values to indicator images.
     */
    private float dAbs;// Acceleration Movement

    /**
     * Set true by takePic's background thread one second after stability detection is armed. While
     * it is true, sensor readings are compared and stable ticks are counted. It is cleared the
     * moment the stable shot fires.
     */
    private boolean prepPhoto = false; // Is Snapping Photo?

    /**
     * Number of consecutive 250 ms ticks that saw stable true. Three in a row, roughly 750 ms of
     * stillness, triggers takeStablePic. Any unstable tick resets it to 0.
     */
    private int stableCount = 0; // Counter value

    /**
     * True while stability detection is armed. A second takePic call while it is set disarms
     * detection instead of shooting. takeStablePic and JpegPictureCallback clear it.
     */
    private boolean mDetecting = false;
    public int takenOrientation;
    /**
     * Set when focus was started ahead of the shot, by the focus key or by pre-focus mode and
     * booth mode in onKeyDown. While it is set, AutoFocusCallback does not snap on success, and
     * takePic and takeStablePic snap directly without refocusing.
     */
    private boolean isPreFocus;
    /**
     * Used to detect motion
     */
    private SensorManager mSensorManager;

    /**
     * Copied from the "stableDetect" preference in onCreate, onStart and refreshIcons. A
     * booth-mode key press forces it false, so booth shots never wait for stillness.
     */
    private boolean mDetectStable;

    /**
     * Tells JpegPictureCallback to hide the post-picture panel and restart the preview
     * immediately. onSnap sets it from the post-picture-menu preference; a repeated snap press and
     * the KEEP message also set it. onMenuOpened clears it.
     */
    private boolean mKeepAndRestartPreview;
    private boolean TAKE_PIC;
    private ProgressDialog mSavingProgress;
    private ProgressBar mProgressSave;
    ImageView shakeInd = null;
    private ImageView mPhotoBoothImg;

    public ProgressDialog myProgressDialog;

    private Animation mFocusBlinkAnimation;

    private HashMap<?, ?> mPrefsMap;
    private Animation slideIn;
    private Animation slideOut;

    private ImageView mFocusImg;
    private ImageView mWhitebalanceImg;
    private ImageView mEffectImg;
    private ImageView mNightmodeImg;
    private ImageView mTimerImg;
    private ImageView mQualityImg;
    private ImageView mSizeImg;
    private ImageView mShakeImg;
    private ImageView mExpandSetImg;
    private RelativeLayout mIconBack;
    private boolean mShutterSound;

    /**
     * Raised by the save, discard and share worker threads and lowered by their UI-thread
     * runnables once the progress dialog is dismissed.
     */
    private boolean showingDialog;

    protected boolean isShareMenu;

    private TextView whatPic;
    /**
     * Last surface size handed to setViewFinder. restartPreview reuses these values, and
     * setViewFinder skips all work when it is already previewing at this same size.
     */
    int mViewFinderWidth, mViewFinderHeight;
    /**
     * Estimate from calculatePicturesRemaining, or NO_STORAGE_ERROR (-1) or CANNOT_STAT_ERROR
     * (-2). onSnap refuses to shoot while it is below 1.
     */
    private int mPicturesRemaining;
    /**
     * Hides the settings panel 3.5 s after startTimer schedules it. Indicator clicks, hideSettings
     * and the back key cancel it.
     */
    protected Timer timer;

    /**
     * True once a self-timer countdown has begun. takePic then snaps without starting autofocus,
     * because the countdown thread already focused with three seconds left. takeStablePic likewise
     * snaps directly in this mode.
     */
    private boolean timerMode;

    private boolean mImageSavingItem = false;

    /**
     * Booth shots received so far; it is shown in whatPic and compared against numBoothPics. The
     * camera key handler and onResume reset it to 0.
     */
    private int counterBooth;
    /**
     * Seconds left on the self-timer. It is set from the "timer" preference and decremented once
     * per second by the countdown thread.
     */
    private int counter;

    /**
     * Shots in one booth run. capture reads it from the "numPics" preference, default 6, just
     * before the first booth takePicture.
     */
    public int numBoothPics;
    public String sharedFileName;
    /**
     * Filename prefix that storeImage uses in booth mode instead of the "prefixMsg" preference.
     * storeImage(byte[], String) sets it.
     */
    public String boothPrefix;
    /**
     * Value 1. It serves as the request code onActivityResult handles, and it is also the message
     * what that mStableHandle reposts to itself.
     */
    private static final int CROP_MSG = 1;
    private Display disp;

    /**
     * JPEG bytes of each booth shot, in capture order. onCreate and onResume replace it with an
     * empty list, and showPics writes its entries to temporary files.
     */
    private ArrayList<byte[]> rawArray;
    /**
     * Index used to name tmp files in showPics. It advances only after a successful write, so a
     * failed write's name is reused by the next shot.
     */
    private int picCnt;

    int prevCount = 0;

    /**
     * Self-rescheduling 250 ms loop. startSenors starts it and stopSenors stops it through
     * removeMessages(1). While prepPhoto is set, it counts consecutive stable ticks and fires
     * takeStablePic on the third. For example, the sequence stable, stable, unstable leaves
     * stableCount at 0, while three stables fire the shot.
     */
    private final Handler mStableHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (prepPhoto) {
                        if (stable)
                            stableCount++;
                        else
                            stableCount = 0;

                        if (stableCount >= 3) {
                            prepPhoto = false;
                            takeStablePic();
                        } else {
                            // Not yet still enough: refresh the shake indicator from the latest
                            // movement sum while waiting.
                            updateShake(dAbs);
                        }
                    }
                    // CROP_MSG equals 1, so this reposts the same message and keeps the loop
                    // ticking even when prepPhoto is false. The loop only ends when stopSenors
                    // removes message 1.
                    sendMessageDelayed(obtainMessage(CROP_MSG), 250);
            }
        }
    };
    /**
     * Message codes for MainHandler. KEEP is sent by postAfterKeep and RESTART_PREVIEW by onSnap,
     * dismissFreezeFrame and JpegPictureCallback.
     */
    private static final int KEEP = 2;

    private static final int RESTART_PREVIEW = 3;

    public static final int MENU_FLASH_SETTING = 1;
    public static final int MENU_FLASH_AUTO = 2;
    public static final int MENU_FLASH_ON = 3;
    public static final int MENU_FLASH_OFF = 4;
    public static final int MENU_SWITCH_TO_VIDEO = 0;
    public static final int MENU_SETTINGS = 5;
    public static final String ANOTHER_PIC = "TAKE_ANOTHER_PIC";
    /**
     * BoothReceiver is registered with this permission, so only senders holding it can deliver
     * ANOTHER_PIC broadcasts to this activity.
     */
    static final String BOOTH_PERMISSION = "com.ap.SnapPhoto_Free.permission.BOOTH";
    public static final int MENU_GALLERY_PHOTOS = 6;
    public static final int MENU_SAVE_SELECT_PHOTOS = 30;
    public static final int MENU_SAVE_NEW_PHOTO = 31;
    public static final int MENU_SAVE_SELECTVIDEO = 32;
    public static final int MENU_SAVE_TAKE_NEW_VIDEO = 33;
    public static final int MENU_SAVE_GALLERY_PHOTO = 34;
    public static final int MENU_SAVE_GALLERY_VIDEO_PHOTO = 35;
    public static final int MENU_SAVE_CAMERA_DONE = 36;
    public static final int MENU_SAVE_CAMERA_VIDEO_DONE = 37;

    private static final int STILL_MODE = 1;
    private static final int VIDEO_MODE = 2;
    private static final boolean DEBUG = false;

    private static final int CLEAR_SCREEN_DELAY = 4;

    // Delay before the keep-screen-on flag is cleared.
    private static final int SCREEN_DELAY = 2 * 60 * 1000;

    /**
     * Opened on a worker thread in onCreate, or later by ensureCameraDevice, and released by
     * closeCamera. Null means no camera is held, and several paths check for that before use.
     */
    Camera mCameraDevice;
    private String mFocusMode;
    MediaPlayer mClickSound;
    MediaPlayer mTimerBeep;

    /**
     * Assigned from mImageCapture in surfaceChanged. Callers null-check it because it stays null
     * until the first surface change.
     */
    Capturer mCaptureObject;

    /**
     * Last known device orientation in degrees, or -1 before any reading arrives. capture adds 90
     * and passes the result to ImageManager.roundOrientation for the rotation parameter.
     */
    int mLastOrientation = -1;
    int mStatus = IDLE;

    SurfaceHolder mSurfaceHolder = null;

    OrientationEventListener mOrientationListener;

    ImageView mBlackout = null;
    /**
     * True after setViewFinder has called startPreview. stopPreview, closeCamera and capture set
     * it false, and capture does so because taking a picture stops the preview.
     */
    boolean mPreviewing = false;

    ImageCapture mImageCapture = null;

    /**
     * True between onPause and onResume. While it is set, setViewFinder will not start a preview,
     * and storeImage closes the camera once a capture that outlived onPause finishes.
     */
    boolean mPausing = false;
    boolean mIsFocusing = false;
    boolean mIsFocused = false;
    boolean mIsFocusButtonPressed = false;
    /**
     * When set, a successful autofocus snaps the picture, except in booth or pre-focus mode.
     * takePic sets it, and AutoFocusCallback clears it only when focus succeeds.
     */
    boolean mCaptureOnFocus = false;
    boolean mMenuSelectionMade;

    View mPostPictureAlert;

    /**
     * Ensures onPause unregisters the two receivers only after onResume registered them.
     * Unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    boolean mDidRegister = false;

    SharedPreferences mPreferences;

    int mCurrentZoomIndex = 0;

    private int mMode = STILL_MODE;

    SurfaceView mSurfaceView;
    ArrayList<MenuItem> mGalleryItems = new ArrayList<MenuItem>();
    LocationManager mLocationManager = null;

    private ShutterCallback mShutterCallback = new ShutterCallback();
    private RawPictureCallback mRawPictureCallback = new RawPictureCallback();
    private JpegPictureCallback mJpegPictureCallback = new JpegPictureCallback();
    private AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
    private Handler mHandler = new MainHandler();
    protected final IntentFilter myIntentPrefChanged = new IntentFilter(
            CameraSettings.PREF_CHANGE);
    protected final IntentFilter myBoothReceiver = new IntentFilter(
            ANOTHER_PIC);

    private AlertDialog newVerAlert;
    private Intent broadcastAnotherPic = new Intent(ANOTHER_PIC);

    public boolean isBoothMode = false;

    private ToneGenerator mFocusToneGenerator;

    static ContentResolver mContentResolver;

    /**
     * Index 0 listens to GPS and index 1 to the network provider. getCurrentLocation walks the
     * array in order, so a valid GPS fix is preferred.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER) };

    /**
     * Handles an ANOTHER_PIC broadcast on the UI thread by restarting the bare preview and taking
     * one booth shot. That shot goes to jpegCallback, which may chain further shots.
     */
    private BroadcastReceiver BoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                public void run() {
                    restartPreviewBooth();
                    mCameraDevice.takePicture(null, null, jpegCallback);
                }
            });

        }
    };

    /**
     * Storage changes re-run the remaining-space check through showStorageToast. The start of a
     * media scan shows a wait message instead.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                showStorageToast();
            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                showStorageToast();
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                Toast.makeText(SnapCamera.this,
                        getResources().getString(R.string.wait), 5000).show();
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                showStorageToast();
            }
        }
    };

    /**
     * Receives each photo booth shot and takes the next one until the
     * configured number of pictures is reached.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        // Handles each booth shot. The bytes are appended on one thread, and a second thread waits
        // for that append before deciding what to do next. Below numBoothPics it fires another
        // takePicture with the shutter sound; at the target it posts the thumbnail step to the
        // handler's thread. With numBoothPics 6, the sixth callback makes counterBooth 6 and posts
        // runInUIThread.
        public void onPictureTaken(final byte[] jpegData, Camera camera) {
            final Thread adding = new Thread() {
                public void run() {
                    rawArray.add(jpegData);
                }
            };
            // The join in the deciding thread relies on this append finishing, so showPics never
            // iterates rawArray while a shot is still being added.
            adding.start();
            counterBooth++;
            whatPic.setText("" + counterBooth);
            // takePicture leaves the preview stopped, so the preview must be restarted before the
            // next chained shot.
            restartPreviewBooth();
            mStatus = BOOTH_MODE_ACTIVE;
            // Created on the thread running this callback; runInUIThread is posted through it once
            // the last shot is in.
            final Handler uiThreadCallback = new Handler();
            final Runnable runInUIThread = new Runnable() {
                public void run() {
                    mStatus = SNAPSHOT_COMPLETED;
                    myProgressDialog = new ProgressDialog(SnapCamera.this);
                    myProgressDialog.setTitle("Generating Thumbnails");
                    myProgressDialog.setIcon(R.drawable.stablecamera);
                    myProgressDialog.show();
                    takingPic = false;
                    showPics();
                }
            };
            new Thread() {
                public void run() {
                    try {
                        adding.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Two separate checks: exactly one is true for any counterBooth, so each
                    // callback either requests another shot or finishes the run.
                    if (counterBooth < numBoothPics) {
                        mCameraDevice.takePicture(mShutterCallback, null,
                                jpegCallback);
                    }
                    if (counterBooth >= numBoothPics) {
                        uiThreadCallback.post(runInUIThread);
                    }
                }
            }.start();
        }
    };

    /**
     * Cancels and drops the toast held in mToast, if any. keep, toss and dismissFreezeFrame call
     * it before moving on.
     */
    private void cancelSavingNotification() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * Scales the bitmap uniformly so it covers the whole view, then centres it, letting the excess
     * overhang equally on both sides. For a 200x100 bitmap in a 100x100 view: 200*100 > 100*100,
     * so scale = 100/100 = 1 and x = (100 - 200) * 0.5 = -50.
     */
    public static Matrix GetDisplayMatrix(Bitmap b, ImageView v) {
        Matrix m = new Matrix();
        float bw = b.getWidth();
        float bh = b.getHeight();

        float vw = v.getWidth();
        float vh = v.getHeight();
        float scale;

        float x, y;
        if (bw * vh > vw * bh) {
            scale = vh / bh;
            x = (vw - scale * bw) * 0.5f;
            y = 0;
        } else {
            scale = vw / bw;
            x = 0;
            y = (vh - scale * bh) * 0.5f;
        }
        m.setScale(scale, scale, 0.5f, 0.5f);
        m.postTranslate(x, y);

        return m;
    }

    /**
     * Sentinels stored in mPicturesRemaining. Both are below 1, so onSnap blocks shooting, and
     * showStorageToast tells them apart.
     */
    private static final int NO_STORAGE_ERROR = -1;
    private static final int CANNOT_STAT_ERROR = -2;

    /**
     * This method calculates how many images we can store in the current
     * storage.
     * 
     * @return the now estimated number of pictures remaining
     */
    private int calculatePicturesRemaining() {
        try {
            ImageManager.instance();
            if (!ImageManager.hasStorage()) {
                mPicturesRemaining = NO_STORAGE_ERROR;
            } else {
                String storageDirectory = Environment
                        .getExternalStorageDirectory().toString();
                StatFs stat = new StatFs(storageDirectory);
                // Multiplying in float avoids int overflow of blocks times block size; each
                // picture is budgeted at 400000 bytes. For example, 104857600 free bytes give 262
                // pictures.
                float remaining = ((float) stat.getAvailableBlocks() * stat
                        .getBlockSize()) / 400000F;
                mPicturesRemaining = (int) remaining;
            }
        } catch (Exception ex) {
            mPicturesRemaining = CANNOT_STAT_ERROR;
        }
        return mPicturesRemaining;
    }

    /**
     * This Handler is used to post message back onto the main thread of the
     * application
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Dismisses the freeze frame first and then posts the attached runnable. Because
                // of this order, work queued through postAfterKeep runs only after the preview has
                // been restarted.
                case KEEP: {
                    keep();

                    if (mSavingProgress != null) {
                        mSavingProgress.cancel();
                        mSavingProgress = null;
                    }

                    mKeepAndRestartPreview = true;
                    if (msg.obj != null) {
                        mHandler.post((Runnable) msg.obj);
                    }
                    break;
                }

                // While a shot is still in flight this re-polls every 100 ms. Once the shot is
                // complete it restarts the preview through dismissFreezeFrame; in IDLE or booth
                // status the message is dropped.
                case RESTART_PREVIEW: {
                    if (mStatus == SNAPSHOT_IN_PROGRESS) {
                        mHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 100);
                    } else if (mStatus == SNAPSHOT_COMPLETED) {
                        mCaptureObject.dismissFreezeFrame(true);
                    }
                    break;
                }

                // Lets the screen turn off again after SCREEN_DELAY with no key presses.
                case CLEAR_SCREEN_DELAY: {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                }
            }
        }


    }

    /**
     * Rewinds and replays the prepared click sound when the shutterSound preference is on. Only
     * the chained booth shots pass this callback.
     */
    private final class ShutterCallback implements Camera.ShutterCallback {
        public void onShutter() {
            if (mClickSound != null && mShutterSound) {
                mClickSound.seekTo(0);
                mClickSound.start();
            }
        }
    }

    /**
     * Runs before the JPEG arrives. It hides the blackout and, unless this is a pick intent or the
     * post-picture-menu preference is off, shows the save, discard and share panel handled in
     * onClick.
     */
    private final class RawPictureCallback implements Camera.PictureCallback {
        public void onPictureTaken(byte[] rawData, Camera camera) {
            mRawPictureCallbackTime = System.currentTimeMillis();
            mBlackout.setVisibility(View.INVISIBLE);
            if ((!isPickIntent())
                    && (mPreferences.getBoolean(
                            "pref_camera_postpicturemenu_key", true))) {
                // Show the alert dialog to the user to see what image they took
                mPostPictureAlert.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Every image list and insert in this activity targets external storage.
     */
    private ImageManager.DataLocation dataLocation() {
        return ImageManager.DataLocation.EXTERNAL;
    }

    /**
     * Ends an autofocus started by takePic, takeStablePic, autoFocus or the pre-focus path.
     */
    private final class AutoFocusCallback implements Camera.AutoFocusCallback {
        public void onAutoFocus(boolean focused, Camera camera) {

            // Success with mCaptureOnFocus set beeps and snaps, except in booth or pre-focus mode.
            // Success without it just beeps. A failed focus takes no picture and leaves
            // mCaptureOnFocus set.
            mIsFocusing = false;
            mIsFocused = focused;
            if (focused) {
                if (mCaptureOnFocus && mCaptureObject != null) {
                    if (mShutterSound) {
                        mFocusToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
                    }
                    // Only Snap upon Completion if Not in Photo Booth Mode
                    if (!isBoothMode && !isPreFocus)
                        mCaptureObject.onSnap();
                    mCaptureOnFocus = false;
                    clearFocus();
                } else {
                    mFocusToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
                }
                mCaptureOnFocus = false;
            }
            updateFocusIndicator();
        }
    }

    /**
     * Sends KEEP with the runnable attached, and r may be null. MainHandler runs keep() first and
     * posts r afterwards, so r sees the freeze frame dismissed and mKeepAndRestartPreview set.
     */
    private void postAfterKeep(Runnable r) {
        Message msg = mHandler.obtainMessage(KEEP);
        msg.obj = r;
        msg.sendToTarget();
    }

    // Activity method overrides start here.
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Open the camera in the background
        Thread openCameraThread = new Thread(new Runnable() {
            public void run() {
                mCameraDevice = Camera.open();
            }
        });
        openCameraThread.start();
        disp = getWindowManager().getDefaultDisplay();

        // The location manager and orientation listener are created off the UI thread. The join at
        // the end of onCreate ensures onResume's mOrientationListener.enable() does not see null.
        Thread loadServiceThread = new Thread(new Runnable() {
            public void run() {
                // Init the Service Locations
                mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // Orientation Listener
                mOrientationListener = new OrientationEventListener(
                        SnapCamera.this) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        // We keep the last known orientation. So if the user
                        // first orient
                        // the camera then point the camera to floor or sky, we
                        // still have
                        // the correct orientation.
                        if (orientation != ORIENTATION_UNKNOWN) {
                            mLastOrientation = orientation;
                        }
                    }
                };

            }
        });
        loadServiceThread.start();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mContentResolver = getContentResolver();

        mDetectStable = mPreferences.getBoolean("stableDetect", true);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        final Window win = getWindow();
        // The screen stays on while the camera is open; onResume schedules CLEAR_SCREEN_DELAY to
        // remove this flag.
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.camera);

        // Gate on the stored license flag. A value of 0 shows the license dialog; Accept records
        // acceptance with updateLicense(1, 1), and Decline finishes the activity. Both buttons
        // close the cursor and database.
        final LicenseDbProvider licDb = new LicenseDbProvider(this);
        licDb.open();

        final Cursor cursor = licDb.fetchLicense();
        // This read assumes fetchLicense returns a cursor already positioned on the license row.
        if (cursor.getInt(cursor.getColumnIndex("accepted")) == 0) {
            final AlertDialog mAlert = new AlertDialog.Builder(this).create();
            mAlert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
            mAlert.setTitle("License");
            mAlert.setIcon(R.drawable.stablecamera);
            mAlert.setView(getLayoutInflater().inflate(R.layout.license, null));

            mAlert.setButton("Accept", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    licDb.updateLicense(1, 1);
                    cursor.close();
                    licDb.close();

                    mAlert.cancel();
                }

            });
            mAlert.setButton2("Decline", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cursor.close();
                    licDb.close();
                    SnapCamera.this.finish();

                }
            });
            mAlert.show();
        }

        // Built now but shown later, by _showInUI, only if the version check finds a newer
        // release.
        newVerAlert = new AlertDialog.Builder(this).create();
        newVerAlert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        newVerAlert.setTitle("New Version");
        newVerAlert.setIcon(R.drawable.stablecamera);
        newVerAlert.setMessage("A new version of SnapPhoto is available");
        newVerAlert.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                newVerAlert.cancel();
            }
        });
        // The network read runs on a worker thread, and only the resulting dialog decision is sent
        // back to the UI thread.
        new Thread(new Runnable() {
            public void run() {
                checkVersion();
                runOnUiThread(new Runnable() {
                    public void run() {
                        _showInUI();
                    }
                });
            }
        }).start();

        // Registers the sensors and starts the 250 ms stability loop; onResume calls it again
        // after onPause stopped it.
        startSenors();

        mSurfaceView = (SurfaceView) findViewById(R.id.camera_preview);
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        // Push-buffer surfaces are required for camera preview on older Android releases.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        shakeInd = (ImageView) findViewById(R.id.shake_indicator);

        whatPic = (TextView) findViewById(R.id.whatPic);
        whatPic.setVisibility(View.GONE);
        rawArray = new ArrayList<byte[]>();

        mBlackout = (ImageView) findViewById(R.id.blackout);
        mBlackout.setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        mProgressSave = (ProgressBar) findViewById(R.id.progress);
        mProgressSave.setVisibility(View.INVISIBLE);

        // Find the settings indicator views
        mQualityImg = (ImageView) findViewById(R.id.quality_indicator);
        mEffectImg = (ImageView) findViewById(R.id.effect_indicator);
        mWhitebalanceImg = (ImageView) findViewById(R.id.whitebalance_indicator);
        mNightmodeImg = (ImageView) findViewById(R.id.nightshot_indicator);
        mTimerImg = (ImageView) findViewById(R.id.timer_indicator);
        mFocusImg = (ImageView) findViewById(R.id.focus_indicator);
        mSizeImg = (ImageView) findViewById(R.id.size_indicator);
        mPhotoBoothImg = (ImageView) findViewById(R.id.booth_indicator);
        mShakeImg = (ImageView) findViewById(R.id.shake_setind);
        mExpandSetImg = (ImageView) findViewById(R.id.expand_settings);
        mIconBack = (RelativeLayout) findViewById(R.id.icon_back);

        slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in);
        slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out);

        mPostPictureAlert = findViewById(R.id.post_picture_panel);
        View b = findViewById(R.id.save);
        b.setOnClickListener(this);
        b = findViewById(R.id.discard);
        b.setOnClickListener(this);
        b = findViewById(R.id.share);
        b.setOnClickListener(this);

        // Initialize Click and Timer Sound
        try {
            // Both players are prepared once here and rewound with seekTo(0) before each play. Any
            // failure is only logged, so the sounds may stay silent.
            mClickSound = new MediaPlayer();
            mTimerBeep = new MediaPlayer();
            AssetFileDescriptor afd = getResources().openRawResourceFd(
                    R.raw.camera_click);
            AssetFileDescriptor afdc = getResources().openRawResourceFd(
                    R.raw.countdown);
            mClickSound.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            mTimerBeep.setDataSource(afdc.getFileDescriptor(),
                    afdc.getStartOffset(), afdc.getLength());
            afd.close();
            afdc.close();
            if (mClickSound != null) {
                mClickSound.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                mClickSound.prepare();
            }
            if (mTimerBeep != null) {
                mTimerBeep.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                mTimerBeep.prepare();
            }

        } catch (Exception ex) {
            Log.w(TAG, "Couldn't create click sound", ex);
        }

        mFocusBlinkAnimation = AnimationUtils.loadAnimation(this,
                R.anim.auto_focus_blink);
        // -1 repeats the animation indefinitely, and REVERSE makes each pass play backwards.
        mFocusBlinkAnimation.setRepeatCount(-1);
        mFocusBlinkAnimation.setRepeatMode(Animation.REVERSE);

        // Open the settings list for the tapped indicator
        mQualityImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spinnerVis = true;

                // Find Preference and Show Preference Dialog
                timer.cancel();
                Intent mInt = new Intent(SnapCamera.this, ViewSettingsList.class);
                mInt.putExtra("setting", 1);
                startActivity(mInt);
                // Schedules nothing while spinnerVis is true; onResume calls startTimer again
                // after clearing it.
                startTimer();

            }
        });

        mWhitebalanceImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spinnerVis = true;

                // Find Preference and Show Preference Dialog
                timer.cancel();
                Intent mInt = new Intent(SnapCamera.this, ViewSettingsList.class);
                mInt.putExtra("setting", 2);
                startActivity(mInt);
                startTimer();

            }
        });

        mEffectImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spinnerVis = true;

                // Find Preference and Show Preference Dialog
                timer.cancel();
                Intent mInt = new Intent(SnapCamera.this, ViewSettingsList.class);
                mInt.putExtra("setting", 3);
                startActivity(mInt);
                startTimer();

            }
        });

        mTimerImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spinnerVis = true;
                // Find Preference and Show Preference Dialog
                timer.cancel();
                Intent mInt = new Intent(SnapCamera.this, ViewSettingsList.class);
                mInt.putExtra("setting", 5);
                startActivity(mInt);
                startTimer();

            }
        });

        mFocusImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spinnerVis = true;
                // Find Preference and Show Preference Dialog
                timer.cancel();
                Intent mInt = new Intent(SnapCamera.this, ViewSettingsList.class);
                mInt.putExtra("setting", 6);
                startActivity(mInt);
                startTimer();
            }
        });

        mNightmodeImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spinnerVis = true;
                // Find Preference and Show Preference Dialog
                timer.cancel();
                Intent mInt = new Intent(SnapCamera.this, ViewSettingsList.class);
                mInt.putExtra("setting", 4);
                startActivity(mInt);
                startTimer();
            }
        });

        mSizeImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spinnerVis = true;
                // Find Preference and Show Preference Dialog
                timer.cancel();
                Intent mInt = new Intent(SnapCamera.this, ViewSettingsList.class);
                mInt.putExtra("setting", 7);
                startActivity(mInt);
                startTimer();
            }
        });

        mPhotoBoothImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spinnerVis = true;
                // Find Preference and Show Preference Dialog
                timer.cancel();
                Intent mInt = new Intent(SnapCamera.this, ViewSettingsList.class);
                mInt.putExtra("setting", 8);
                startActivity(mInt);
                startTimer();
            }
        });

        mShakeImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spinnerVis = true;
                // Find Preference and Show Preference Dialog
                timer.cancel();
                Intent mInt = new Intent(SnapCamera.this, ViewSettingsList.class);
                mInt.putExtra("setting", 9);
                startActivity(mInt);
                startTimer();
            }
        });

        // Expands the settings panel only when no booth run or snapshot is underway, then
        // schedules the automatic hide 3.5 s later.
        mExpandSetImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (mStatus != BOOTH_MODE_ACTIVE && mStatus != SNAPSHOT_IN_PROGRESS) {

                    mQualityImg.setVisibility(View.VISIBLE);
                    mEffectImg.setVisibility(View.VISIBLE);
                    mWhitebalanceImg.setVisibility(View.VISIBLE);
                    mNightmodeImg.setVisibility(View.VISIBLE);
                    mTimerImg.setVisibility(View.VISIBLE);
                    mFocusImg.setVisibility(View.VISIBLE);
                    mSizeImg.setVisibility(View.VISIBLE);
                    mPhotoBoothImg.setVisibility(View.VISIBLE);
                    mShakeImg.setVisibility(View.VISIBLE);
                    mIconBack.setVisibility(View.VISIBLE);
                    applyAnimation(slideIn);
                    mExpandSetImg.setVisibility(View.INVISIBLE);
                    startTimer();
                }

            }
        });
        // An interrupt simply skips the rest of the wait.
        try {
            // Wait for Threads to Finish
            openCameraThread.join();
            loadServiceThread.join();

        } catch (InterruptedException e) {

        }

    }

    @Override
    public void onStart() {
        // Preferences may have changed while the activity was stopped, so stability and shutter
        // flags and the icons are reloaded here. The storage check runs off the UI thread, and
        // only its toast is posted back.
        super.onStart();

        mDetectStable = mPreferences.getBoolean("stableDetect", true);

        mShutterSound = mPreferences.getBoolean("shutterSound", true);

        refreshIcons();


        Thread t= new Thread (new Runnable (){
            public void run()
            {
                boolean ok = calculatePicturesRemaining() > 0;
                if (!ok) {
                    mHandler.post(new Runnable(){
                        public void run() {
                            showStorageToast();
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Maps each preference string to an indicator image. An unrecognised timer, quality, white
     * balance or effect value leaves that icon as it was. The timer and quality strings go through
     * Integer.valueOf, which throws on non-numeric text.
     */
    public void refreshIcons()
    {

     // Restore Preferences
        mFocusMode = mPreferences.getString("focus", "1");
        if (mPreferences.getString("focus", "1").equals("0"))
            mFocusImg.setImageResource(R.drawable.nofocus);
        else if (mPreferences.getString("focus", "1")
                .equals("1"))
            mFocusImg.setImageResource(R.drawable.normalfocus);
        else
            mFocusImg.setImageResource(R.drawable.prefocus);

        // picsize is also the divisor capture applies to 2048x1536: "1" gives 2048x1536 and "2"
        // gives 1024x768.
        if (mPreferences.getString("picsize", "1").equals("1"))
            mSizeImg.setImageResource(R.drawable.large);
        else if (mPreferences.getString("picsize", "1").equals(
                "2"))
            mSizeImg.setImageResource(R.drawable.medium);
        else
            mSizeImg.setImageResource(R.drawable.small);

        int mTimer = Integer.valueOf(mPreferences.getString("timer", "0"));
        switch (mTimer) {
            case 0:
                mTimerImg.setImageResource(R.drawable.selftimeroff);
                break;
            case 5:
                mTimerImg.setImageResource(R.drawable.fivesec);
                break;
            case 10:
                mTimerImg.setImageResource(R.drawable.tensec);
                break;
            case 15:
                mTimerImg.setImageResource(R.drawable.fifteensec);
                break;
            case 20:
                mTimerImg.setImageResource(R.drawable.twentysec);
                break;
            case 25:
                mTimerImg.setImageResource(R.drawable.twentyfivesec);
                break;
            case 30:
                mTimerImg.setImageResource(R.drawable.thirtysec);
                break;
        }

        int qual = Integer.valueOf(mPreferences.getString("quality", "85"));
        switch (qual) {
            case 50:
                mQualityImg.setImageResource(R.drawable.fiftyq);
                break;
            case 55:
                mQualityImg.setImageResource(R.drawable.fiftyfiveq);
                break;
            case 60:
                mQualityImg.setImageResource(R.drawable.sixtyq);
                break;
            case 65:
                mQualityImg.setImageResource(R.drawable.sixtyfiveq);
                break;
            case 70:
                mQualityImg.setImageResource(R.drawable.seventyq);
                break;
            case 75:
                mQualityImg.setImageResource(R.drawable.seventyfiveq);
                break;
            case 80:
                mQualityImg.setImageResource(R.drawable.eightyq);
                break;
            case 85:
                mQualityImg.setImageResource(R.drawable.eightyfiveq);
                break;
            case 90:
                mQualityImg.setImageResource(R.drawable.ninetyq);
                break;
            case 95:
                mQualityImg.setImageResource(R.drawable.ninetyfiveq);
                break;
            case 100:
                mQualityImg.setImageResource(R.drawable.onehundredq);
                break;
        }

        if (mPreferences.getString("whitebalance", "auto")
                .equals("auto"))
            mWhitebalanceImg.setImageResource(R.drawable.autowhitebalance);
        else if (mPreferences
                .getString("whitebalance", "auto")
                .equals("custom"))
            mWhitebalanceImg.setImageResource(R.drawable.custom);
        else if (mPreferences
                .getString("whitebalance", "auto")
                .equals("incandescent"))
            mWhitebalanceImg.setImageResource(R.drawable.incandes);
        else if (mPreferences
                .getString("whitebalance", "auto")
                .equals("fluorescent"))
            mWhitebalanceImg.setImageResource(R.drawable.floures);
        else if (mPreferences
                .getString("whitebalance", "auto").equals(
                        "daylight"))
            mWhitebalanceImg.setImageResource(R.drawable.daylight);
        else if (mPreferences
                .getString("whitebalance", "auto").equals(
                        "cloudy"))
            mWhitebalanceImg.setImageResource(R.drawable.cloudy);
        else if (mPreferences
                .getString("whitebalance", "auto").equals(
                        "twilight"))
            mWhitebalanceImg.setImageResource(R.drawable.twilight);
        else if (mPreferences
                .getString("whitebalance", "auto")
                .equals("shade"))
            mWhitebalanceImg.setImageResource(R.drawable.shade);

        if (mPreferences.getString("effect", "off").equals("off"))
            mEffectImg.setImageResource(R.drawable.noeffect);

        else if (mPreferences.getString("effect", "off").equals(
                "mono"))
            mEffectImg.setImageResource(R.drawable.mono);
        else if (mPreferences.getString("effect", "off")
                .equals("negative"))
            mEffectImg.setImageResource(R.drawable.negative);
        else if (mPreferences.getString("effect", "off").equals(
                "solarize"))
            mEffectImg.setImageResource(R.drawable.solar);
        else if (mPreferences.getString("effect", "off").equals(
                "pastel"))
            mEffectImg.setImageResource(R.drawable.pastel);
        else if (mPreferences.getString("effect", "off").equals(
                "mosaic"))
            mEffectImg.setImageResource(R.drawable.mosaic);
        else if (mPreferences.getString("effect", "off").equals(
                "sepia"))
            mEffectImg.setImageResource(R.drawable.sepia);
        else if (mPreferences.getString("effect", "off").equals(
                "posterize"))
            mEffectImg.setImageResource(R.drawable.poster);
        else if (mPreferences.getString("effect", "off").equals(
                "whiteboard"))
            mEffectImg.setImageResource(R.drawable.whiteboard);
        else if (mPreferences.getString("effect", "off").equals(
                "blackboard"))
            mEffectImg.setImageResource(R.drawable.blackboard);
        else if (mPreferences.getString("effect", "off").equals(
                "aqua"))
            mEffectImg.setImageResource(R.drawable.aqua);

        if (mPreferences.getString("nightshot", "0").equals("0"))
            mNightmodeImg.setImageResource(R.drawable.nightmodeoff);
        else
            mNightmodeImg.setImageResource(R.drawable.nightmode);

        if (mPreferences.getBoolean("boothMode", false))
            mPhotoBoothImg.setImageResource(R.drawable.photobooth);
        else
            mPhotoBoothImg.setImageResource(R.drawable.nophotobooth);

        // The same image is used for the panel toggle and the live shake indicator, so both show
        // the detection state.
        if (mPreferences.getBoolean("stableDetect", true)) {
            mShakeImg.setImageResource(R.drawable.shake_empty);
            shakeInd.setImageResource(R.drawable.shake_empty);
        } else {
            mShakeImg.setImageResource(R.drawable.cameranormal);
            shakeInd.setImageResource(R.drawable.cameranormal);
        }

        mDetectStable = mPreferences.getBoolean("stableDetect", true);

    }
    public void onClick(View v) {
        switch (v.getId())

        {
            case R.id.save:
                    // Save shows the progress dialog for a fixed 2.5 s, then hides the panel and
                    // restarts the preview through postAfterKeep(null). The image itself is
                    // written by JpegPictureCallback's thread, not by this timer.
                    final Handler uiThreadCallback = new Handler();
                    final Runnable runInUIThread = new Runnable() {
                        public void run() {
                            takingPic = false;
                            myProgressDialog.dismiss();
                            mPostPictureAlert.setVisibility(View.INVISIBLE);
                            postAfterKeep(null);
                            showingDialog = false;
                        }
                    };
                    myProgressDialog = ProgressDialog.show(SnapCamera.this,
                            "Please Wait...", "Saving Image", true);
                    myProgressDialog.setIcon(R.drawable.stablecamera);
                    myProgressDialog.show();
                    new Thread() {
                        public void run() {
                            try {

                                sleep(2500);
                                showingDialog = true;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            uiThreadCallback.post(runInUIThread);

                        }
                    }.start();
                    break;

            // Discard dismisses its dialog after 1 s. Meanwhile it cancels any pending write,
            // deletes the stored MediaStore entry by its URI, and restarts the preview.
            case R.id.discard:
                    final Handler uiTh = new Handler();
                    final Runnable runTh = new Runnable() {
                        public void run() {

                            myProgressDialog.dismiss();
                            showingDialog = false;
                        }
                    };
                    myProgressDialog = ProgressDialog.show(SnapCamera.this,
                            "Please Wait...", "Deleting Image", true);
                    myProgressDialog.setIcon(R.drawable.stablecamera);
                    myProgressDialog.show();
                    new Thread() {
                        public void run() {
                            try {
                                showingDialog = true;
                                sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            uiTh.post(runTh);

                        }
                    }.start();
                    if (mCaptureObject != null) {
                        mCaptureObject.cancelSave();
                        Uri uri = mCaptureObject.getLastCaptureUri();
                        if (uri != null) {
                            mContentResolver.delete(uri, null, null);
                        }
                        mCaptureObject.dismissFreezeFrame(true);

                    }
                    currentPicData = null;

                    takingPic = false;
                    mPostPictureAlert.setVisibility(View.INVISIBLE);
                    break;

            // Share first keeps the image and restarts the preview via postAfterKeep. After a 2.5
            // s dialog it sends the last capture URI as image/jpeg through a chooser, and a
            // missing handler only shows a toast.
            case R.id.share:
                    mPostPictureAlert.setVisibility(View.INVISIBLE);
                    takingPic = false;
                    postAfterKeep(new Runnable() {
                        public void run() {
                            final Handler uiThreadCallback = new Handler();
                            final Runnable runInUIThread = new Runnable() {
                                public void run() {

                                    myProgressDialog.dismiss();

                                    showingDialog = false;
                                    Uri u = mCaptureObject.getLastCaptureUri();
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.setType("image/jpeg");
                                    intent.putExtra(Intent.EXTRA_STREAM, u);

                                    try {
                                        startActivity(Intent.createChooser(
                                                intent, getText(R.string.sendImage)));
                                    } catch (ActivityNotFoundException ex) {
                                        Toast.makeText(SnapCamera.this,
                                                R.string.no_way_to_share_video,
                                                Toast.LENGTH_SHORT).show();
                                    }

                                }
                            };
                            myProgressDialog = ProgressDialog.show(SnapCamera.this,
                                    "Please Wait...", "Saving Share Source Image",
                                    true);
                            myProgressDialog.setIcon(R.drawable.stablecamera);
                            myProgressDialog.show();
                            new Thread() {
                                public void run() {
                                    try {
                                        showingDialog = true;
                                        sleep(2500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    uiThreadCallback.post(runInUIThread);

                                }
                            }.start();

                        }
                    });
                    break;
        }
    }

    void keepVideo() {
    }

    /**
     * NO_STORAGE_ERROR gets the no-storage message. CANNOT_STAT_ERROR and 0 are both below 1, so
     * they get the not-enough-space message. Any positive count shows nothing.
     */
    private void showStorageToast() {
        String noStorageText = null;

        int picturesRemaining = calculatePicturesRemaining();
        if (picturesRemaining == NO_STORAGE_ERROR) {
            noStorageText = getString(R.string.no_storage);
        } else if (picturesRemaining < 1) {
            noStorageText = getString(R.string.not_enough_space);
        }

        if (noStorageText != null) {
            Toast.makeText(this, noStorageText, 5000).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the two-minute countdown after which the keep-screen-on flag is cleared.
        mHandler.sendEmptyMessageDelayed(CLEAR_SCREEN_DELAY, SCREEN_DELAY);

        mPausing = false;
        mOrientationListener.enable();

        if (isPickIntent()) {
            mMode = STILL_MODE;

        }

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Media mount and scanner broadcasts carry file: URIs, and without this scheme the filter
        // would not match them.
        intentFilter.addDataScheme("file");
        registerReceiver(mReceiver, intentFilter);

        registerReceiver(BoothReceiver, myBoothReceiver, BOOTH_PERMISSION, null);
        mDidRegister = true;

        // A fresh capturer is made each resume. surfaceChanged copies it into mCaptureObject, and
        // onPause keeps the old one alive only while it is capturing.
        mImageCapture = new ImageCapture();

        // Need to Clear Out Data
        currentPicData = null;

        // Restart Preview
        restartPreview();

        if (mPreferences.getBoolean(
                "pref_camera_recordlocation_key", false)) {
            startReceivingLocationUpdates();
        }

        // Start Senors
        startSenors();

        // Update Focus Indicator
        updateFocusIndicator();

        mFocusToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM,
                FOCUS_BEEP_VOLUME);

        mBlackout.setVisibility(View.INVISIBLE);

        // Resets the booth run so the next booth press starts counting from zero with an empty
        // buffer.
        counterBooth = 0;
        whatPic.setVisibility(View.GONE);
        whatPic.setText("" + counterBooth);

        rawArray = new ArrayList<byte[]>();

        // Coming back from a ViewSettingsList started by an indicator: show the new values and
        // restart the automatic panel hide.
        if (spinnerVis) {
            refreshIcons();
            spinnerVis = false;
            startTimer();
        }

    }

    private static final int FOCUS_BEEP_VOLUME = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        switch (requestCode) {
            // Forwards the extras of a CROP_MSG result to this activity's caller unchanged and
            // finishes.
            case CROP_MSG: {
                Intent intent = new Intent();
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        intent.putExtras(extras);
                    }
                }
                setResult(resultCode, intent);
                finish();
            }
        }
    }

    @Override
    public void onStop() {
        // Releases the camera and sensors and cancels the pending screen-off message, so that
        // nothing outlives the visible period.
        keep();
        stopSenors();
        stopPreview();
        closeCamera();
        mHandler.removeMessages(CLEAR_SCREEN_DELAY);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Order matters here. The freeze frame is kept and mPausing is raised before the preview
        // stops, and the camera is closed only if no capture is in flight. Receivers are
        // unregistered only when onResume registered them.
        Log.d("DEBUG", "Entering On Pause");
        keep();
        mPostPictureAlert.setVisibility(View.INVISIBLE);
        mPausing = true;
        isBoothMode = false;
        mOrientationListener.disable();

        stopSenors();
        stopPreview();
        // Close the camera now because other activities may need to use it.
        if (!mImageCapture.mCapturing)
            closeCamera();

        if (mDidRegister) {
            unregisterReceiver(mReceiver);
            unregisterReceiver(BoothReceiver);
            mDidRegister = false;
        }

        stopReceivingLocationUpdates();

        if (mFocusToneGenerator != null) {
            mFocusToneGenerator.release();
            mFocusToneGenerator = null;
        }
        // The in-flight capturer stays referenced so its JPEG callback can still store the image;
        // otherwise it is dropped and onResume builds a new one.
        if (!mImageCapture.mCapturing)
            mImageCapture = null;
        
        Log.d("DEBUG", "Leaving On Pause");
        super.onPause();

    }

    /**
     * Starts the timer that hides the settings panel after a short delay.
     */
    public void startTimer() {
        // The Handler is created on the calling thread, so the TimerTask's background run posts
        // hideSettings back to it. Nothing is scheduled while a settings list is open.
        final Handler handler = new Handler();
        if (!spinnerVis) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            hideSettings();
                        }
                    });
                }
            }, 3500);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the stability loop and frees the two media players, which were prepared in
        // onCreate.
        stopSenors();
        if (mClickSound != null)
            mClickSound.release();
        if (mTimerBeep != null)
            mTimerBeep.release();
        super.onDestroy();
    }

    /**
     * Reads only the first line of the response as an integer. A parse or network failure leaves
     * both version fields at 0, so _showInUI compares 0 < 0 and shows nothing.
     */
    public void checkVersion() {
        try {
            URL u = new URL("http://updates.example/files/snapphotoversion");
            InputStream is = u.openStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            // read the first line
            String strLine = br.readLine();

            try {

                latestVersion = Integer.parseInt(strLine);

                thisVersion = Integer.parseInt(VERSION);

            } catch (Exception e) {
                e.printStackTrace();
            }
            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public void _showInUI() {
        // For example, a remote line of "127" against VERSION "126" gives 126 < 127, and the
        // new-version dialog appears.
        if (thisVersion < latestVersion)
            newVerAlert.show();

    }

    /**
     * Registers the legacy SensorListener for a bitmask of sensors and resets the stable count.
     * Removing any pending message 1 before sending one keeps repeated calls from running two
     * loops at once.
     */
    public void startSenors() {
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensorManager.registerListener(this,
                SensorManager.SENSOR_ORIENTATION_RAW |
                        SensorManager.SENSOR_ACCELEROMETER |
                        SensorManager.SENSOR_ORIENTATION);
        stableCount = 0;

        mStableHandle.removeMessages(1);
        mStableHandle.sendEmptyMessage(1);

    }

    public void stopSenors() {
        // Unregisters the same sensor bitmask and ends the 250 ms loop by removing its pending
        // message.
        mSensorManager.unregisterListener(this,
                SensorManager.SENSOR_ORIENTATION_RAW |
                        SensorManager.SENSOR_ACCELEROMETER |
                        SensorManager.SENSOR_ORIENTATION);
        mStableHandle.removeMessages(1);

    }

    public void onAccuracyChanged(int sensor, int accuracy) {

    }

    /**
     * Only accelerometer readings taken while prepPhoto is set matter. For example, moving from
     * (0.01, 9.80, 0.20) to (0.02, 9.83, 0.21) gives 0.01 + 0.03 + 0.01 = 0.05, which is at most
     * 0.057 and so counts as stable.
     */
    public void onSensorChanged(int sensor, float[] values) {
        // Snap Photo if Stable
        if (prepPhoto && sensor == SensorManager.SENSOR_ACCELEROMETER) {

            float dX = Math.abs(this.aX - values[0]);
            float dY = Math.abs(this.aY - values[1]);
            float dZ = Math.abs(this.aZ - values[2]);
            dAbs = dX + dY + dZ;

            if (dAbs <= 0.057)
                stable = true;
            else
                stable = false;

            this.aX = values[0];
            this.aY = values[1];
            this.aZ = values[2];

        }

    }

    /**
     * Picks the shake image by band, and 1 itself falls in the third band. Values below 0.57, or
     * between the bands such as 0.705, leave the current image in place.
     */
    public void updateShake(float shake) {

        if (shake >= 0.57 && shake <= 0.70)
            shakeInd.setImageResource(R.drawable.shake_low);

        else if (shake >= 0.71 && shake <= 0.81)
            shakeInd.setImageResource(R.drawable.shake_med);

        else if (shake >= 0.82 && shake <= 1)
            shakeInd.setImageResource(R.drawable.shake_above);

        else if (shake >= 1)
            shakeInd.setImageResource(R.drawable.shake_full);

    }

    // Take the picture once the device is stable

    public void takeStablePic() {

        // In focus mode "1" without a timer or pre-focus, it starts autofocus, and
        // AutoFocusCallback snaps because takePic set mCaptureOnFocus. Otherwise it snaps
        // immediately. In both cases the shot happens only if detection is still armed.
        if (mFocusMode.equals("1") && mDetecting)

            if (!timerMode && !isPreFocus) {
                shakeInd.setImageResource(R.drawable.shake_empty);

                try {
                    mCameraDevice.autoFocus(mAutoFocusCallback);
                } catch (Exception e) {
                    // If autofocus throws, the state is reset as if a shot had completed, and the
                    // preview is restarted so the user can try again.
                    try {
                        mStatus = SNAPSHOT_COMPLETED;
                        takingPic = false;
                        mIsFocusing = false;
                        isPreFocus = false;
                        restartPreview();

                    } catch (Exception ex) {
                        mStatus = SNAPSHOT_COMPLETED;
                        takingPic = false;
                        mIsFocusing = false;
                        restartPreview();
                    }
                }

            } else {
                shakeInd.setImageResource(R.drawable.shake_empty);
                mCaptureObject.onSnap();

            }
        else if (mDetecting) {
            shakeInd.setImageResource(R.drawable.shake_empty);
            mCaptureObject.onSnap();

        }
        // Disarms detection whichever branch ran, so the 250 ms loop stops counting until takePic
        // arms it again.
        prepPhoto = false;
        mDetecting = false;
        clearFocus();
        updateFocusIndicator();

    }

    /**
     * Operations the activity needs from whatever captures pictures; ImageCapture implements it
     * and is reached through mCaptureObject.
     */
    interface Capturer {
        public void onSnap();

        public void dismissFreezeFrame(boolean keep);

        public void setDone(boolean done);

        public void cancelAutoDismiss();

        public void cancelSave();

        public Uri getLastCaptureUri();

    }

    /**
     * Does nothing while a focus is already running or no camera is held. If autoFocus throws, it
     * resets to a completed state and restarts the preview.
     */
    private void autoFocus() {
        updateFocusIndicator();
        if (!mIsFocusing) {
            if (mCameraDevice == null)
                return;
            mIsFocusing = true;
            mIsFocused = false;
            try {
                mCameraDevice.autoFocus(mAutoFocusCallback);
            } catch (Exception e) {
                mStatus = SNAPSHOT_COMPLETED;
                takingPic = false;
                mIsFocusing = false;
                restartPreview();
            }
        }
    }

    /**
     * Resets all three focus flags so that the next key press starts a new focus cycle.
     */
    private void clearFocus() {
        mIsFocusing = false;
        mIsFocused = false;
        mIsFocusButtonPressed = false;
            }

    private void updateFocusIndicator() {
        mHandler.post(new Runnable() {
            public void run() {

            }
        });

        }

    /**
     * While this is non-null, the camera and focus keys are ignored. Discard, the back key and
     * onResume clear it.
     */
    public byte[] currentPicData;

    /**
     * Guards takePic against re-entry. It stays true from the press until the JPEG arrives, or
     * until a failure path clears it.
     */
    private boolean takingPic;

    /**
     * One listener serves both directions, and sliderOut tells them apart. The end of a slide-in
     * sets sliderOut true; the end of the next animation, a slide-out, hides every icon and brings
     * back the expand button. This only works if in and out calls alternate. setFillAfter keeps
     * each final position.
     */
    private void applyAnimation(Animation anim) {

        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                if (sliderOut) {
                    mQualityImg.setVisibility(View.GONE);
                    mEffectImg.setVisibility(View.GONE);
                    mWhitebalanceImg.setVisibility(View.GONE);
                    mNightmodeImg.setVisibility(View.GONE);
                    mTimerImg.setVisibility(View.GONE);
                    mFocusImg.setVisibility(View.GONE);
                    mSizeImg.setVisibility(View.GONE);
                    mPhotoBoothImg.setVisibility(View.GONE);
                    mShakeImg.setVisibility(View.GONE);
                    mIconBack.setVisibility(View.GONE);
                    mExpandSetImg.setVisibility(View.VISIBLE);
                    sliderOut = false;
                }

                else {
                    sliderOut = true;
                }
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationStart(Animation animation) {

            }

        });
        mIconBack.startAnimation(anim);

    }

    /*
     * hide settings panel
     */

    private void hideSettings() {
        // Slides the panel out and stops the timer so it does not fire again.
        applyAnimation(slideOut);

        timer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       

        // Any key press postpones the screen-off step by another SCREEN_DELAY and turns
        // keep-screen-on back on.
        mHandler.removeMessages(CLEAR_SCREEN_DELAY);
        mHandler.sendEmptyMessageDelayed(CLEAR_SCREEN_DELAY, SCREEN_DELAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        switch (keyCode) {
           
            // When no shot is pending, back first clears spinnerVis, then slides an open panel
            // closed, and otherwise falls through to the default back handling. During or after a
            // shot, it keeps the image, hides the panel and restarts the preview.
            case KeyEvent.KEYCODE_BACK:
                if (mStatus != SNAPSHOT_COMPLETED && mStatus != SNAPSHOT_IN_PROGRESS) {
                    if (spinnerVis) {
                        spinnerVis = false;
                        return true;
                    }
                    
                    if (sliderOut) {
                        timer.cancel();
                        applyAnimation(slideOut);
                        return true;

                    }
                    break;

                }
                if (mPostPictureAlert.getVisibility() == View.VISIBLE) {
                    keep();
                    mPostPictureAlert.setVisibility(View.INVISIBLE);
                    currentPicData = null;
                    restartPreview();
                }
                return true;
            case KeyEvent.KEYCODE_CALL:
                TAKE_PIC = true;
                return true;

            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Ignores the key while a picture is pending or in flight, so holding or repeating
                // the key cannot stack shots.
                if (currentPicData != null)
                    return true;
                if (mStatus == SNAPSHOT_IN_PROGRESS) {
                    // ignore presses while we're taking a picture
                    return true;
                }
                counterBooth = 0;
                // Booth mode turns off stability detection for this press, so the shots fire
                // without waiting for stillness.
                if (mPreferences.getBoolean("boothMode", false)) {
                    isBoothMode = true;
                    mDetectStable = false;
                } else
                    isBoothMode = false;

                // Take Photo if Stable
                if (event.getRepeatCount() == 0) {
                    timerMode = false;

                    // Pre-focus starts autofocus now. isPreFocus then tells the later callback not
                    // to snap and tells takePic to snap without refocusing.
                    if ((mFocusMode.equals("2") || isBoothMode)
                            && mPreviewing && !mIsFocused) {
                        mCaptureOnFocus = false;
                        isPreFocus = true;
                        try {
                            mCameraDevice.autoFocus(mAutoFocusCallback);
                        } catch (Exception e) {
                            mStatus = SNAPSHOT_COMPLETED;
                            takingPic = false;
                            mIsFocusing = false;
                            isPreFocus = false;
                            restartPreview();
                        }

                    }

                    // With a timer set, a worker thread counts down once per second, focusing and
                    // beeping with three seconds left, then posts takePic. With timer 5, counter
                    // goes 5, 4, 3 (focus and beep), 2, 1 and reaches 0 after about 5 s.
                    int timerAmt = Integer.valueOf(mPreferences.getString(
                            "timer", "0"));
                    if (timerAmt > 0) {
                        timerMode = true;
                        counter = timerAmt;
                        Toast myToast = Toast.makeText(SnapCamera.this,
                                "\tTimer mode Active\nSnap Photo in "
                                        + timerAmt + " seconds",
                                Toast.LENGTH_SHORT);

                        myToast.show();
                        final Handler uiThreadCallback = new Handler();
                        final Runnable runInUIThread = new Runnable() {
                            public void run() {
                                takePic();

                            }
                        };

                        new Thread() {
                            public void run() {
                                do {
                                    try {
                                        if (counter == 3) {
                                            autoFocus();
                                            if (mTimerBeep != null) {
                                                mTimerBeep.seekTo(0);
                                                mTimerBeep.start();
                                            }

                                        }
                                        sleep(1000);
                                        counter--;
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();

                                    }

                                } while (counter > 0);
                                uiThreadCallback.post(runInUIThread);

                            }
                        }.start();

                    } else
                        takePic();
                }
                return true;
            case KeyEvent.KEYCODE_FOCUS:
                if (currentPicData != null)
                    return true;
                // The focus key only focuses, with isPreFocus set so a successful focus does not
                // take the picture.
                mIsFocusButtonPressed = true;
                if (event.getRepeatCount() == 0) {
                    isPreFocus = true;
                    autoFocus();
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                // Menu is swallowed during a booth run. Otherwise it is consumed only after a
                // completed shot with picture data pending.
                if (mStatus == BOOTH_MODE_ACTIVE) {
                    // ignore the menu while the booth is taking pictures
                    return true;
                }
                return mStatus == SNAPSHOT_COMPLETED && currentPicData != null
                        && mStatus != BOOTH_MODE_ACTIVE;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Re-entry is blocked unless detection is armed, so a second press during detection reaches
     * the disarm branch. With stability on, the first call arms detection and the second disarms
     * it. Focus mode "0" or pre-focus snaps now. The normal path autofocuses and lets the callback
     * snap, except that booth mode and timer mode snap directly.
     */
    public void takePic() {
        if (takingPic && !mDetecting)
            return;
        takingPic = true;
        if (mDetectStable == true) {
            if (mDetecting == false) {
                Toast myToast = Toast.makeText(SnapCamera.this,
                        "Detecting Stability", Toast.LENGTH_LONG);
                myToast.show();
                mCaptureOnFocus = true;
                mDetecting = true;
                takingPic = true;

                // Waits one second before prepPhoto is set, so movement from the key press itself
                // is not measured.
                Thread background = new Thread(new Runnable() {

                    public void run() {

                        try {
                            Thread.sleep(1000);
                            prepPhoto = true;

                        } catch (Throwable t) {
                            // just end the thread
                            mDetecting = false;
                            takingPic = false;
                        }
                    }
                });

                background.start();
            }

            else {
                Toast myToast = Toast.makeText(SnapCamera.this,
                        "Disabling Stability Detect ", Toast.LENGTH_LONG);
                myToast.show();
                shakeInd.setBackgroundResource(R.drawable.shake_empty);
                mCaptureOnFocus = false;
                prepPhoto = false;
                mDetecting = false;
                takingPic = false;
            }
        }

        else if (mFocusMode.equals("0") || isPreFocus) {
            // Focus is either off or already done, so the picture is taken immediately.
            mCaptureObject.onSnap();

        } // Normal Mode
        else {
            mCaptureOnFocus = true;

            if (!timerMode) {
                try {
                    mCameraDevice.autoFocus(mAutoFocusCallback);
                } catch (Exception e) {
                    mStatus = SNAPSHOT_COMPLETED;
                    takingPic = false;
                    mIsFocusing = false;
                    isPreFocus = false;
                    restartPreview();
                }
                // AutoFocusCallback never snaps in booth mode, so the booth run is started here
                // right after focus is requested.
                if (isBoothMode)
                    mCaptureObject.onSnap();
            } // Timer Only
            else {
                mCaptureObject.onSnap();

            }

        }
    }

    /**
     * On a worker thread, each buffered shot is written to tmp-N.jpg after any old file of that
     * name is deleted, with a 250 ms pause between shots. Then the dialog is dismissed and
     * BoothGallery opens. Six shots produce tmp-0.jpg through tmp-5.jpg.
     */
    public void showPics() {
        picCnt = 0;
        final Handler uiThreadCallback = new Handler();
        final Runnable runInUIThread = new Runnable() {
            public void run() {

                myProgressDialog.dismiss();
                Intent mInt = new Intent(SnapCamera.this,
                        BoothGallery.class);
                startActivity(mInt);

            }
        };

        new Thread() {
            public void run() {
                for (byte[] jpegData : rawArray) {
                    try {

                        File tmpFile = new File(
                                "/sdcard/dcim/camera/tmp-" + picCnt + ".jpg");
                        tmpFile.delete();
                        sleep(250);
                        // open a FileOutputStream, closed when the write ends or fails
                        try (FileOutputStream os = new FileOutputStream(tmpFile)) {
                            // write data to the file
                            os.write(jpegData);
                            os.flush();
                        }

                        picCnt++;

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                uiThreadCallback.post(runInUIThread);

            }
        }.start();

    }

    /**
     * Sleeps on a new thread only, so the caller is never delayed.
     */
    public void sleepProg(final long sl) {
        new Thread() {
            public void run() {
                try {
                    sleep(sl);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * True while a settings list opened from an indicator is showing. It blocks startTimer,
     * onResume consumes it, and the back key clears it.
     */
    protected boolean spinnerVis = false;

    /**
     * Starts the preview only on the change that accompanies surface creation. Later size changes
     * just record the new size. Either way, mCaptureObject is pointed at the current capturer.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        if (mMode == STILL_MODE) {
            boolean preview = false;
            if (holder.isCreating()) {
                preview = true;
            }
            setViewFinder(w, h, preview);
            mCaptureObject = mImageCapture;
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
    }

    /**
     * The preview cannot outlive its surface, so the camera is stopped and released. The null
     * holder also stops setViewFinder until the surface returns.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
        closeCamera();
        mSurfaceHolder = null;
    }

    /**
     * Release is paired with nulling and clearing mPreviewing, so ensureCameraDevice will reopen
     * the camera next time.
     */
    private void closeCamera() {
        if (mCameraDevice != null) {
            mCameraDevice.release();
            mCameraDevice = null;
            mPreviewing = false;
        }
    }

    /**
     * Reopens the camera after closeCamera and applies the saved quality, night, white balance,
     * effect and antibanding preferences. It returns false if no camera could be obtained.
     */
    private boolean ensureCameraDevice() {
        if (mCameraDevice == null) {
            mCameraDevice = Camera.open();
            if (mCameraDevice != null) {
                Log.d("DEBUG", "Trying to set params");
                Camera.Parameters parameters = mCameraDevice.getParameters();

                parameters.setPreviewFrameRate(24);
                int quality = Integer.valueOf(mPreferences.getString(
                        "quality", "85"));
                parameters.set("jpeg-quality", quality);

                int nightShot = Integer.valueOf(mPreferences.getString(
                        "nightshot", "0"));
                parameters.set("nightshot-mode", nightShot);

                String whitebalance = mPreferences.getString(
                        "whitebalance", "auto");
                parameters.set("whitebalance", whitebalance);

                String effect = mPreferences.getString(
                        "effect", "off");
                parameters.set("effect", effect);

                String antibanding = mPreferences.getString(
                        "antibanding", "auto");
                parameters.set("antibanding", antibanding);
                mCameraDevice.setParameters(parameters);
            }
        }
        return mCameraDevice != null;
    }

    /**
     * Starts the preview at the remembered size, returns to IDLE, and refreshes the storage
     * estimate that onSnap checks.
     */
    private void restartPreview() {
        setViewFinder(mViewFinderWidth, mViewFinderHeight, true);
        mStatus = IDLE;
        calculatePicturesRemaining();
    }

    /**
     * Booth shots only need the preview running again, so parameters and the view finder are left
     * as they were.
     */
    private void restartPreviewBooth() {
        mStatus = IDLE;
        if (mCameraDevice != null)
            mCameraDevice.startPreview();
    }

    /**
     * Returns early when paused or when already previewing at this size. Because capture clears
     * mPreviewing, restarting after a shot always gets past the second check.
     */
    private void setViewFinder(int w, int h, boolean startPreview) {
        if (mPausing)
            return;

        if (mPreviewing && w == mViewFinderWidth && h == mViewFinderHeight)
            return;

        if (!ensureCameraDevice())
            return;

        // If the mSurfaceHolder is null, it means, onPause() is called. We
        // should not
        // continue in that case.
        if (mSurfaceHolder == null || isFinishing() || mPausing)
            return;

        mViewFinderWidth = w;
        mViewFinderHeight = h;
        if (startPreview) {
            if (mPreviewing)
                stopPreview();

            try {
                // A failed attach releases the camera, so the next ensureCameraDevice opens a
                // fresh one.
                mCameraDevice.setPreviewDisplay(mSurfaceHolder);
            } catch (IOException e) {
                mCameraDevice.release();
                mCameraDevice = null;
                return;
            }

            Camera.Parameters parameters = mCameraDevice.getParameters();

            parameters.setPreviewFrameRate(24);

            int quality = Integer.valueOf(mPreferences.getString(
                    "quality", "85"));
            parameters.set("jpeg-quality", quality);

            int nightShot = Integer.valueOf(mPreferences.getString(
                    "nightshot", "0"));
            parameters.set("nightshot-mode", nightShot);

            String whitebalance = mPreferences.getString(
                    "whitebalance", "auto");
            parameters.set("whitebalance", whitebalance);

            String effect = mPreferences.getString(
                    "effect", "off");
            parameters.set("effect", effect);

            String antibanding = mPreferences.getString(
                    "antibanding", "auto");
            parameters.set("antibanding", antibanding);

            // Set Preview Size to Absolute Lowest
            parameters.setPreviewSize(480, 320);
            try {
                mCameraDevice.setParameters(parameters);
            } catch (Exception ex) {
            	ex.printStackTrace();
            }

            final long wallTimeStart = SystemClock.elapsedRealtime();
            long threadTimeStart = Debug.threadCpuTimeNanos();

            // Prevent race conditions that might happen in case
            // mCameraDevice.startPreview()
            // can never return back in one second.
            final Object watchDogSync = new Object();

            // Watchdog that wakes once a second until mPreviewing is seen. It logs warnings at 1,
            // 2, 4, 8, 15, 30, 60, 120, 180… seconds: it doubles until 60, with 16 adjusted to 15,
            // then steps by 60. Delays of 120 s or more are logged in minutes.
            new Thread(new Runnable() {
                public void run() {
                    int next_warning = 1;
                    while (true) {
                        try {
                            synchronized (watchDogSync) {
                                watchDogSync.wait(1000);
                            }
                        } catch (InterruptedException ie) {
                            // do nothing
                        }
                        if (mPreviewing)
                            break;
                        int delay = (int) (SystemClock.elapsedRealtime() -
                                wallTimeStart) / 1000;
                        if (delay >= next_warning) {
                            if (delay < 120) {
                                Log.e(TAG, "preview hasn't started yet in "
                                        + delay + " seconds");
                            } else {
                                Log.e(TAG, "preview hasn't started yet in "
                                        + delay / 60 + " minutes");
                            }
                            if (next_warning < 60) {
                                next_warning <<= 1;
                                if (next_warning == 16)
                                    next_warning--; // 15
                            } else {
                                next_warning += 60;
                            }
                        }
                    }
                }
            }).start();

            try {

                mCameraDevice.startPreview();

            } catch (Exception e) {
            	e.printStackTrace();
            }

            // The watchdog thread stops once it sees this flag.
            mPreviewing = true;

            // Let the watchDog thread exit.
            synchronized (watchDogSync) {
                watchDogSync.notify();
            }

            long threadTimeEnd = Debug.threadCpuTimeNanos();
            long wallTimeEnd = SystemClock.elapsedRealtime();
            // Logs wall and thread time only when the preview took more than 3 s to start.
            if ((wallTimeEnd - wallTimeStart) > 3000) {
                Log.w(TAG, "startPreview() to " +
                        (wallTimeEnd - wallTimeStart) + " ms. Thread time was" +
                        (threadTimeEnd - threadTimeStart) / 1000000 + " ms.");
            }
        }
    }
    /**
     * Always clears mPreviewing, even when no camera is held.
     */
    private void stopPreview() {
        if (mCameraDevice != null && mPreviewing) {
            mCameraDevice.stopPreview();
        }
        mPreviewing = false;
    }

    Toast mToast;

    void gotoGallery() {
        // Opens the external image collection in still mode and the video collection otherwise.
        Uri uri = mMode == STILL_MODE ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Keeps the current shot by cancelling the toast and dismissing the freeze frame with
     * keep=true, which restarts the preview.
     */
    void keep() {
        // Removing the saving progress dialog here fixes the problem of crash
        // when onPause() happens when "Saving..." dialog is showing.
        cancelSavingNotification();
        if (mCaptureObject != null) {
            mCaptureObject.dismissFreezeFrame(true);
        }
    }

    /**
     * Cancels a pending write. If a capture is still active, this also shows the tossing toast and
     * restarts the preview.
     */
    void toss() {
        cancelSavingNotification();
        if (mCaptureObject != null) {
            mCaptureObject.cancelSave();
        }
    }

    /**
     * Looks up the image for the URI in a list of external images, then deactivates the list
     * before returning.
     */
    private ImageManager.IImage getImageForURI(Uri uri) {
        ImageManager.IImageList list = ImageManager.instance().allImages(this,
                mContentResolver, dataLocation(),
                1, 1);
        ImageManager.IImage image = list.getImageForUri(uri);
        list.deactivate();
        return image;
    }

    /**
     * getCurrentImageUri calls keep() before reading the last URI, so asking for the image also
     * restarts the preview.
     */
    SelectedImageGetter mSelectedImageGetter = new SelectedImageGetter() {
        public ImageManager.IImage getCurrentImage() {
            ImageManager.IImage image = getImageForURI(getCurrentImageUri());
            return image;
        }

        public Uri getCurrentImageUri() {
            keep();
            return mCaptureObject.getLastCaptureUri();
        }

    };

    /**
     * Keeps the last fix from one provider. Fixes at exactly 0,0 are ignored. Disabling the
     * provider or an out-of-service status marks it invalid, so current() returns null.
     */
    private class LocationListener implements android.location.LocationListener {
        boolean mValid = false;
        String mProvider;
        Location mLastLocation;

        public LocationListener(String provider) {
            mProvider = provider;
            mLastLocation = new Location(mProvider);
        }

        public void onLocationChanged(Location newLocation) {
            if (newLocation.getLatitude() == 0.0
                    && newLocation.getLongitude() == 0.0) {
                // Hack to filter out 0.0,0.0 locations
                return;
            }
            // If GPS is available before start camera, we won't get status
            // update so update.
            mLastLocation.set(newLocation);
            mValid = true;
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
            mValid = false;
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE: {
                    mValid = false;
                    break;
                }
            }
        }

        public Location current() {
            return mValid ? mLastLocation : null;
        }
    }

    private void startReceivingLocationUpdates() {
        if (mLocationManager != null) {
            // The network provider is requested first and GPS second, each with a 1 s interval and
            // no minimum distance. Each request has its own try block, so a missing provider does
            // not stop the other.
            try {
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        1000,
                        0,
                        mLocationListeners[1]);
            } catch (SecurityException ex) {
            } catch (IllegalArgumentException ex) {
                Log.d(TAG, "provider does not exist " + ex.getMessage());
            }
            try {
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        1000,
                        0,
                        mLocationListeners[0]);
            } catch (SecurityException ex) {
            } catch (IllegalArgumentException ex) {
                Log.d(TAG, "provider does not exist " + ex.getMessage());
            }
            }
        }

    private void stopReceivingLocationUpdates() {
        if (mLocationManager != null) {
            // Removes both listeners and ignores any error, so a listener that was never
            // registered does no harm.
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                }
            }
        }
            }

    private Location getCurrentLocation() {
        // go in best to worst order
        for (int i = 0; i < mLocationListeners.length; i++) {
            Location l = mLocationListeners[i].current();
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);

        // If the saving menu was closed without choosing anything, the image is kept and the
        // preview restarted.
        if (mImageSavingItem && !mMenuSelectionMade) {
            keep();
            // call this so that we set up the preview correctly
            mHandler.sendEmptyMessage(RESTART_PREVIEW);
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // While a shot is in flight, opening the options panel cancels the automatic restart so
        // the preview stays frozen behind the menu.
        if (featureId == Window.FEATURE_OPTIONS_PANEL && mStatus == SNAPSHOT_IN_PROGRESS) {
            mKeepAndRestartPreview = false;
            mHandler.removeMessages(RESTART_PREVIEW);

            mMenuSelectionMade = false;
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Groups 2 through 5 are hidden, and group 1, the settings group, stays visible. Group 2
        // is then shown during or after a shot and group 4 when idle. mImageSavingItem records
        // which group is showing for onOptionsMenuClosed.
        mMenuSelectionMade = false;

        // Hide every group except the settings group.
        for (int i = 1; i <= 5; ++i) {
            if (i != 1) {
                menu.setGroupVisible(i, false);
            }
        }

        if (mMode == STILL_MODE) {
            // Show the options menu
            if (mStatus == SNAPSHOT_IN_PROGRESS || mStatus == SNAPSHOT_COMPLETED) {
                menu.setGroupVisible(2, true);
                mImageSavingItem = true;
            } else {
                menu.setGroupVisible(4, true);
                mImageSavingItem = false;
            }
        }

        if (mCaptureObject != null) {
            mCaptureObject.cancelAutoDismiss();
        }

        return true;
    }

    /**
     * A pick intent returns the captured bitmap to the caller instead of only saving it to
     * storage.
     */
    private boolean isPickIntent() {
        String action = getIntent().getAction();
        return (Intent.ACTION_PICK.equals(action));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        final int next = 0;
        // In pick mode the menu offers three actions: return the picture, keep it and take
        // another, or toss it.
        if (isPickIntent()) {
            menu.add(2, MENU_SAVE_SELECT_PHOTOS, next,
                    R.string.camera_selectphoto)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Return the captured bitmap to the caller
                            Bitmap bitmap = mImageCapture.getLastBitmap();
                            mCaptureObject.setDone(true);
                            float scale = .5f;
                            Matrix m = new Matrix();
                            m.setScale(scale, scale);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                    bitmap.getWidth(), bitmap.getHeight(), m,
                                    true);

                            setResult(RESULT_OK,
                                    new Intent("inline-data").putExtra("data",
                                            bitmap));
                            finish();

                            return true;
                        }
                    });

            menu.add(2, MENU_SAVE_NEW_PHOTO, next,
                    R.string.camera_takenewphoto)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Keep the image and go back to the preview.
                            keep();
                            return true;
                        }
                    });
            menu.add(3, MENU_SAVE_TAKE_NEW_VIDEO, next,
                    R.string.camera_takenewvideo)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Discard the image and go back to the preview.
                            toss();
                            return true;
                        }
                    });

        } else {
            addBaseMenuItems(menu);

            MenuHelper.addImageMenuItems(
                    menu,
                    -33,
                    this,
                    mHandler,
                    // Callback for delete
                    new Runnable() {
                        public void run() {
                            if (mCaptureObject != null) {
                                mCaptureObject.cancelSave();
                                Uri uri = mCaptureObject.getLastCaptureUri();
                                if (uri != null) {
                                    mContentResolver.delete(uri, null, null);
                                }
                            }
                        }
                    },
                    new MenuHelper.MenuInvoker() {
                        public void run(final MenuHelper.MenuCallback cb) {
                            // Marks that a choice was made, so onOptionsMenuClosed does not also
                            // keep the image. The callback runs only after keep has restarted the
                            // preview.
                            mMenuSelectionMade = true;
                            postAfterKeep(new Runnable() {
                                public void run() {
                                    cb.run(
                                            mSelectedImageGetter
                                                    .getCurrentImageUri(),
                                            mSelectedImageGetter
                                                    .getCurrentImage());
                                    if (mCaptureObject != null) {
                                        mCaptureObject.dismissFreezeFrame(true);
                                    }
                                }
                            });
                        }
                    });

            MenuItem item = menu.add(2, MENU_SAVE_GALLERY_PHOTO,
                    next,
                    R.string.camera_gallery_photos_text)
                    .setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    // The gallery opens only after keep has run.
                                    postAfterKeep(new Runnable() {
                                        public void run() {
                                            gotoGallery();
                                        }
                                    });
                                    return true;
                                }
                            });
            item.setIcon(android.R.drawable.ic_menu_gallery);

            item = menu.add(3, MENU_SAVE_GALLERY_VIDEO_PHOTO, next,
                    R.string.camera_gallery_photos_text)
                    .setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    keepVideo();
                                    gotoGallery();
                                    return true;
                                }
                            });
            mGalleryItems.add(item);
        }

        return true;
    }

    /**
     * Group 4 holds the gallery entry shown when idle, and group 1 holds settings, which
     * onPrepareOptionsMenu always leaves visible.
     */
    private void addBaseMenuItems(Menu menu) {
        MenuItem gallery = menu.add(4, MENU_GALLERY_PHOTOS, 0,
                R.string.camera_gallery_photos_text)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        gotoGallery();
                        return true;
                    }
                });
        gallery.setIcon(android.R.drawable.ic_menu_gallery);
        mGalleryItems.add(gallery);

        menu.add(1, MENU_SETTINGS, 0, R.string.settings)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent intent = new Intent();
                        intent.setClass(SnapCamera.this, CameraSettings.class);
                        startActivity(intent);
                        return true;
                    }
                }).setIcon(android.R.drawable.ic_menu_preferences);
    }

    /**
     * Takes pictures and stores them.
     */
    public class ImageCapture implements Capturer {
        /**
         * Set by cancelSave or when addImage returns no URI, which skips the write; initiate
         * resets it for each new shot.
         */
        private boolean mCancel = false;
        // Are we in the middle of capturing.
        private boolean mCapturing = false;
        public void setCapturingLocked(boolean capturing) {
            mCapturing = capturing;
        }
        /**
         * A press during or after a shot does not shoot. Instead it restarts the preview and hides
         * the panel. Otherwise the storage estimate is checked, the status becomes
         * SNAPSHOT_IN_PROGRESS, and the capture starts. The post-picture-menu preference decides
         * whether the preview restarts automatically.
         */
        public void onSnap() {            // snap was pressed
            // if we're already in this state, ignore the click
            if ((mStatus == SNAPSHOT_IN_PROGRESS)
                    || (mStatus == SNAPSHOT_COMPLETED && mStatus != BOOTH_MODE_ACTIVE)) {
                mKeepAndRestartPreview = true;
                mHandler.sendEmptyMessage(RESTART_PREVIEW);
                mPostPictureAlert.setVisibility(View.INVISIBLE);
                takingPic = false;
                return;
            }

            if (mPicturesRemaining < 1) {
                showStorageToast();
                takingPic = false;
                return;
            }

            // start capture
            mStatus = SNAPSHOT_IN_PROGRESS;
            mKeepAndRestartPreview = (mPreferences.getBoolean(
                    "pref_camera_postpicturemenu_key", true) == false);

            boolean getContentAction = isPickIntent();
            if (getContentAction) {
                mImageCapture.initiate(true);
            } else {
                mImageCapture.initiate(false);
            }

        }

        public void setDone(boolean done) {

        }

        public void cancelAutoDismiss() {
        }

        /**
         * keep=true quietly cancels the toast, and keep=false tells the user the image is being
         * tossed. The restart is deferred through RESTART_PREVIEW polling while the shot is still
         * in flight.
         */
        public void dismissFreezeFrame(boolean keep) {
            if (keep) {
                cancelSavingNotification();
            } else {
                Toast.makeText(SnapCamera.this, R.string.camera_tossing,
                        Toast.LENGTH_SHORT).show();
            }

            if (mStatus == SNAPSHOT_IN_PROGRESS) {
                mHandler.sendEmptyMessage(RESTART_PREVIEW);
            } else {
                restartPreview();
            }

        }

        private long mWallTimeStart;
        private long mThreadTimeStart;
        private long mWallTimeEnd;
        private long mThreadTimeEnd;

        private void startTiming() {
            mWallTimeStart = SystemClock.elapsedRealtime();
            mThreadTimeStart = Debug.threadCpuTimeNanos();
        }

        private void stopTiming() {
            mThreadTimeEnd = Debug.threadCpuTimeNanos();
            mWallTimeEnd = SystemClock.elapsedRealtime();
        }

        /**
         * Names the file from a prefix plus a yyyyMMddkkmmss timestamp and .jpg. The prefix is the
         * "prefixMsg" preference with a dash when prefix mode is on, or boothPrefix in booth mode.
         * With prefixMsg "Trip" the name becomes "Trip-" followed by 14 digits and ".jpg".
         */
        public void storeImage(byte[] data) {

            try {
                String prefix = "";
                DateFormat df = new SimpleDateFormat("yyyyMMddkkmmss");
                if (!isBoothMode) {

                    if (mPreferences.getBoolean("prefixMode", false)) {
                    prefix = mPreferences.getString("prefixMsg", "");
                        prefix += "-";

                    }
                }

                else
                    prefix = boothPrefix;

                mLastContentUri = ImageManager
                        .instance()
                        .addImage(
                                SnapCamera.this,
                                mContentResolver,
                                prefix
                                        + df.format(System.currentTimeMillis())
                                        + ".jpg",
                                "",
                                System.currentTimeMillis(),
                                null,
                                0,
                                "/sdcard/dcim/camera",
                                prefix
                                        + df.format(System.currentTimeMillis())
                                        + ".jpg");

                // Without a MediaStore entry there is nothing to write into, so storing is
                // skipped.
                if (mLastContentUri == null) {
                    mCancel = true;
                }

                if (!mCancel) {
                    mAddImageCancelable = ImageManager
                            .instance()
                            .storeImage(
                                    mLastContentUri,
                                    SnapCamera.this,
                                    mContentResolver,
                                    0,
                                    null,
                                    data);

                    // Blocks this worker thread until the bytes are written. Clearing the field
                    // afterwards means cancelSave can only cancel a write that is still running.
                    mAddImageCancelable.get();
                    mAddImageCancelable = null;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception while compressing image.", ex);
            }
        }

        private ImageManager.IAddImage_cancelable mAddImageCancelable;

        private Uri mLastContentUri;

        Bitmap mCaptureOnlyBitmap;

        /**
         * Normal shots are written to storage. A pick intent instead decodes the JPEG at a quarter
         * of each dimension (inSampleSize 4) and opens the options menu for the user to choose.
         * mCapturing is then cleared, and the camera is closed if onPause ran during the capture.
         */
        public void storeImage(byte[] data, Camera camera) {
            boolean captureOnly = isPickIntent();

            if (captureOnly == false) {
                storeImage(data);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inSampleSize = 4;

                mCaptureOnlyBitmap = BitmapFactory.decodeByteArray(
                        data, 0, data.length, options);
                SnapCamera.this.openOptionsMenu();
            }

            mCapturing = false;
            if (mPausing) {
                closeCamera();
            }

        }

        /**
         * Acts only while a capture is active: it flags the cancel, stops any running write, and
         * tells the user the image is tossed.
         */
        public void cancelSave() {
            if (mCapturing) {
                mCancel = true;
                if (mAddImageCancelable != null) {
                    mAddImageCancelable.cancel();
                }

                // Tell the user that the image is being tossed
                dismissFreezeFrame(false);
            }
        }

        /**
         * Does nothing without a camera. Booth mode also makes the shot counter visible before
         * capturing.
         */
        public void initiate(boolean getContentAction) {
            if (mCameraDevice != null) {
                mCancel = false;
                mCapturing = true;
                if (!isBoothMode) {
                    capture(getContentAction);
                } else {
                    whatPic.setVisibility(View.VISIBLE);
                    capture(getContentAction);
                }
            }
        }

        public Uri getLastCaptureUri() {
            return mLastContentUri;
        }

        public Bitmap getLastBitmap() {
            return mCaptureOnlyBitmap;
        }

        private void capture(boolean getContentAction) {
            // takePicture stops the preview, so mPreviewing is cleared here, and any earlier
            // pick-mode bitmap is dropped.
            mPreviewing = false;
            mCaptureOnlyBitmap = null;

            // Set rotation and gps data.
            if (mStatus != BOOTH_MODE_ACTIVE) {
                // The orientation is latched now, so rotating the device while the picture is
                // taken does not change the saved rotation.
                int latchedOrientation = ImageManager
                        .roundOrientation(mLastOrientation + 90);
                Location loc;
                boolean recordLocation = mPreferences.getBoolean(
                        "pref_camera_recordlocation_key", false);

                if (recordLocation) {
                    loc = getCurrentLocation();
                } else {
                    loc = null;
                }

                Camera.Parameters parameters = mCameraDevice.getParameters();

                int quality = Integer
                        .valueOf(mPreferences
                                .getString("quality", "85"));
                parameters.set("jpeg-quality", quality);

                int nightShot = Integer
                        .valueOf(mPreferences
                                .getString("nightshot", "0"));

                int picDiv = Integer
                        .valueOf(mPreferences
                                .getString("picsize", "1"));
                // Picture size is 2048x1536 divided by the size preference, and booth mode forces
                // a divisor of 4, which gives 512x384.
                if (isBoothMode)
                    picDiv = 4;
                int wd = 2048 / picDiv;
                int ht = 1536 / picDiv;
                parameters.setPictureSize(wd, ht);

                parameters.setPreviewFrameRate(24);

                parameters.set("nightshot-mode", nightShot);

                String whitebalance = mPreferences
                        .getString(
                                "whitebalance",
                                "auto");
                parameters.set("whitebalance", whitebalance);

                String effect = mPreferences.getString(
                        "effect", "off");
                parameters.set("effect", effect);

                String antibanding = mPreferences
                        .getString(
                                "antibanding",
                                "auto");
                parameters.set("antibanding", antibanding);

                /* Set the exact rotation angle */
                parameters.set("rotation", latchedOrientation);

                takenOrientation = latchedOrientation;

                // The GPS parameters are set from a valid fix or removed otherwise, so no location
                // from an earlier shot stays attached to this one.
                if (loc != null) {
                    parameters.set("gps-latitude",
                            String.valueOf(loc.getLatitude()));
                    parameters.set("gps-longitude",
                            String.valueOf(loc.getLongitude()));
                    parameters.set("gps-altitude",
                            String.valueOf(loc.getAltitude()));
                    parameters.set("gps-timestamp",
                            String.valueOf(loc.getTime()));
                } else {
                    parameters.remove("gps-latitude");
                    parameters.remove("gps-longitude");
                    parameters.remove("gps-altitude");
                    parameters.remove("gps-timestamp");
                }
                mCameraDevice.setParameters(parameters);
            }

            // Take the picture
            if (isBoothMode) {

                // Booth mode reads the run length and fires the first shot with only jpegCallback;
                // that callback chains the remaining shots.
                numBoothPics = Integer
                        .valueOf(mPreferences.getString("numPics", "6"));

                mCameraDevice.takePicture(null, null, jpegCallback);
            } else
                mCameraDevice.takePicture(null,
                        mRawPictureCallback, mJpegPictureCallback);
        }

        /**
         * Booth path: the prefix is stored in boothPrefix before saving, which storeImage(byte[])
         * reads in booth mode.
         */
        public void storeImage(byte[] data, String pref) {
            boothPrefix = pref;
            storeImage(data);
        }
    }

    private final class JpegPictureCallback implements Camera.PictureCallback {
        /**
         * The JPEG is stored on a worker thread, so the UI thread returns at once and the capture
         * flags reset to completed. With the post-picture menu off, a 1.5 s saving dialog runs and
         * then postAfterKeep(null) restarts the preview. Otherwise the panel shown by
         * RawPictureCallback stays up unless a restart was requested meanwhile.
         */
        public void onPictureTaken(final byte[] jpegData, final Camera camera) {

            new Thread() {
                public void run() {

                    mImageCapture.storeImage(jpegData, camera);
                }
            }.start();

            takingPic = false;
            mDetecting = false;
            mStatus = SNAPSHOT_COMPLETED;
            isPreFocus = false;

            if (!(mPreferences.getBoolean(
                    "pref_camera_postpicturemenu_key", true))) {

                final Handler uiThreadCallback = new Handler();
                final Runnable runInUIThread = new Runnable() {
                    public void run() {
                        takingPic = false;
                        myProgressDialog.dismiss();

                        postAfterKeep(null);

                        showingDialog = false;
                    }
                };
                myProgressDialog = ProgressDialog.show(SnapCamera.this,
                        "Please Wait...", "Saving Image", true);
                myProgressDialog.setIcon(R.drawable.stablecamera);
                myProgressDialog.show();
                new Thread() {
                    public void run() {
                        try {

                            sleep(1500);
                            showingDialog = true;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        uiThreadCallback.post(runInUIThread);

                    }
                }.start();
            } else {

                if (mKeepAndRestartPreview) {
                    // Consuming the flag means a single request restarts the preview exactly once.
                    mKeepAndRestartPreview = false; // don't do this again.

                    // dismiss the post picture panel immediately
                    mPostPictureAlert.setVisibility(View.INVISIBLE);
                    mHandler.sendEmptyMessage(RESTART_PREVIEW);
                }

            }
        }
    }

}
