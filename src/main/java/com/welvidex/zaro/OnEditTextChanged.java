package com.welvidex.zaro;

/**
 * position identifies which field changed and text is its new content.
 */
public interface OnEditTextChanged {
	void onTextChanged(int position, String text);
 }
