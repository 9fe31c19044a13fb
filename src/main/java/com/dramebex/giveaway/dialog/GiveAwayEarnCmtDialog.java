/*
 * Dialog offering three ways to earn comments: watching a video, purchasing, or installing an app.
 * The constructor attaches a listener to each of the three buttons that forwards to the matching
 * on...Click method. setShowComments writes the counts into the button labels, and the layout must
 * contain all three buttons or the constructor fails.
 */
package com.dramebex.giveaway.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.dramebex.giveaway.AppCache;
import com.dramebex.giveaway.R;

public class GiveAwayEarnCmtDialog extends GiveAwayCustomDialog {
	
	

	public GiveAwayEarnCmtDialog(Activity activity, int layout_id) {
		super(activity, layout_id);
		
		rootView.findViewById(R.id.btnwatchvideo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onWatchVideoClick(v);
			}
		});
		rootView.findViewById(R.id.btnpurchase).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onPurchaseClick(v);
			}
		});
		rootView.findViewById(R.id.btninstallapp).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onInstallAppClick(v);
			}
		});
	}

	/**
	 * Each label spans two lines; for example watchvideo "5" gives WATCH VIDEO above (5 COMMENTS),
	 * and the purchase label appends AppCache.inappAmount after FOR.
	 */
	public void setShowComments(String watchvideo,String purchase,String installapp) {
		((Button)rootView.findViewById(R.id.btnwatchvideo)).setText("WATCH VIDEO\r\n("+watchvideo+" COMMENTS)");
		((Button)rootView.findViewById(R.id.btnpurchase)).setText("PURCHASE\r\n("+purchase+" COMMENTS FOR "+AppCache.inappAmount+")");
		((Button)rootView.findViewById(R.id.btninstallapp)).setText("INSTALL APP\r\n("+installapp+" COMMENTS)");
	}
	/**
	 * All three handlers only close the dialog; they are public so a subclass can override them to
	 * act first.
	 */
	public void onWatchVideoClick(View v) {
		dismiss();
	}
	
	public void onPurchaseClick(View v) {
		dismiss();
	}
	
	public void onInstallAppClick(View v) {
		dismiss();
	}

}
