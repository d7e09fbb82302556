/*
 * Represents one contact as an entity: its name is the label and the lowercased search string, its
 * id is the contact's lookup URI, and photo, nickname and last-contacted data travel with it.
 * updateFrom copies every contact field after the base fields, and usage history gains the last
 * contacted time when that time is recent. A click records the access and then lets BaseEntityData
 * show the entity card. Contact fields have their own serialization with Uris stored as strings,
 * and the nested OpenContactAppLinkData opens a contact through the app link path by showing the
 * system quick-contact card.
 */
package com.belriza.simplesearchlauncher.model.itemdata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.utils.Constants;
import com.zenui.theme.launcher.asus.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data for a single person entry in the contacts database
 */
public class ContactEntityData extends BaseEntityData {
    private String nickname;
    private long contactRawId;
    private long contactId;
    private Uri photoUri;
    private Uri photoThumbUri;
    private String lookupKey;
    private boolean hasPhoneNumber;
    private long lastTimeContacted;
    private String itemId;

    /**
     * Returns the lookup URI built from contactId and lookupKey as a string, or null when
     * lookupKey is null.
     */
    public static String generateContactItemId(long contactId, String lookupKey) {
        if (lookupKey == null) { return null; }
        Uri shortcutUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
        return shortcutUri.toString();
    }

    ContactEntityData() { }

    public ContactEntityData(String name, Uri contactUri,  Uri photoThumbUri, long contactId, String lookupKey, long contactRawId) {
        super(name);
        // name must be non-null because it is lowercased; the contactUri argument is kept in
        // photoUri.
        setSearchString(name.toLowerCase(), false);
        this.photoUri = contactUri;
        this.photoThumbUri = photoThumbUri;
        this.contactId = contactId;
        this.lookupKey = lookupKey;
        this.contactRawId = contactRawId;
    }

    /**
     * An overload, not an override, of BaseEntityData.updateFrom: it runs the base copy first,
     * then takes every field of this class, including the cached itemId.
     */
    public synchronized void updateFrom(ContactEntityData source) {
        if (source != null) {
            super.updateFrom(source);
            this.nickname = source.nickname;
            this.contactRawId = source.contactRawId;
            this.contactId = source.contactId;
            this.photoUri = source.photoUri;
            this.photoThumbUri = source.photoThumbUri;
            this.lookupKey = source.lookupKey;
            this.hasPhoneNumber = source.hasPhoneNumber;
            this.lastTimeContacted = source.lastTimeContacted;
            this.itemId = source.itemId;
        }
    }

    public synchronized void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    @Override
    public SearchConfigManager.SearchItemType getItemType() {
        return SearchConfigManager.SearchItemType.CONTACT;
    }

    @Override
    public String getItemId() {
        // Cached after the first non-null result; while lookupKey is null the id stays null and is
        // recomputed on each call.
        if (itemId == null) {
            itemId = generateContactItemId(contactId, lookupKey);
        }

        return itemId;
    }

    @Override
    public List<Long> getUsageTimesList() {
        List<Long> usageTimesList = super.getUsageTimesList();
        // A new list is built so the extra entry is not added to the list returned by the
        // superclass.
        List<Long> finalList = new ArrayList<Long>();
        if (usageTimesList != null) {
            finalList.addAll(usageTimesList);
        }

        // lastTimeContacted counts only if it lies within 90 days of now, measured with
        // Constants.MILLIS_IN_DAY; an unset value of 0 is far older than that, so nothing is
        // added.
        if ((System.currentTimeMillis() - lastTimeContacted) < 90L * Constants.MILLIS_IN_DAY) {
            finalList.add(lastTimeContacted); // treat last time contacted as one extra usage entry
        }

        return finalList;
    }

    @Override
    public void handleAction(ActionType action, Activity launcher) {
        if (action == ActionType.CLICK) {
            // Access is recorded on click before the base class hands the entity to the activity.
            recordAccess(true);
        }
        super.handleAction(action, launcher);
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public Uri getPhotoThumbUri() {
        return photoThumbUri;
    }

    public Uri getLookupUri() {
        // Built anew on each call, whereas getItemId caches the same URI as a string.
        return ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public long getContactRawId() {
        return contactRawId;
    }

    public synchronized void setLastTimeContacted(long lastTimeContacted) {
        this.lastTimeContacted = lastTimeContacted;
    }

    @Override
    public JSONObject getJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("type", getItemType().name());
            data.put("id", getItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    // custom serialization
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        // Only this class's fields are written here, in the order readObject reads them;
        // hasPhoneNumber goes out as a single byte, 1 or 0.
        out.writeObject(nickname);
        out.writeLong(contactRawId);
        out.writeLong(contactId);
        // Uris are stored as strings, with null kept as null, and rebuilt with Uri.parse on
        // reading.
        out.writeObject(photoUri == null ? null : photoUri.toString());
        out.writeObject(photoThumbUri == null ? null : photoThumbUri.toString());
        out.writeObject(lookupKey);
        out.writeByte(hasPhoneNumber ? (byte) 1 : 0);
        out.writeLong(lastTimeContacted);
        out.writeObject(itemId);
    }

    // custom serialization
    private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        nickname = (String) in.readObject();
        contactRawId = in.readLong();
        contactId = in.readLong();
        String photoUriStr = (String) in.readObject();
        photoUri = photoUriStr == null ? null : Uri.parse(photoUriStr);
        String thumbPhotoUriStr = (String) in.readObject();
        photoThumbUri = thumbPhotoUriStr == null ? null : Uri.parse(thumbPhotoUriStr);
        this.lookupKey = (String) in.readObject();
        // Any non-zero byte reads back as true.
        this.hasPhoneNumber = in.readByte() != 0;
        this.lastTimeContacted = in.readLong();
        this.itemId = (String) in.readObject();
    }

    // Fake Deep-link object that allows us to leverage deep-link logic to open the contact in the default
    // contacts application
    public static class OpenContactAppLinkData extends AppLinkData {
        private Uri contactUri;

        OpenContactAppLinkData() { }

        /**
         * Passes the parent contact and the fixed value "open_in_contacts" to AppLinkData, and
         * keeps appUri as the contact to show.
         */
        public OpenContactAppLinkData(String label, String imageUrl, LocalAppData local, Uri appUri, ContactEntityData parentContact) {
            super(label, null, null, imageUrl, null, local, parentContact, "open_in_contacts");
            this.contactUri = appUri;
        }

        @Override
        public void handleAction(ActionType action, Activity activity) {
            // Every action type shows the quick-contact card for contactUri in large mode,
            // anchored to the view with id launcher in the given activity.
            ContactsContract.QuickContact.showQuickContact(activity, activity.findViewById(R.id.launcher), contactUri, ContactsContract.QuickContact.MODE_LARGE, null);
        }

        @Override
        public Intent getIntent(Context context) {
            // No Intent is provided, so opening happens only through handleAction.
            return null;
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            // Only contactUri is written, as a string, and readObject rebuilds it with Uri.parse.
            out.writeObject(contactUri == null ? null : contactUri.toString());
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            String contactUriStr = (String) in.readObject();
            this.contactUri = contactUriStr == null ? null : Uri.parse(contactUriStr);
        }
    }
}
