package com.fg.iloveny.Model;

import org.json.JSONObject;

/**
 * One row of the metro list: the header, the loader, the empty-list row, a pair of tiles, a
 * large tile or a CMS card.
 */
public class MetroListItem {
    public boolean top = false;
    public boolean loader = false;
    public boolean emptyList = false;
    public JSONObject tile1 = null;
    public JSONObject tile2 = null;
    public JSONObject tileLarge = null;
    public JSONObject listingCMS = null;
}
