/*
 * Data for one drawer row: a target id used by DrawerAdapter lookups, the label, an icon resource
 * (-1 means none), accessibility text, and subitem and search flags. Each constructor sets more
 * fields than the one before it, and flags it omits stay false.
 */
package com.fg.iloveny.Model;

public class DrawerItem {
	
	public int target = -1;
	public String text;
	public int imageResId = -1;
	public boolean isSubitem = false;
	public boolean isSearch = false;
	public String contentDescription;
	
	public DrawerItem(int targetParam, String textParam, int imageResIdParam, String contentDescriptionParam) {
		target = targetParam;
		text = textParam;
		imageResId = imageResIdParam;
		contentDescription = contentDescriptionParam;
	}
	
	public DrawerItem(int targetParam, String textParam, int imageResIdParam, String contentDescriptionParam, boolean isSubitemParam) {
		target = targetParam;
		text = textParam;
		imageResId = imageResIdParam;
		contentDescription = contentDescriptionParam;
		isSubitem = isSubitemParam;
	}
	
	public DrawerItem(int targetParam, String textParam, int imageResIdParam, String contentDescriptionParam, boolean isSubitemParam, boolean isSearchParam) {
		target = targetParam;
		text = textParam;
		imageResId = imageResIdParam;
		contentDescription = contentDescriptionParam;
		isSubitem = isSubitemParam;
		isSearch = isSearchParam;
	}

}
