/*
 * A plain text document that works out what the text would become after each insert or removal and
 * passes that result to checkInput before the change is applied. checkInput runs first, so a
 * runtime exception thrown from it stops the edit; the subclasses here only recolour, so text they
 * judge invalid is still accepted.
 */
package com.ralvelor.jip.ui.editors;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public abstract class ValidatedDocument extends PlainDocument {
	private static final long serialVersionUID = 1L;
	
    public void insertString( int offset, String str, AttributeSet attr )
            throws BadLocationException {
        // A null insert does nothing, and checkInput is not called.
        if (str == null) return;
        
        String newString;
        int length = getLength();
        // For an empty document, the new text is just the inserted string.
        if (length == 0) {
            newString = str;
        } else {
            String oldValue = getText(0, length);
	        StringBuffer newval = new StringBuffer(oldValue);
	        newval.insert(offset, str);
	        newString = newval.toString();
        }
        
        checkInput(newString);
        super.insertString(offset, str, attr);
    }

    public void remove(int offset, int len) throws BadLocationException {
        int length = getLength();
        String oldValue = getText (0, length);
        // For example, removing 2 characters at offset 1 from "1234" gives "1" + "4" = "14".
        String newString = oldValue.substring(0, offset) + oldValue.substring(len+offset, length);
	    checkInput(newString);
	    super.remove(offset, len);
    }
    
    protected abstract void checkInput(String newString);

}
