package com.renrevex.ge.input;

import android.view.KeyEvent;
import android.view.View;

import com.renrevex.ge.Ge;

/**
 * 
 * This class is used to setup and then trigger events back to the input module
 * according to the associated keys or key combinations pressed on the device.
 * 
 */
public class KeyInputHandler implements View.OnKeyListener {
	/**
	 * By using a view the user is able to interact with the key events defined
	 * and then based on the type of event we will send key information to the
	 * input module to react to keyboard actions as defined by users.
	 * 
	 * @view The view that is being clicked on by the user
	 * @keyCode An integer value which represents the hardware key pressed
	 * @event Wrapper type event value to determine if the key is down or held
	 * 
	 * @return true if the key is the back or menu key, so that it is consumed
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Only ACTION_DOWN and ACTION_UP are forwarded. Other actions such as ACTION_MULTIPLE
		// reach no Ge callback.
		switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				Ge.keyDown(keyCode);
				break;
			case KeyEvent.ACTION_UP:
				Ge.keyUp(keyCode);
				break;
		}

		// Back and menu are consumed so the system does not act on them. Back would otherwise
		// leave the activity. All other keys continue to default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU;
	}
}
