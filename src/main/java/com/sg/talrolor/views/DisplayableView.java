/*
 * Views shown by displayAndLock; display must run onClose when closing.
 */
package com.sg.talrolor.views;

public interface DisplayableView {

	public void display(Runnable onClose);

}
