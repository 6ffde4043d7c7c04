/*
 * Holds one row of the collection list: a type code from the three constants, plus either a
 * headline and text or a JSON record, set by the chosen constructor.
 */
package com.fg.iloveny.Collection;

import org.json.JSONObject;

class MainListItem {
	static final int TYPE_TOP = 1;
	static final int TYPE_ITEM = 2;
	static final int TYPE_LOADER = 3;
	
	public int type = -1;
	
	public String headline = null;
	public String text = null;
	
	public JSONObject data = null;
	
	MainListItem(int type) {
		this.type = type;
	}
	
	MainListItem(int type, String headline, String text) {
		this.type = type;
		this.headline = headline;
		this.text = text;
	}
	
	MainListItem(int type, JSONObject data) {
		this.type = type;
		this.data = data;
	}
	
}
