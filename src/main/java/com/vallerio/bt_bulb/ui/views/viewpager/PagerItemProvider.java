/*
 * Declares one lookup that maps a position to the item object stored there.
 */
package com.vallerio.bt_bulb.ui.views.viewpager;

public interface PagerItemProvider
{
	public Object getItem(int itemPosition);
}
