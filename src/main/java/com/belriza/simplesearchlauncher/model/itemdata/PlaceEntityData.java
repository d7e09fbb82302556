/*
 * Holds a place search result: address parts, coordinates, ratings and review counts from two
 * sources, price level, timezone and weekly opening hours. Hours keeps the opening hours per
 * weekday as "HH:mm-HH:mm" strings and converts them on demand into absolute open and close times
 * for today or a given day offset. The item id is either passed in or derived from the title and
 * address the first time it is requested. updateFrom copies every place field from another
 * instance, and custom serialization writes those fields in a fixed order that readObject mirrors.
 * Setters and updateFrom are synchronized on the instance; getters are not.
 */
package com.belriza.simplesearchlauncher.model.itemdata;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.belriza.simplesearchlauncher.api.LocationHandler;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.utils.Constants;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class PlaceEntityData extends BaseEntityData {
    private static final String TAG = PlaceEntityData.class.getSimpleName();

    /**
     * Mutable coordinate holder. Both values at 0.0 are read as no location by hasLocationSet.
     */
    public static class Location implements Serializable {
        double lat;
        double lng;
    }

    /**
     * Per-weekday arrays of opening ranges, each expected as "open-close" with "HH:mm" times. For
     * example, {"09:00-12:00", "13:00-17:00"} describes a split day.
     */
    public static class Hours implements Serializable {

        /**
         * Epoch milliseconds of one open and close pair; close can fall on the following day.
         */
        public static class OpenCloseMillis implements Serializable {
            public long open;
            public long close;
        }

        String[] sun;
        String[] mon;
        String[] tue;
        String[] wed;
        String[] thu;
        String[] fri;
        String[] sat;

        public Hours(String[] sun, String[] mon, String[] tue, String[] wed, String[] thu, String[] fri, String[] sat) {
            this.sun = sun;
            this.mon = mon;
            this.tue = tue;
            this.wed = wed;
            this.thu= thu;
            this.fri = fri;
            this.sat = sat;
        }
        /**
         * Takes a Calendar day-of-week constant, from SUNDAY (1) to SATURDAY (7). Any other value
         * returns null, as does a day whose array was never set.
         */
        public String[] getWorkingHoursInDay(int day) {
            switch(day) {
                case Calendar.SUNDAY:
                    return sun;
                case Calendar.MONDAY:
                    return mon;
                case Calendar.TUESDAY:
                    return tue;
                case Calendar.WEDNESDAY:
                    return wed;
                case Calendar.THURSDAY:
                    return thu;
                case Calendar.FRIDAY:
                    return fri;
                case Calendar.SATURDAY:
                    return sat;
            }
            return null;
        }


        /**
         * Finds the weekday daysFromNow days after today in the default time zone and converts
         * each of its ranges. A null return means that day has no hours. Ranges that fail to parse
         * are skipped, so the returned list can be empty. For example, on a Friday with
         * daysFromNow 1, the Saturday ranges become times on tomorrow's date.
         */
        public List<OpenCloseMillis> getWorkingHoursMillis(int daysFromNow) {
            Calendar cal = Calendar.getInstance();
            if (daysFromNow != 0) {
                cal.add(Calendar.DAY_OF_MONTH, daysFromNow);
            }
            int day = cal.get(Calendar.DAY_OF_WEEK);
            String[] hours = getWorkingHoursInDay(day);
            if (hours == null) {
                return null;
            }

            List<OpenCloseMillis> hoursMillis = new ArrayList<>();
            for (String openCloseHours: hours) {
                OpenCloseMillis millis = getOpenCloseTimesMillis(openCloseHours, daysFromNow);
                if (millis != null) {
                    hoursMillis.add(millis);
                }
            }
            return hoursMillis;
        }

        private OpenCloseMillis getOpenCloseTimesMillis(String openCloseTimes, int daysFromNow) {
            if (openCloseTimes == null) {
                return null;
            }
            // Exactly one dash is required, so "09:00-12:00-13:00" and "09:00" are both rejected.
            String[] openClose = openCloseTimes.split("-");
            if (openClose == null || openClose.length != 2) {
                return null;
            }
            OpenCloseMillis millis = new OpenCloseMillis();
            millis.open = convertHourMinToMillis(openClose[0], daysFromNow);
            millis.close = convertHourMinToMillis(openClose[1], daysFromNow);

            // 0 is the failure value from convertHourMinToMillis, so one side that cannot be
            // parsed drops the whole range.
            if (millis.open == 0 || millis.close == 0) {
                // Could not parse one of the times. Fail.
                return null;
            }

            // For "18:00-02:00", 02:00 on the same date is before 18:00, so close moves to 02:00
            // on the following day.
            if (millis.close < millis.open) {
                // Close is past midnight. Add a day
                millis.close += Constants.MILLIS_IN_DAY;
            }
            return millis;
        }

        /**
         * Starts from the current date and time, sets hour, minute and second from "H:mm", then
         * shifts by daysFromNow days. It returns 0 for null, for a string without exactly one
         * colon, or for parts that are not numbers. The Calendar is lenient by default, so "24:00"
         * rolls over to midnight at the end of that date.
         */
        private long convertHourMinToMillis(String str, int daysFromNow) {
            long millis = 0;
            if (str == null) {
                return millis;
            }
            String[] time = str.split(":");
            if (time == null || time.length != 2) {
                return millis;
            }

            Calendar cal = Calendar.getInstance();
            try {
                cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time[0]));
                cal.set(Calendar.MINUTE, Integer.valueOf(time[1]));
                cal.set(Calendar.SECOND, 0);
            }
            catch (NumberFormatException e) {
                Log.e(TAG, "Could not convert time " + str);
                return millis;
            }

            if (daysFromNow != 0) {
                cal.add(Calendar.DAY_OF_MONTH, daysFromNow);
            }

            millis = cal.getTime().getTime();
            return millis;
        }
    }

    private Location location;
    private String address;
    private String formattedAddress;
    private String city;
    private String state;
    private String zipCode;
    private String country;
    private String phoneNumber;
    private int priceLevel;
    /**
     * Null until it is passed in or derived in getItemId. Once derived it is kept, and it is
     * serialized like the other fields.
     */
    private String itemId;
    private float foursquareRatings;
    private long foursquareReviews;
    private float yelpRatings;
    private long yelpReviews;
    private boolean fromGooglePlace; // whether this place came from Google Places
    private Hours hours;
    /**
     * Stored as given. The Hours conversion uses the device's default time zone, not this offset.
     */
    private int timezoneOffset;
    private String timezoneName;
    private boolean isRestaurant;
    private String placeSubtype;
    private boolean showAddressInfo;

    PlaceEntityData() {
        // Used for Java serialization
    }

    /**
     * Creates an empty Location so the coordinate getters work before setLocation is called.
     * itemId may be null here, in which case it is derived later.
     */
    public PlaceEntityData(String title, String address, String itemId, boolean googlePlace) {
        super(title);
        this.itemId = itemId;
        this.address = address;
        this.fromGooglePlace = googlePlace;
        this.location = new Location();
    }

    @Override
    public SearchConfigManager.SearchItemType getItemType() {
        return SearchConfigManager.SearchItemType.ENTITY_PLACE;
    }

    @Override
    public String getItemId() {
        // Built once and cached in the form "place_<abs label hash>_<abs address hash>", with the
        // prefix "g_" when fromGooglePlace is set. label and address must be non-null at that
        // point.
        if (itemId == null) {
            itemId = (fromGooglePlace ? "g_":"") + "place_" + Math.abs(label.hashCode()) + "_" + Math.abs(address.hashCode());
        }
        return itemId;
    }

    @Override
    public void handleAction(SearchItemData.ActionType actionType, Activity activity) {
        if (actionType == SearchItemData.ActionType.CLICK) {
            recordAccess(true);
        }
        // Continue with rest of handling
        super.handleAction(actionType, activity);
    }

    @Override
    public List<Long> getUsageTimesList() {
        return super.getUsageTimesList();
    }

    public double getLatitude() { return location.lat; }

    public double getLongitude() { return location.lng; }

    public boolean hasLocationSet() {
        // A place exactly at 0.0, 0.0 is treated as having no location.
        return getLatitude() != 0.0 || getLongitude() != 0.0;
    }

    /**
     * Writes into the existing Location object, which after updateFrom may be the same object the
     * source uses.
     */
    public synchronized void setLocation(double lat, double lng) {
        location.lat = lat;
        location.lng = lng;
    }

    public String getAddress() { return address; }

    public String getCity() { return city; }

    /** Street and city joined with ", ", or whichever of the two is present alone. */
    public String getAddressAndCity() {
        // When both are empty, the result is city itself, which can be null or an empty string.
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(city)) {
            return TextUtils.isEmpty(address) ? city : address;
        }
        return address + ", " + city;
    }

    public synchronized void setCity(String city) {
        this.city = city;
    }

    public synchronized void setState(String state){
        this.state = state;
    }
    public String getFormattedAddress() {return formattedAddress;}

    public synchronized void setFormattedAddress(String address) { formattedAddress = address; }

    public synchronized void setZipCode(String zipCode){
        this.zipCode = zipCode;
    }

    public synchronized void setCountry(String country){
        this.country = country;
    }

    public synchronized void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber;}

    public int getTimezoneOffset() {return timezoneOffset;}

    public synchronized void setTimezoneOffset(int offset) { this.timezoneOffset = offset; }

    public String getTimezoneName() {return timezoneName;}

    public synchronized void setTimezoneName(String name) { this.timezoneName = name; }

    public float getFoursquareRatings() {return foursquareRatings;}

    public synchronized void setFoursquareRatings(float ratings) {this.foursquareRatings = ratings;}

    public long getFoursquareReviews() {return foursquareReviews;}

    public synchronized void setFoursquareReviews(long reviews) {this.foursquareReviews = reviews;}

    public float getYelpRatings() {return yelpRatings;}

    public synchronized void setYelpRatings(float ratings) {this.yelpRatings = ratings;}

    public long getYelpReviews() {return yelpReviews;}

    public synchronized void setYelpReviews(long reviews) {this.yelpReviews = reviews;}

    public int getPriceLevel() {
        return priceLevel;
    }

    public synchronized void setPriceLevel(int level) {
        this.priceLevel = level;
    }

    public Hours getHours() { return hours; }

    public synchronized void setHours(Hours hours) {this.hours = hours; }

    public boolean createdFromGooglePlace() {return fromGooglePlace;}

    /**
     * Passes this place's coordinates to the LocationHandler singleton; the units of the result
     * are whatever that class returns.
     */
    public double getDistanceFromHere() {
        return LocationHandler.getInstance().getDistanceFromHere(this.location.lat, this.location.lng);
    }

    public boolean showAddressInfo() { return showAddressInfo; }

    public synchronized void setShowAddressInfo(boolean showAddressInfo) {
        this.showAddressInfo = showAddressInfo;
    }

    public boolean isRestaurant() { return isRestaurant; }

    public synchronized void setIsRestaurant(boolean isRestaurant) {
        this.isRestaurant = isRestaurant;
    }

    public String getPlaceSubtype() {return placeSubtype; }

    public synchronized void setPlaceSubtype(String placeSubtype) {this.placeSubtype = placeSubtype;}

    @Override
    public void recordAccess(boolean addToRecentItems) {
        // Call super to capture usage info
        super.recordAccess(addToRecentItems);
    }
    @Override
    public JSONObject getJson() {
        return sourceData;
    }

    /**
     * A null source is ignored. Location and Hours are assigned by reference, so both instances
     * then share those objects. The item id is copied too and replaces any derived one. Only this
     * instance is locked, not src.
     */
    public synchronized void updateFrom(PlaceEntityData src) {
        if (src == null) {
            return;
        }
        super.updateFrom(src);
        location = src.location;
        address = src.address;
        formattedAddress = src.formattedAddress;
        city = src.city;
        state = src.state;
        zipCode = src.zipCode;
        country = src.country;
        phoneNumber = src.phoneNumber;
        priceLevel = src.priceLevel;
        this.fromGooglePlace = src.fromGooglePlace;
        itemId = src.itemId;
        foursquareRatings = src.foursquareRatings;
        foursquareReviews = src.foursquareReviews;
        yelpRatings = src.yelpRatings;
        yelpReviews = src.yelpReviews;
        hours = src.hours;
        timezoneOffset = src.timezoneOffset;
        timezoneName = src.timezoneName;
        this.showAddressInfo = src.showAddressInfo;
        isRestaurant = src.isRestaurant;
        placeSubtype = src.placeSubtype;
    }


    /**
     * Overriding Serializable methods in order to serialize/deserialize entity specific fields
     */
    private synchronized void writeObject(ObjectOutputStream out)
            throws IOException {
        // Booleans are written as single bytes. The position of each field in this sequence
        // defines the stream format, so readObject must read the same types in the same order.
        out.writeObject(location);
        out.writeObject(address);
        out.writeObject(formattedAddress);
        out.writeObject(city);
        out.writeObject(state);
        out.writeObject(zipCode);
        out.writeObject(country);
        out.writeObject(phoneNumber);
        out.writeInt(priceLevel);
        out.writeByte(fromGooglePlace ? 1 : 0);
        out.writeObject(itemId);
        out.writeFloat(foursquareRatings);
        out.writeLong(foursquareReviews);
        out.writeFloat(yelpRatings);
        out.writeLong(yelpReviews);
        out.writeObject(hours);
        out.writeInt(timezoneOffset);
        out.writeObject(timezoneName);
        out.writeByte(isRestaurant ? 1 : 0);
        out.writeObject(placeSubtype);
        out.writeByte(showAddressInfo ? 1 : 0);
    }

    private synchronized void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Mirrors writeObject, and any nonzero byte reads as true. A field added on only one side
        // shifts every read that follows it.
        location = (Location)in.readObject();
        address = (String)in.readObject();
        formattedAddress = (String) in.readObject();
        city = (String) in.readObject();
        state = (String) in.readObject();
        zipCode = (String) in.readObject();
        country = (String) in.readObject();
        phoneNumber = (String) in.readObject();
        priceLevel = in.readInt();
        fromGooglePlace = in.readByte() != 0;
        itemId = (String)in.readObject();
        foursquareRatings = in.readFloat();
        foursquareReviews = in.readLong();
        yelpRatings = in.readFloat();
        yelpReviews = in.readLong();
        hours = (Hours)in.readObject();
        timezoneOffset = in.readInt();
        timezoneName = (String)in.readObject();
        isRestaurant = in.readByte() != 0;
        placeSubtype = (String)in.readObject();
        showAddressInfo = in.readByte() != 0;
    }
}
