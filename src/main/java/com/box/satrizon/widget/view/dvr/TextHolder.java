/*
 * Holds one mutable string, starting as "0", that holders can share and change in place.
 */
package com.box.satrizon.widget.view.dvr;

public class TextHolder {
	public String text = "0";
}
