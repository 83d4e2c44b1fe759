package com.renrevex.ge.input;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renrevex.ge.Ge;

/**
 * 
 * This class is used to provide the user with a dialog to perform text input
 * to what is being displayed on the device.
 * 
 */
public class TextInputDialog {
	private final Dialog dialog;
	private final Context context;
	/**
	 * new Handler() binds to the constructing thread's Looper. Build this on the UI thread, and
	 * show and hide can then be called from any thread.
	 */
	private final Handler handler;

	/**
	 * Constructor for the class. Used to display the dialog upon receiving
	 * an event.
	 * 
	 * @context The context of the screen that is interacted with.
	 */
	public TextInputDialog(Context context) {
		this.context = context;
		handler = new Handler();
		dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	/**
	 * Each call builds a fresh content view and replaces the dismiss listener, so only the newest
	 * input field is reported.
	 */
	private void doShow(String text) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// Starts from the window's current attributes, so only gravity and size change.
		params.copyFrom(dialog.getWindow().getAttributes());
		params.gravity = Gravity.BOTTOM;
		params.width = LayoutParams.FILL_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		
		LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT
		);
		
		LinearLayout outerLayout = new LinearLayout(context);
		outerLayout.setLayoutParams(viewParams);
		outerLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		final EditText input = new EditText(context);
		input.setText(text);
		// Weight 1 lets the text field take all width left after the button.
		input.setLayoutParams(new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
			1
		));
		
		outerLayout.addView(input);
		// The text is reported on every dismissal, whether by Ok, hide() or the back key. So
		// Ge.textTyped also receives it when the user closes without confirming.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Ge.textTyped(input.getText().toString());
			}
		});
		
		Button button = new Button(context);
		button.setText("Ok");
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		outerLayout.addView(button);
		dialog.setContentView(outerLayout);
		dialog.show();
		dialog.getWindow().setAttributes(params);
	}

	/**
	 * This method is used to hide the text input dialog from view
	 * of the end user.
	 */
	public void hide() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
			}
		});
	}

	/**
	 * This method is used to display the text input dialog to the
	 * end user of the device.
	 * 
	 * @text The string containing any text to edit.
	 */
	public void show(final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				doShow(text);
			}
		});
	}
}
