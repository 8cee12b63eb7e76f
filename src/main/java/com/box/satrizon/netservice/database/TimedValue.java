package com.box.satrizon.netservice.database;

import java.io.Serializable;

/**
 * Serializable, so renaming or retyping these fields changes the serialized form.
 */
public class TimedValue implements Serializable {
	public long timestamp = 0;
	public String label = "";
	public int count = 0;
}
