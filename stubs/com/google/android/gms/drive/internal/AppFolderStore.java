// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). The Drive app folder kept on this machine: under <files dir>/drive/appfolder each file
// is <id>.data (its bytes) and <id>.json (title, MIME type, description, custom properties, created
// and modified dates, trashed).
package com.google.android.gms.drive.internal;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the app folder as plain files on the device, and nothing is sent to or fetched from any
 * server, unlike the Drive API, which syncs the app folder with the user's Drive account.
 */
public final class AppFolderStore {

    static final String APP_FOLDER_ID = "appfolder";

    private static long sLastTimestamp;

    private final File mRoot;

    private AppFolderStore(Context context) {
        mRoot = new File(context.getFilesDir(), "drive/" + APP_FOLDER_ID);
    }

    /** The store of a connected client; calls on a client that isn't connected throw, as Drive's do. */
    static AppFolderStore of(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return new AppFolderStore(client.getContext());
    }

    /** Creation and change times strictly increase, so the newest file always sorts first. */
    private static synchronized long nextTimestamp() {
        sLastTimestamp = Math.max(System.currentTimeMillis(), sLastTimestamp + 1);
        return sLastTimestamp;
    }

    File newPendingFile() throws IOException {
        File pending = new File(mRoot, ".pending");
        if (!pending.isDirectory() && !pending.mkdirs()) {
            throw new IOException("Cannot create " + pending);
        }
        return new File(pending, UUID.randomUUID().toString());
    }

    File dataFile(DriveId id) {
        return new File(mRoot, id.getResourceId() + ".data");
    }

    private File metadataFile(DriveId id) {
        return new File(mRoot, id.getResourceId() + ".json");
    }

    DriveId create(MetadataChangeSet changeSet, File contents) throws IOException, JSONException {
        // A new file gets a random resource ID at once, whereas Drive leaves a new file's resource
        // ID null until the file has been committed to its servers.
        DriveId id = new DriveId(UUID.randomUUID().toString());
        if (!contents.exists() && !contents.createNewFile()) {
            throw new IOException("Cannot create " + contents);
        }
        if (!contents.renameTo(dataFile(id))) {
            throw new IOException("Cannot store " + contents);
        }
        long now = nextTimestamp();
        JSONObject json = new JSONObject()
                .put("created", now)
                .put("modified", now)
                .put("trashed", false)
                .put("properties", new JSONArray());
        write(id, apply(json, changeSet));
        return id;
    }

    Metadata update(DriveId id, MetadataChangeSet changeSet) throws IOException, JSONException {
        // The modified date is that of the contents, which a metadata change leaves as they are.
        JSONObject json = readJson(id);
        write(id, apply(json, changeSet));
        return toMetadata(id, json);
    }

    boolean delete(DriveId id) {
        boolean existed = metadataFile(id).delete();
        dataFile(id).delete();
        return existed;
    }

    Metadata read(DriveId id) throws IOException, JSONException {
        return toMetadata(id, readJson(id));
    }

    List<Metadata> list() throws IOException, JSONException {
        List<Metadata> items = new ArrayList<>();
        File[] files = mRoot.listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (name.endsWith(".json")) {
                    DriveId id = new DriveId(name.substring(0, name.length() - ".json".length()));
                    items.add(read(id));
                }
            }
        }
        return items;
    }

    private static JSONObject apply(JSONObject json, MetadataChangeSet changeSet) throws JSONException {
        if (changeSet.getTitle() != null) {
            json.put("title", changeSet.getTitle());
        }
        if (changeSet.getMimeType() != null) {
            json.put("mimeType", changeSet.getMimeType());
        }
        if (changeSet.getDescription() != null) {
            json.put("description", changeSet.getDescription());
        }
        Map<CustomPropertyKey, String> properties = readProperties(json);
        for (Map.Entry<CustomPropertyKey, String> change : changeSet.getCustomPropertyChangeMap().entrySet()) {
            if (change.getValue() == null) {
                properties.remove(change.getKey());
            } else {
                properties.put(change.getKey(), change.getValue());
            }
        }
        JSONArray array = new JSONArray();
        for (Map.Entry<CustomPropertyKey, String> p : properties.entrySet()) {
            array.put(new JSONObject().put("key", p.getKey().getKey())
                    .put("visibility", p.getKey().getVisibility()).put("value", p.getValue()));
        }
        json.put("properties", array);
        return json;
    }

    private static Map<CustomPropertyKey, String> readProperties(JSONObject json) throws JSONException {
        Map<CustomPropertyKey, String> properties = new LinkedHashMap<>();
        JSONArray array = json.optJSONArray("properties");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject p = array.getJSONObject(i);
            properties.put(new CustomPropertyKey(p.getString("key"), p.getInt("visibility")), p.getString("value"));
        }
        return properties;
    }

    private static Metadata toMetadata(DriveId id, JSONObject json) throws JSONException {
        return new Metadata(id, json.optString("title", null), json.optString("mimeType", null),
                json.optString("description", null), readProperties(json),
                new Date(json.getLong("created")), new Date(json.getLong("modified")),
                json.optBoolean("trashed", false));
    }

    private JSONObject readJson(DriveId id) throws IOException, JSONException {
        File f = metadataFile(id);
        if (!f.isFile()) {
            throw new IOException("No such file: " + id);
        }
        byte[] bytes = new byte[(int) f.length()];
        try (InputStream in = new FileInputStream(f)) {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        }
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    private void write(DriveId id, JSONObject json) throws IOException {
        if (!mRoot.isDirectory() && !mRoot.mkdirs()) {
            throw new IOException("Cannot create " + mRoot);
        }
        try (OutputStream out = new FileOutputStream(metadataFile(id))) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
