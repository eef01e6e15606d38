/*
 * Shows progress in a custom layout with a bar and a text such as "1.5 MB / 3.0 MB", treating the
 * progress and the maximum as byte counts. Title and message are stored until onCreate fills the
 * views. setMax and setProgress always update the superclass, and they update the custom bar only
 * once the layout exists.
 */
package com.teltalix.paddypower.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltalix.paddypower.R;

public class PPCustomProgressDialog extends ProgressDialog {
	private CharSequence title;
	private CharSequence message;

	public PPCustomProgressDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.customprogressdialog);
		
		TextView dialogTitle = (TextView)findViewById(R.id.customprogressdialog_title);
		dialogTitle.setText(title);		
		
		TextView dialogMessage = (TextView)findViewById(R.id.customprogressdialog_message);
		dialogMessage.setText(message);
		// A maximum set before show reached only the superclass, because the custom bar did not
		// exist yet, so it is reapplied here.
		setMax(getMax());

	}

	@Override
	public void setMessage(CharSequence message) {
		super.setMessage(message);
		this.message = message;
	}

	public void setTitle(CharSequence title) {
		this.title = title;
	}

	@Override
	public void setIcon(Drawable icon) {
		//is not in use
	}	
	
	@Override
	public void setProgress(int value) {
		super.setProgress(value);		
		
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.customprogressdialog_progressbar);
		// Before onCreate no layout is set, so only the superclass keeps the value and the label
		// is skipped.
		if (progressBar == null) return;
		progressBar.setProgress(value);		
		
		TextView text = (TextView)findViewById(R.id.customprogressdialog_text);
		text.setText(humanReadableByteCount(value, true) + " / " + humanReadableByteCount(getMax(), true));		
		
	}

	@Override
	public void setMax(int max) {
		super.setMax(max);
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.customprogressdialog_progressbar);
		if (progressBar != null) progressBar.setMax(max);		
	}
	
	private static String humanReadableByteCount(long size, boolean si) {
		int unit = si ? 1000 : 1024;
		if (size < unit) return size + " B";
		// exp is the unit power. For 1500000 with si, 6.18/3 gives about 2.06, so exp is 2, the
		// prefix is 'M' and the result is "1.5 MB".
		int exp = (int) (Math.log(size) / Math.log(unit));
		String pre = ((si ? "kMGTPE" : "KMGTPE").charAt(exp-1)) + (si ? "" : "i");
		
		return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);
	}	
	
}
