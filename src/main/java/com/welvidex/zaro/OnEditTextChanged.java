package com.welvidex.zaro;

/**
 * edt identifies which field changed and text is its new content.
 */
public interface OnEditTextChanged {
	void onTextChanged(int edt, String text);
 }
