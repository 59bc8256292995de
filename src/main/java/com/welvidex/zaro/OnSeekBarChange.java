package com.welvidex.zaro;

/**
 * Reports the new int value of a seek bar or rating bar at the given position.
 */
public interface OnSeekBarChange {
	void onProgressChanged(int position, int value);
 }
