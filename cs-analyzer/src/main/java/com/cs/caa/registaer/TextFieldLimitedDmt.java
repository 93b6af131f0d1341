package com.cs.caa.registaer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document of a text field that holds at most maxLen characters. Of a longer insert only the
 * characters that still fit are taken.
 */
public class TextFieldLimitedDmt extends PlainDocument {

	private static final long serialVersionUID = 1L;

	private final int maxLen;

	/**
	 * @param type   the kind of text the field takes; every kind takes any characters
	 * @param maxLen the most characters the field holds
	 */
	public TextFieldLimitedDmt(int type, int maxLen) {
		this.maxLen = maxLen;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null) {
			return;
		}
		// Room is counted against the whole text, not the offset: with maxLen 4 and three
		// characters held, inserting "XYZ" keeps only "X".
		int room = maxLen - getLength();
		if (room > 0) {
			super.insertString(offs, str.length() > room ? str.substring(0, room) : str, a);
		}
	}
}
