/*
 * Checks that two sources of cards open in JigsawActivity: a contact read from a fake contacts
 * provider, and a layout named on the preview screen. The contact test registers the fake
 * provider, launches a ContactEntityData through JigsawEntityDataLauncher and builds the card from
 * the intent that the launcher started. The preview test types a layout name, clicks launch and
 * builds the card from that intent in the same way. Both tests end in opensShowing, which waits
 * for a given text to appear in the card. The stub server runs once for the whole class.
 */
package com.belriza.simplesearchlauncher.jigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miletix.smartlauncher.HomeTestSupport.find;
import static com.miletix.smartlauncher.HomeTestSupport.waitFor;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import com.alronia.jigsaw.JigsawActivity;
import com.alronia.screen.JigsawPreviewActivity;
import com.zenui.stubserver.StubServer;
import com.zenui.theme.launcher.asus.R;
import com.belriza.simplesearchlauncher.model.itemdata.ContactEntityData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Cards of the launcher's own layout services: the contact card built on the device, and the preview screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LocalAndPreviewCardsTest {

    /** One contact, Ann Lee, with no data rows. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Queries on paths starting with "/data" get a cursor with these columns and no rows,
            // so the contact reads back with no data rows at all.
            if (uri.getPath().startsWith("/data")) {
                return new MatrixCursor(new String[]{"_id", "mimetype", "data1", "data4"});
            }
            // Any other query gets exactly one row, built in the caller's projection order;
            // columns the switch doesn't name are null. For example, the projection {_id,
            // display_name} yields the row {7, "Ann Lee"}.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    // These ids and the lookup key are the same values the test passes to
                    // ContactEntityData (7, "ann-key", 70), so provider rows and entity agree.
                    case ContactsContract.Contacts._ID: row[i] = 7L; break;
                    case ContactsContract.Contacts.NAME_RAW_CONTACT_ID: row[i] = 70L; break;
                    case ContactsContract.Contacts.LOOKUP_KEY: row[i] = "ann-key"; break;
                    case ContactsContract.Contacts.DISPLAY_NAME: row[i] = "Ann Lee"; break;
                    case ContactsContract.Contacts.LAST_TIME_CONTACTED: row[i] = 0L; break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        /**
         * Writes change nothing here: insert returns null, and delete and update report zero rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Started before anything sets up TLS, so the JVM reads the trust store that the server writes. */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void aContactOpensItsCardBuiltFromTheContactsProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The contacts permission is granted before the launch, and the fake is registered under
        // ContactsContract.AUTHORITY so contact URIs resolve to it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The lookup URI, id, key and raw contact id match the row that the fake provider answers
        // with.
        ContactEntityData contact = new ContactEntityData("Ann Lee",
                ContactsContract.Contacts.getLookupUri(7, "ann-key"), null, 7, "ann-key", 70);

        // The launch must report success; the activity it starts is not run, so the test takes the
        // intent from the application's shadow and builds the card itself.
        assertTrue(new JigsawEntityDataLauncher(true).launch(app, contact));
        android.content.Intent card = shadowOf(app).getNextStartedActivity();
        assertEquals("contact", card.getData().getScheme());
        assertTrue(opensShowing(card, "Ann Lee"));
    }

    /**
     * Builds the card through setup with the given intent and returns whatever waitFor reports, so
     * a card that never shows the text yields false and fails the caller's assertTrue.
     */
    private static boolean opensShowing(android.content.Intent card, String text) throws Exception {
        JigsawActivity activity = Robolectric.buildActivity(JigsawActivity.class, card).setup().get();
        View root = activity.findViewById(android.R.id.content);
        return waitFor(java.time.Duration.ZERO, () -> find(root, text) != null);
    }

    @Test
    public void thePreviewScreenOpensTheTypedLayoutFromTheDebugBucket() throws Exception {
        // Started with no intent: the name typed into the layout field is what decides which
        // layout the launch button opens.
        JigsawPreviewActivity preview = Robolectric.buildActivity(JigsawPreviewActivity.class).setup().get();
        ((android.widget.EditText) preview.findViewById(R.id.layout)).setText("movie.all.json");
        preview.findViewById(R.id.launch).performClick();
        android.content.Intent card = shadowOf(preview).getNextStartedActivity();
        // The preview launches with a "debug" scheme URI, and the card built from movie.all.json
        // must show "Movies".
        assertEquals("debug", card.getData().getScheme());
        assertTrue(opensShowing(card, "Movies"));
    }
}
