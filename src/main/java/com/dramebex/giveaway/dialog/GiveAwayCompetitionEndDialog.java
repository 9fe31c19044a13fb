/*
 * Dialog shown when a competition ends, built from a caller-supplied layout that must contain
 * txtmessage and imggift views; it gives callers the message text view and lets them show or hide
 * the gift image.
 */
package com.dramebex.giveaway.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramebex.giveaway.R;

public class GiveAwayCompetitionEndDialog extends GiveAwayCustomDialog {
	public GiveAwayCompetitionEndDialog(Activity activity, int layout_id) {
		super(activity, layout_id);
	}

	public TextView getMessageTextView() {
		return rootView.findViewById(R.id.txtmessage);
	}

	/**
	 * Uses GONE rather than INVISIBLE, so a hidden gift image also gives up its space in the
	 * layout.
	 */
	public void setGiftImageVisible(boolean b) {
		ImageView img = rootView.findViewById(R.id.imggift);
		if (b) {
			img.setVisibility(View.VISIBLE);
		} else {
			img.setVisibility(View.GONE);
		}
	}
}
