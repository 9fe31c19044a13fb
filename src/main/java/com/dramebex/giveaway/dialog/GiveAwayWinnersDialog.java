/*
 * Dialog listing competition winners. Callers fill the view group returned by getWinnersContainer,
 * and the btnopencontest button forwards clicks to onViewContestClick.
 */
package com.dramebex.giveaway.dialog;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dramebex.giveaway.R;

public class GiveAwayWinnersDialog extends GiveAwayCustomDialog {
	public GiveAwayWinnersDialog(Activity activity, int layout_id) {
		super(activity, layout_id);
		
		Button btnviewcontest=rootView.findViewById(R.id.btnopencontest);
		btnviewcontest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onViewContestClick(v);
			}
		});
	}
	
	/**
	 * Does nothing by default, not even dismissing the dialog; override it to react to the button.
	 */
	public void onViewContestClick(View v) {
		
	}
	
	public ViewGroup getWinnersContainer() {
		return rootView.findViewById(R.id.competitionscontainer);
	}
}
