package com.renrevex.ge.system;

/**
 * <p>
 * Event listener interface. Listeners implementing this interface receive
 * events.
 * </p>
 * 
 */

public interface EventListener {
	public void onEvent(Event event);
}
