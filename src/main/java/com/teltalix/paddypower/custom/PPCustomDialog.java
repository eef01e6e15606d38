/*
 * Shows a dialog with a title, a message and one or two buttons, all drawn from a custom layout
 * rather than the progress dialog's own views. The setters only store text and listeners. onCreate
 * reads those stored values when the dialog is first created, so they must be set before show;
 * later calls do not change views that already exist. Without a negative listener, the abort
 * button is removed and the OK button is centred.
 */
package com.teltalix.paddypower.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltalix.paddypower.R;

public class PPCustomDialog extends ProgressDialog {
	private CharSequence title;
	private CharSequence message;
	private DialogInterface.OnClickListener positiveButtonClickListener;
	private String positiveText;
	private DialogInterface.OnClickListener negativeButtonClickListener;
	private String negativeText;

	public PPCustomDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.customdialog);
		
		TextView dialogTitle = (TextView)findViewById(R.id.customdialog_title);
		dialogTitle.setText(title);		
		
		TextView dialogMessage = (TextView)findViewById(R.id.customdialog_message);
		dialogMessage.setText(message);
			
		final Button positiveButton = (Button) findViewById(R.id.customdialog_okbutton);
		positiveButton.setText(positiveText);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (PPCustomDialog.this.positiveButtonClickListener != null) {
					// The listener receives this dialog and 0 as the button index; nothing here
					// dismisses the dialog, so the listener must do that itself.
					PPCustomDialog.this.positiveButtonClickListener.onClick(PPCustomDialog.this, 0);
				}
			}
		});
		
		// The negative listener, not its text, decides whether the abort button appears; text
		// without a listener still removes it.
		if(PPCustomDialog.this.negativeButtonClickListener != null) {
			final Button negativeButton = (Button) findViewById(R.id.customdialog_abortbutton);
			negativeButton.setText(negativeText);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (PPCustomDialog.this.negativeButtonClickListener != null) {
						PPCustomDialog.this.negativeButtonClickListener.onClick(PPCustomDialog.this, 0);
					}
				}
			});	
		} else {
			final Button negativeButton = (Button) findViewById(R.id.customdialog_abortbutton);
			negativeButton.setEnabled(false);
			negativeButton.setVisibility(View.INVISIBLE);
			LinearLayout buttonContainer = (LinearLayout)findViewById(R.id.customdialog_button_container);
			// Removing the button from its container frees its space; INVISIBLE alone would still
			// reserve room, so the OK button could not take the row.
			buttonContainer.removeView(negativeButton);
			positiveButton.setGravity(android.view.Gravity.CENTER_HORIZONTAL);					
		}
	}

	@Override
	public void setMessage(CharSequence message) {
		// The value is also kept here because onCreate copies this field, not the superclass
		// state, into the custom message view.
		super.setMessage(message);
		this.message = message;
	}

	public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		this.negativeButtonClickListener = listener;
		this.negativeText = text;
	}

	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		this.positiveButtonClickListener = listener;
		this.positiveText = text;
	}

	/**
	 * The superclass is not called, so the window title stays unset and only the custom title view
	 * shows this text.
	 */
	public void setTitle(CharSequence title) {
		this.title = title;
	}
}
