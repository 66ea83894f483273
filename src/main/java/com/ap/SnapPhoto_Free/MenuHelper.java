/*
 * Adds up to three menu items, selected by the bits of inclusions, that act on the current
 * picture, and places them all in IMAGE_SAVING_GROUP. Clicking an item hands that item's
 * MenuCallback to the caller's MenuInvoker, and the invoker supplies the uri and image. Share and
 * set-as then open a chooser, and delete posts onDelete to the handler.
 */
package com.ap.SnapPhoto_Free;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * Adds the menu items that act on the last picture: share, set as and delete.
 */
public class MenuHelper {
    /** The group that SnapCamera shows once a picture is taken. */
    static final int IMAGE_SAVING_GROUP = 2;

    /**
     * These are bit flags that can be combined. For example, 1 | 4 = 5 adds share and delete but
     * not set-as.
     */
    static final int INCLUDE_SHARE_MENU = 1;
    static final int INCLUDE_SET_MENU = 2;
    static final int INCLUDE_DELETE_MENU = 4;

    /**
     * These item ids are also how callers and tests find the items with findItem.
     */
    static final int MENU_IMAGE_SHARE = 10;
    static final int MENU_IMAGE_SET = 11;
    static final int MENU_IMAGE_DELETE = 12;

    public interface MenuCallback {
        void run(Uri uri, ImageManager.IImage image);
    }

    /**
     * Runs a callback on the current picture's uri and image.
     */
    public interface MenuInvoker {
        void run(MenuCallback cb);
    }

    public static void addImageMenuItems(Menu menu, int inclusions, final Activity activity,
            final Handler handler, final Runnable onDelete, final MenuInvoker onInvoke) {
        if ((inclusions & INCLUDE_SHARE_MENU) != 0) {
            addItem(menu, MENU_IMAGE_SHARE, R.string.camera_share,
                    android.R.drawable.ic_menu_share, onInvoke, new MenuCallback() {
                public void run(Uri uri, ImageManager.IImage image) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // The intent type comes from the image row, so the invoker must pass a
                    // non-null image.
                    intent.setType(image.getMimeType());
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startChooser(activity, intent, R.string.sendImage);
                }
            });
        }
        if ((inclusions & INCLUDE_SET_MENU) != 0) {
            addItem(menu, MENU_IMAGE_SET, R.string.camera_set,
                    android.R.drawable.ic_menu_set_as, onInvoke, new MenuCallback() {
                public void run(Uri uri, ImageManager.IImage image) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(uri, image.getMimeType());
                    startChooser(activity, intent, R.string.setImage);
                }
            });
        }
        if ((inclusions & INCLUDE_DELETE_MENU) != 0) {
            addItem(menu, MENU_IMAGE_DELETE, R.string.delete,
                    android.R.drawable.ic_menu_delete, onInvoke, new MenuCallback() {
                public void run(Uri uri, ImageManager.IImage image) {
                    // The uri and image are ignored, and deletion runs later as a message on the
                    // handler instead of inside the click.
                    handler.post(onDelete);
                }
            });
        }
    }

    private static void addItem(Menu menu, int id, int title, int icon,
            final MenuInvoker onInvoke, final MenuCallback cb) {
        menu.add(IMAGE_SAVING_GROUP, id, 0, title)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        onInvoke.run(cb);
                        // Returning true marks the click as handled by this listener.
                        return true;
                    }
                }).setIcon(icon);
    }

    private static void startChooser(Activity activity, Intent intent, int title) {
        try {
            // Intent.createChooser makes the system show its picker every time, titled with the
            // given string resource.
            activity.startActivity(Intent.createChooser(intent, activity.getText(title)));
        } catch (ActivityNotFoundException ex) {
            // Instead of the failure escaping the menu click, a short toast appears when no
            // activity accepts the chooser.
            Toast.makeText(activity, R.string.no_way_to_share_video, Toast.LENGTH_SHORT).show();
        }
    }
}
