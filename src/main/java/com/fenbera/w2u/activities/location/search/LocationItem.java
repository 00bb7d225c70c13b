package com.fenbera.w2u.activities.location.search;

/**
 * One search result: the location name as title, a description line and the location id as the
 * service sent it.
 */
public class LocationItem {
    private final String title;
    private final String description;
    private final String id;

    public LocationItem(String title, String description, String id) {
        this.title = title;
        this.description = description;
        this.id = id;
    }

    public String getName() {
        return title;
    }

    public String getSubName() {
        return description;
    }

    public String getId() {
        return id;
    }

    /**
     * The dropdown filters the results by this text and puts it into the input when one is
     * picked.
     */
    @Override
    public String toString() {
        return title;
    }
}
