package com.mirivo.sdk.wallete.pinpad;

import java.io.IOException;

/**
 * Pinpad listener.
 * Notice: interface method will be invoked from separate worker thread.
 */
public interface PinpadListener {
	
	/**
	 * Will be invoked when wallete-e platform has received OPERATION_OUTCOME event
	 * @param result Outcome data
	 */
	void onOperationOutcome(PinpadController master, PinpadOutcomeData result);

	/**
	 * Will be invoked when wallete-e platform has received SERVICE_EVENT data packet
	 * @param data Service event data
	 */
	void onServiceEvent(PinpadController master, byte[] data);
	
	/**
	 * Will be invoked when wallete-e platform has received PASS_THROUGH_DATA event
	 * @param data Pass-through data
	 */
	void onPassThrough(PinpadController master, byte[] data);
	
	/**
	 * Will be invoked when pinpad settings menu has been opened on pinpad
	 * Note: all pinpad controller commands will result in Exception while menu is opened
	 */
	void onPinpadSettingsMenuOpened();
	
	/**
	 * Will be invoked when pinpad settings menu has been closed on pinpad
	 * Note: all pinpad controller commands can be executed while menu is closed
	 */
	void onPinpadSettingsMenuClosed();
	
	/**
	 * Will be invoked when wallete-e platform activates pinpad's connection line
	 * @throws IOException 
	 */
	void onLineActivate(PinpadController master) throws IOException;
	
	/**
	 * Will be invoked when wallete-e platform closes pinpad's connection line
	 * @throws IOException 
	 */
	void onLineClosed(PinpadController master) throws IOException;
	
	/**
	 * Called when wallete-e platform and/or pinpad controller has
	 * been released
	 */
	void onReleased();
}
