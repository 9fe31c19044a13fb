/*
 * Binds comments to ListView rows of two kinds: items with a competition get the comment layout,
 * and items whose competition_id is 0 get a banner ad. Rows are recycled through ViewHolder tags,
 * so each bind resets the parts that change, such as the last-row highlight and the profile
 * picture. A picture comes from a bitmap already on the model or is loaded asynchronously through
 * AppCache.uilImageLoader. The row position is stored as the image view's tag so that late results
 * for recycled rows are dropped.
 */
package com.dramebex.giveaway;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramebex.giveaway.model.CommentModel;
import com.dramebex.giveaway.model.TextConfigModel;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.List;

public class CommentsListAdapter extends ArrayAdapter<CommentModel> {
    private static final String TAG = CommentsListAdapter.class.getName();
    public Activity activity;
    LayoutInflater inflater;
    private SimpleTooltip lastCommentTip;
    /**
     * Decode target size for profile pictures, taken from AppCache when the adapter is built.
     */
    public ImageSize isz = new ImageSize(AppCache.IMAGE_WIDTH, AppCache.IMAGE_HEIGHT);
    List<CommentModel> commentItems;
    /**
     * Shows the default profile picture while loading, for an empty URL and on failure, caches
     * results in memory and on disk, and applies EXIF orientation.
     */
    public DisplayImageOptions options;

    private class ViewHolder {
        ImageView imgmedalfirst;
        ImageView profilepic;
        TextView txtcommenttext;
        TextView txtusername;
    }

    public CommentsListAdapter(Context context, int textViewResourceId, List<CommentModel> objects) {
        super(context, textViewResourceId, objects);
        // The same list given to ArrayAdapter, so getCount follows later changes to it.
        this.commentItems = objects;
        this.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_profile_pic).showImageForEmptyUri(R.drawable.default_profile_pic).showImageOnFail(R.drawable.default_profile_pic).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
    }

    @Override
    public int getCount() {
        Log.d(TAG, "getCount: " + String.valueOf(this.commentItems.size()));
        return this.commentItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        CommentModel model = getItem(position);
        // Items without a competition are ad slots
        if (model.competition_id == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Builds an ad row only when there is no view to reuse; a reused ad row is returned unchanged
     * and keeps its loaded banner without a new request. The unit ID follows
     * AppCache.ADMOB_IS_DEBUG.
     */
    public View getAdMobBannerView(View convertView) {
        if (convertView == null) {
            this.inflater = LayoutInflater.from(getContext());
            convertView = this.inflater.inflate(R.layout.layout_comment_ad, null);
            ViewGroup adContainer = convertView.findViewById(R.id.admobContainer);
            AdView adView = new AdView(getContext());
            adView.setAdSize(AdSize.BANNER);
            if (AppCache.ADMOB_IS_DEBUG) {
                adView.setAdUnitId(AppCache.ADMOB_TEST_BANNER_ID);
            } else {
                adView.setAdUnitId(AppCache.ADMOB_BANNER_ID);
            }
            adContainer.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }
        return convertView;
    }

    /**
     * Looks up the text entry for the viewer's own last comment or for someone else's, and only
     * when it exists dismisses the tooltip held in lastCommentTip; errors while dismissing are
     * ignored.
     */
    private void refreshToolTipLastComment(View anchorView, int position, boolean isMyComment) {
        TextConfigModel textObj;
        if (isMyComment) {
            textObj = AppCache.getTextConfig("last_comment_my");
        } else {
            textObj = AppCache.getTextConfig("last_comment_other");
        }
        if (textObj != null) {
            if (this.lastCommentTip != null) {
                try {
                    this.lastCommentTip.dismiss();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Ad rows return before the holder code runs; getViewTypeCount returning 2 keeps ListView
        // from passing an ad view to a comment row.
        if (getItemViewType(position) == 1) {
            return getAdMobBannerView(convertView);
        }
        if (convertView == null) {
            this.inflater = LayoutInflater.from(getContext());
            convertView = this.inflater.inflate(R.layout.layout_competition_comment, null);
            holder = new ViewHolder();
            holder.profilepic = convertView.findViewById(R.id.profilepic);
            holder.txtusername = convertView.findViewById(R.id.txtusername);
            holder.txtcommenttext = convertView.findViewById(R.id.txtcommenttext);
            holder.imgmedalfirst = convertView.findViewById(R.id.imgmedalfirst);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        View maincontainer = convertView.findViewById(R.id.maincommentcontainer);
        // Both branches set the background and the medal because a reused view may still carry the
        // other state; only the last position gets the highlight and the visible medal.
        if (position == getCount() - 1) {
            maincontainer.setBackgroundResource(R.drawable.last_comment_bg);
            holder.imgmedalfirst.setVisibility(View.VISIBLE);
        } else {
            maincontainer.setBackgroundResource(R.drawable.comment_bg);
            holder.imgmedalfirst.setVisibility(View.GONE);
        }
        CommentModel commentItem = getItem(position);
        // Lets the asynchronous callback check that this view still shows the same row.
        holder.profilepic.setTag(position);
        holder.txtusername.setText(commentItem.user_name);
        holder.txtcommenttext.setText(commentItem.comment_text);
        if (position == getCount() - 1) {
            // The comparison with AppCache.currentUser picks which tooltip text applies.
            if (commentItem.user_id == AppCache.currentUser.id) {
                refreshToolTipLastComment(maincontainer, position, true);
            } else {
                refreshToolTipLastComment(maincontainer, position, false);
            }
        }
        if (commentItem.profile_pic_url == null || commentItem.profile_pic_url.compareTo("") == 0) {
            holder.profilepic.setImageResource(R.drawable.default_profile_pic);
        } else if (commentItem.image == null) {
            MyUILAlbumImageListener uilImageListener = new MyUILAlbumImageListener(position, commentItem, holder.profilepic) {
                @Override
                protected void bmpReceived(Bitmap loadedImage) {
                    // Skip if the view was recycled for another row meanwhile
                    if ((Integer) this.imageView.getTag() == this.position) {
                        this.imageView.setImageBitmap(loadedImage);
                    }
                }
            };
            AppCache.uilImageLoader.loadImage(commentItem.profile_pic_url, this.isz, this.options, uilImageListener);
        } else {
            holder.profilepic.setImageBitmap(commentItem.image);
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // One layout for comments and one for ads, matching the 0 and 1 returned by
        // getItemViewType.
        return 2;
    }
}
