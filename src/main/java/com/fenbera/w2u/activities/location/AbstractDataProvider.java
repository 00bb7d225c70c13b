package com.fenbera.w2u.activities.location;

/**
 * List model behind the reorderable, swipe-removable location list. Positions are list positions.
 */
public interface AbstractDataProvider {

    interface Data {
        // Used data set must have some unique IDs
        long getId();
        String getLocationName();
        String getLocationCountry();
    }

    /**
     * Returns the position the item was restored at, or -1.
     */
    int undoLastRemoval();

    int getCount();

    Data getItem(int index);

    void moveItem(int fromPosition, int toPosition);

    void removeItem(int position);

}
