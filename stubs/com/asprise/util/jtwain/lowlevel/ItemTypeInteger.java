/* Stand-in for JTwain's ItemTypeInteger: a TWAIN item type and its integer value. */
package com.asprise.util.jtwain.lowlevel;

public class ItemTypeInteger {
	private final int type;
	private final long value;

	public ItemTypeInteger(int type, long value) {
		this.type = type;
		this.value = value;
	}

	public String toString() {
		return "ItemTypeInteger(type " + type + ", value " + value + ")";
	}
}
