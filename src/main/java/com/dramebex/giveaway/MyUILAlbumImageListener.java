/*
 * Receives Universal Image Loader callbacks for one image request and logs each stage. On success
 * it passes the decoded bitmap to the overridable bmpReceived hook, which does nothing here, so
 * subclasses decide what to do with the image.
 */
package com.dramebex.giveaway;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dramebex.giveaway.model.CommentModel;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class MyUILAlbumImageListener implements ImageLoadingListener
{
    protected ImageView imageView = null;
    private static final String TAG = MyUILAlbumImageListener.class.getName();
    /**
     * position and comment are kept for subclasses; this class never reads them.
     */
    protected int position = 0;
    protected CommentModel comment = null;

    public MyUILAlbumImageListener(int the_position, CommentModel thecomment, ImageView theImg)
    {
        imageView = theImg;
        position = the_position;
        comment = thecomment;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view)
    {
        Log.d(TAG, "onLoadingStarted: " + imageUri);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
    {
        Log.d(TAG, "onLoadingFailed: " + imageUri + "," + failReason.toString());
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
    {
        Log.d(TAG, "onLoadingComplete: " + imageUri);
        // Only the success callback forwards the bitmap; a failed or cancelled load is just
        // logged, so subclasses never hear about it.
        bmpReceived(loadedImage);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view)
    {
        Log.d(TAG, "onLoadingCancelled: " + imageUri);
    }

    // Hook for subclasses, called with the loaded bitmap
    protected void bmpReceived(Bitmap bmp)
    {

    }
}
