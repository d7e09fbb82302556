/*
 * Turns a phone number into a search item that places a call when clicked. The constructor reduces
 * the input to its digits. Those digits become the search string and, after the prefix "phone_",
 * the item id, while the label shows a formatted version. Formatting first tries the platform
 * formatter with US rules and falls back to a local dash grouping. A click records the item as a
 * recent item and then starts an ACTION_CALL intent.
 */
package com.belriza.simplesearchlauncher.model.itemdata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.belriza.simplesearchlauncher.activity.SafeActivityStarter;
import com.belriza.simplesearchlauncher.model.managers.UserProfileManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberData extends SearchItemData {
    private static final String TAG = PhoneNumberData.class.getSimpleName();

    private String clearNumber;

    PhoneNumberData() {
        // Used for Java serialization
    }

    public PhoneNumberData(String phoneNumber) {
        // The input is reduced to digits, so "+1 (555) 010-9999" becomes "15550109999". The label
        // is built after this step because formatting reads clearNumber.
        clearNumber = clearNumber(phoneNumber);
        String label = "Call " + getFormattedNumber();
        setLabel(label);
        String searchString = clearNumber;
        setSearchString(searchString, false);
    }

    @Override
    public SearchConfigManager.SearchItemType getItemType() {
        return SearchConfigManager.SearchItemType.PHONE_NUMBER;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public String getItemId() {
        return "phone_" + clearNumber;
    }

    @Override
    public void handleAction(ActionType actionType, Activity activity) {
        if (actionType == SearchItemData.ActionType.CLICK) {
            // Launch activity
            Intent intent = getIntent(activity);
            // Usage is recorded before the launch is tried, so the number becomes a recent item
            // even when no activity resolves.
            recordAccess(true);

            Context appContext = activity.getApplicationContext();
            if (intent.resolveActivity(appContext.getPackageManager()) != null) {
                if (activity instanceof SafeActivityStarter) {
                    ((SafeActivityStarter) activity).startActivitySafely(intent);
                }
                else {
                    // Starting from the application context relies on the FLAG_ACTIVITY_NEW_TASK
                    // flag that getIntent sets.
                    appContext.startActivity(intent);
                }
            }
            else {
                Log.e(TAG, "Could not launch phone activity.");
            }
        }
    }

    @Override
    public Intent getIntent(Context context) {
        // ACTION_CALL places the call directly instead of opening a dialer, and the platform
        // requires the CALL_PHONE permission for it.
        Intent callPhoneIntent = new Intent(Intent.ACTION_CALL);
        callPhoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_NEW_TASK);
        callPhoneIntent.setData(Uri.parse("tel:" + getFormattedNumber()));
        return callPhoneIntent;
    }

    /**
     * PhoneNumberUtils.formatNumber(String, String) is available from API 21. A null result, or an
     * older API level, falls back to formatNumber().
     */
    public String getFormattedNumber() {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             String formatted = PhoneNumberUtils.formatNumber(clearNumber, "US");
             if (formatted != null) {
                 return formatted;
             }
         }
        return formatNumber();
    }

    public String getFormattedShortNumber() {
        return formatNumber();
    }

    public String getClearNumber() {
        return clearNumber;
    }

    @Override
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            // Stores the label, the search string and the digits alongside type and id. A
            // JSONException keeps whatever was put before it.
            json.put("type", getItemType().name());
            json.put("id", getItemId());
            json.put("label", getLabel());
            json.put("searchString", getSearchString());
            json.put("clearNumber", getClearNumber());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Walks the digits from the end and puts a dash in front of the last 4, 7 and 10 digits. For
     * example, "12345678901" becomes "1-234-567-8901", "1234567" becomes "123-4567", and an empty
     * number gives "".
     */
    private String formatNumber() {
        StringBuilder sb = new StringBuilder();

        char[] original = clearNumber.toCharArray();
        // Group digits from the end with dashes, e.g. 0-000-000-0000
        int count = 0;
        for (int i = original.length-1; i >= 0; i--) {
            if (count == 4 || count == 7 || count == 10) {
                sb.insert(0, "-");
            }
            sb.insert(0, original[i]);
            count++;
        }

        return sb.toString();
    }

    /**
     * Keeps only the ASCII digits 0 to 9 and drops letters, spaces and punctuation. param must not
     * be null.
     */
    private static String clearNumber(String param) {
        String number = "";
        char[] original = param.toCharArray();
        for (char c : original) {
            if (c < '0' || c > '9') {
                // Not a number. Filter out
            }
            else {
                // Include number
                number = number + c;
            }
        }
        return number;
    }

    /**
     * Does not call super: true adds the item to the recent items tagged as item usage, and false
     * records nothing.
     */
    @Override
    public void recordAccess(boolean addToRecentItems) {
        if (addToRecentItems) {
            UserProfileManager.getInstance().addToRecentItems(this, UserProfileManager.RecentItemChangeSource.ITEM_USAGE);
        }
    }
}
