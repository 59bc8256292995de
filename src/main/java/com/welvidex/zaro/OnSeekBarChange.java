package com.welvidex.zaro;

/**
 * Named onTextChanged, but the second argument is an int value, not text.
 */
public interface OnSeekBarChange {
	void onTextChanged(int edt, int text);
 }
