/*
 * Base dialog for the giveaway screens. Either constructor sets rootView and then calls
 * initCustomDialog, which removes the title bar, installs rootView as the content and wires an
 * optional btndialog button to this dialog's onClick. Subclasses look up their own views through
 * rootView after super returns. show() posts the real display onto the activity's UI thread, so
 * callers may invoke it from any thread.
 */
package com.dramebex.giveaway.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dramebex.giveaway.R;

public class GiveAwayCustomDialog extends Dialog implements android.view.View.OnClickListener {
	private static final String TAG = GiveAwayCustomDialog.class.getName();
	protected Button btndialog;
	public View rootView;
	protected Activity activity;

	public GiveAwayCustomDialog(Activity activity, View v) {
		super(activity);
		this.activity = activity;
		rootView = v;
		initCustomDialog();
	}

	public GiveAwayCustomDialog(Activity activity, int layout_id) {
		super(activity);
		this.activity = activity;
		// No parent is passed, so the layout is inflated on its own before becoming the dialog's
		// content.
		rootView = activity.getLayoutInflater().inflate(layout_id, null);
		initCustomDialog();
	}

	/**
	 * Does nothing when the layout has no btndialog; otherwise the title is upper-cased, so a null
	 * title throws here.
	 */
	public void setButtonTitle(String title) {
		if (btndialog != null)
			btndialog.setText(title.toUpperCase());
	}

	/**
	 * The title feature must be requested before setContentView, hence this order; a layout
	 * without btndialog is allowed and leaves the field null.
	 */
	private void initCustomDialog() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(rootView);
		btndialog = rootView.findViewById(R.id.btndialog);

		if (btndialog != null)
			btndialog.setOnClickListener(this);
	}

	@Override
	public void show() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Calls Dialog.show directly, because calling this.show would only post another
				// Runnable and never display the dialog.
				GiveAwayCustomDialog.super.show();
			}
		});

	}

	@Override
	public void onClick(View v) {
		Log.d(TAG, "Top button");
	}

}
