package com.renrevex.ge.input;

import android.view.MotionEvent;
import android.view.View;

import com.renrevex.ge.Ge;

/**
 * 
 * This class is used to setup and then trigger events back to the input module
 * according to the associated touch events defined by the user within the
 * input modules.
 * 
 */
public class TouchHandler implements View.OnTouchListener {
	/**
	 * By using a view the user is able to interact with the touch events defined
	 * and then based on the event we will send touch information to the input module
	 * to react to any touches to the screen as defined by users.
	 * 
	 * @view The view that is being clicked on by the user
	 * @event Motion event which has information on where the event was triggered
	 * 
	 * @return Always true, so that all touch events are consumed
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		
		// ACTION_MASK strips the pointer index bits, so secondary fingers going down or up match
		// the same cases as the first finger.
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN: {
				// The pointer index is packed into the action. For example, a second finger down
				// gives 0x0105: (0x0105 & 0xff00) >> 8 = 1. Ge receives the stable pointer id, not
				// this index.
				int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				Ge.touchDown(
					event.getX(pointerIndex),
					event.getY(pointerIndex),
					event.getPointerId(pointerIndex)
				);
				
				break;
			}
			case MotionEvent.ACTION_MOVE:
				// A move event carries every active pointer, so each one is reported, including
				// pointers that did not move.
				for (int pointerIndex = 0; pointerIndex < event.getPointerCount(); pointerIndex++) {
					Ge.touchDrag(
						event.getX(pointerIndex),
						event.getY(pointerIndex),
						event.getPointerId(pointerIndex)
					);
				}
				
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP: {
				int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				Ge.touchUp(
					event.getX(pointerIndex),
					event.getY(pointerIndex),
					event.getPointerId(pointerIndex)
				);
				
				break;
			}
		}
		
		return true;
	}
}
