/*
 * Holds one list tile, with a type code and whichever optional fields a constructor fills. The
 * first constructor sets only the type. The others add a listing type and id, plus one of three
 * payloads: a distance, a date, or a raw JSON object.
 */
package com.fg.iloveny.Model;

import org.json.JSONObject;

public class TileItem {

    public static final int TYPE_LOADER         = 1;
    public static final int TYPE_TILE           = 2;
    public static final int TYPE_CONCIERGE_TEXT = 3;
    public static final int TYPE_ARTICLE        = 4;
    public static final int TYPE_LISTICLE       = 5;
    public static final int TYPE_GALLERY        = 6;
    public static final int TYPE_VIDEO          = 7;
    public static final int TYPE_VR             = 8;
    public static final int TYPE_EMAIL          = 9;
    public static final int TYPE_CONCIERGEV3_TEXT = 10;
    public static final int TYPE_EMPTY            = 11;

    /**
     * -1 means no type code was given; the valid codes run from 1 to 11.
     */
    public int      type        = -1;
    public int      listingType = 0;
    public int      id          = 0;
    /**
     * Stays -1 unless the distance constructor was used, so -1 marks "no distance known".
     */
    public double   distance    = -1;
    public String   date        = null;
    public String   name        = null;
    public String   metroColor  = null;
    public String   imageUrl    = null;
    /**
     * Set only by the JSON constructor; the other constructors leave it null.
     */
    public JSONObject data      = null;
    /**
     * A further tile attached to this one. It is null unless the caller sets it.
     */
    public TileItem   second    = null;

    public boolean deleteFavorite = false;

    public String text = null;

    public TileItem(int type) {
        this.type = type;
    }

    public TileItem(int type, int listingType, int id, double distance, String name, String metroColor, String imageUrl) {
        this.type = type;
        this.listingType = listingType;
        this.id = id;
        this.distance = distance;
        this.name = name;
        this.metroColor = metroColor;
        this.imageUrl = imageUrl;
    }

    public TileItem(int type, int listingType, int id, String date, String name, String metroColor, String imageUrl) {
        this.type = type;
        this.listingType = listingType;
        this.id = id;
        this.date = date;
        this.name = name;
        this.metroColor = metroColor;
        this.imageUrl = imageUrl;
    }

    public TileItem(int type, int listingType, int id, JSONObject jsonObject) {
        this.type = type;
        this.listingType = listingType;
        this.id = id;
        this.data = jsonObject;
    }

}
