/*
 * EditText that limits its content by encoded byte length instead of character count. A
 * TextWatcher measures the text after each change, and when it exceeds maxByteLength it marks the
 * start of the last code point and deletes from there to the cursor. Each deletion fires the
 * watcher again, so trimming repeats until the text fits.
 */
package com.box.satrizon.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextByteLength extends EditText {
	
	/**
	 * Limit in bytes of the platform default encoding, UTF-8 on Android; for example 32 bytes
	 * allow 32 ASCII letters or 10 three-byte CJK characters.
	 */
	private int maxByteLength = 32;
	/**
	 * Start index of the last code point, so a surrogate pair is removed whole rather than split.
	 */
	private int trimIndex;
	private int currentByteLength;
	
	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String strNow = getText().toString(); 
			// Measures bytes rather than characters, so a 3-byte character pushing 31 bytes to 34
			// counts as over the limit.
			currentByteLength = strNow.getBytes().length;
			
			if (currentByteLength > maxByteLength) {
				// Moves the cursor to the end so afterTextChanged deletes from trimIndex to the
				// end of the text.
				setSelection(length());
				int intSubLen = strNow.length();
		    	if (intSubLen > 0) {
			    	trimIndex = strNow.offsetByCodePoints(intSubLen, -1);
		    	} else {
		    		trimIndex = 0;
		    	}
			}
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Drop the last character while the byte length is over the limit.
			if (currentByteLength > maxByteLength) {
				int selection = getSelectionEnd();
				// This edit fires onTextChanged and afterTextChanged again, which trims another
				// code point if the text is still too long.
				s.delete(trimIndex, selection);
			}
		}
		
	};

	public EditTextByteLength(Context context) {
		super(context);
		addTextChangedListener(textWatcher);
	}

	public EditTextByteLength(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(textWatcher);
	}
	
	public int getMaxByteLength() {
		return this.maxByteLength;
	}
	
	/**
	 * Not applied to existing text until its next change.
	 */
	public void setMaxByteLength(int maxByteLength) {
		this.maxByteLength = maxByteLength;
	}
}
