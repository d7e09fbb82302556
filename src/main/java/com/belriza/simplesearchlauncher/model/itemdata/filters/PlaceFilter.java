/*
 * Describes a place search filter: four yes/no flags, a list of price tiers and four map bounds,
 * each kept as an entry in the inherited parameter map. Flags and tiers are stored only while set,
 * so the map, the count and the query string carry only active ones, while bounds are stored
 * whenever a setter is called. isActive looks at flags and tiers only, so bounds alone never make
 * the filter active.
 */
package com.belriza.simplesearchlauncher.model.itemdata.filters;

import android.text.TextUtils;

public class PlaceFilter extends BaseFilter {

    /**
     * Copies through the public setters, so unset flags and empty tiers remove their keys here
     * too; the four bounds are always written, so a bound absent in otherFilter arrives as "0.0".
     * otherFilter must be non-null.
     */
    public void copyFrom(PlaceFilter otherFilter) {
        setIsOpenNow(otherFilter.getIsOpenNow());
        setHasDelivery(otherFilter.getHasDelivery());
        setTakesReservations(otherFilter.getTakesReservations());
        setHasFreeWiFi(otherFilter.getHasFreeWiFi());
        setPriceTiers(otherFilter.getPriceTiers());
        setBoundsLeftLongitude(otherFilter.getBoundsLeftLongitude());
        setBoundsTopLatitude(otherFilter.getBoundsTopLatitude());
        setBoundsRightLongitude(otherFilter.getBoundsRightLongitude());
        setBoundsBottomLatitude(otherFilter.getBoundsBottomLatitude());
    }

    @Override
    public boolean isActive() {
        int[] priceTiers = getPriceTiers();
        return getIsOpenNow() || getHasDelivery() || getTakesReservations() || getHasFreeWiFi() ||
                (priceTiers != null && priceTiers.length > 0);
    }

    public boolean getIsOpenNow() {
        return getBooleanFilterParam("open");
    }

    public void setIsOpenNow(boolean isOpenNow) {
        // False removes the key rather than storing "false", keeping inactive flags out of the
        // count and the query string; the other three flags follow the same rule.
        if (isOpenNow) {
            setFilterParam("open", true);
        } else {
            removeFilterParam("open");
        }
    }

    public boolean getHasDelivery() {
        return getBooleanFilterParam("delivery");
    }

    public void setHasDelivery(boolean hasDelivery) {
        if (hasDelivery) {
            setFilterParam("delivery", true);
        } else {
            removeFilterParam("delivery");
        }
    }

    public boolean getTakesReservations() {
        return getBooleanFilterParam("reservations");
    }

    public void setTakesReservations(boolean takesReservations) {
        if (takesReservations) {
            setFilterParam("reservations", true);
        } else {
            removeFilterParam("reservations");
        }
    }

    public boolean getHasFreeWiFi() {
        return getBooleanFilterParam("free_wifi");
    }

    public void setHasFreeWiFi(boolean hasFreeWifi) {
        if (hasFreeWifi) {
            setFilterParam("free_wifi", true);
        } else {
            removeFilterParam("free_wifi");
        }
    }

    public int[] getPriceTiers() {
        int[] priceTiers = null;

        String priceTiersStr = getFilterParam("price");
        if (!TextUtils.isEmpty(priceTiersStr)) {
            // Parses the comma-separated text written by setPriceTiers, e.g. "1,3" gives {1, 3};
            // no key gives null, and a non-numeric part makes Integer.valueOf throw.
            String[] priceTiersSplit = priceTiersStr.split(",");
            priceTiers = new int[priceTiersSplit.length];
            for (int i = 0; i < priceTiersSplit.length; i++) {
                priceTiers[i] = Integer.valueOf(priceTiersSplit[i]);
            }
        }

        return priceTiers;
    }

    public void setPriceTiers(int[] priceTiers) {
        // A null or empty array removes the key, so getPriceTiers then returns null and isActive
        // sees no tiers; {1, 3} is stored as "1,3".
        if (priceTiers != null && priceTiers.length > 0) {
            StringBuilder priceTiersStr = new StringBuilder();

            for (int i = 0; i < priceTiers.length; i++) {
                if (i > 0) {
                    priceTiersStr.append(",");
                }
                priceTiersStr.append(Integer.toString(priceTiers[i]));
            }

            setFilterParam("price", priceTiersStr.toString());
        } else {
            removeFilterParam("price");
        }
    }

    public double getBoundsLeftLongitude() {
        // Bounds use the short keys bl, bt, br and bb; a missing key reads as 0.0 through
        // getDoubleFilterParam.
        return getDoubleFilterParam("bl");
    }

    public void setBoundsLeftLongitude(double value) {
        setFilterParam("bl", value);
    }

    public double getBoundsTopLatitude() {
        return getDoubleFilterParam("bt");
    }

    public void setBoundsTopLatitude(double value) {
        setFilterParam("bt", value);
    }

    public double getBoundsRightLongitude() {
        return getDoubleFilterParam("br");
    }

    public void setBoundsRightLongitude(double value) {
        setFilterParam("br", value);
    }

    public double getBoundsBottomLatitude() {
        return getDoubleFilterParam("bb");
    }

    public void setBoundsBottomLatitude(double value) {
        setFilterParam("bb", value);
    }

}
