/*
 * Holds one media entry read from a JSON object whose keys t, d, l and st give the title,
 * description, link and stamp; the fields are set once in the constructor and only read
 * afterwards.
 */
package com.fenbera.w2u.activities.media;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaItem {

    private String title;
    private String description;
    private String link;
    private String stamp;

    /**
     * Either the whole item is built or an exception is thrown. A null object throws
     * IllegalArgumentException, and any missing key makes getString throw JSONException.
     */
    public MediaItem(JSONObject itemJSONObject) throws JSONException, IllegalArgumentException {
        if (itemJSONObject == null) {
            throw new IllegalArgumentException();
        }
        title = itemJSONObject.getString("t");
        description = itemJSONObject.getString("d");
        link = itemJSONObject.getString("l");
        stamp = itemJSONObject.getString("st");
    }

    public String getTitle(){
        return this.title;
    }

    public String getDescription(){
        return this.description;
    }

    public String getLink(){
        return this.link;
    }

    public String getStamp(){
        return this.stamp;
    }
}
