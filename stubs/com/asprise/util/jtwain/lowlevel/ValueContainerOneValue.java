/* Stand-in for JTwain's ValueContainerOneValue: a TWAIN capability container that holds one item. */
package com.asprise.util.jtwain.lowlevel;

public class ValueContainerOneValue {
	private final ItemTypeInteger item;

	public ValueContainerOneValue(ItemTypeInteger item) {
		this.item = item;
	}

	public String toString() {
		return "OneValue " + item;
	}
}
