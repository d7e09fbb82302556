/*
 * Checks IconPackFilter, and its use by IconCache, with a pack served from in-memory resources.
 * setUp installs the pack package and puts a PackResources into ShadowPackageManager's static
 * resources map, and tearDown clears that entry again. PackResources maps appfilter, shader and
 * chat to ids 1, 2 and 3 and answers getXml and getDrawable for them; parser builds the XML from
 * the string constants. The tests run with native graphics so that pixel colours of the shaded
 * bitmaps can be read back.
 */
package com.belriza.simplesearchlauncher.iconpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.miletix.smartlauncher.IconCache;
import com.miletix.smartlauncher.compat.UserHandleCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.XmlResourceParserImpl;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconPackFilterTest {
    /**
     * Package name of the pack; PackResources only resolves identifiers asked for under it.
     */
    public static final String PACK = "com.example.iconpack";

    /**
     * Two app entries, one naming the drawable the pack has and one naming "missing", which
     * getIdentifier never resolves, plus a calendar entry that gives a prefix.
     */
    private static final String APPFILTER = "<resources>"
            + "<item component=\"ComponentInfo{com.example.chat/com.example.chat.Main}\" drawable=\"chat\"/>"
            + "<item component=\"ComponentInfo{com.example.mail/.Inbox}\" drawable=\"missing\"/>"
            + "<calendar component=\"ComponentInfo{com.example.cal/com.example.cal.Main}\" prefix=\"cal_\"/>"
            + "</resources>";
    // Red where the icon is opaque
    private static final String SHADER = "<shader>"
            + "<exec t=\"OA\" m=\"W\" v=\"IA\"/>"
            + "<exec t=\"OR\" m=\"W\" v=\"255\"/>"
            + "</shader>";

    private Context mContext;

    /** The pack's resources: its appfilter and shader as xml resources and one blue drawable. */
    public static class PackResources extends Resources {
        /**
         * Reuses the base resources' assets, display metrics and configuration, so only the
         * overridden lookups differ.
         */
        public PackResources(Resources base) {
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        }

        @Override
        public int getIdentifier(String name, String defType, String defPackage) {
            // Returns 0, the not-found value of Resources.getIdentifier, for any other package,
            // type or name.
            if (!PACK.equals(defPackage)) return 0;
            if ("xml".equals(defType)) return "appfilter".equals(name) ? 1 : "shader".equals(name) ? 2 : 0;
            return "drawable".equals(defType) && "chat".equals(name) ? 3 : 0;
        }

        @Override
        public XmlResourceParser getXml(int id) {
            // Any id other than 1 returns the shader, so ids must come from getIdentifier above.
            return parser(id == 1 ? APPFILTER : SHADER);
        }

        @Override
        public Drawable getDrawable(int id, Theme theme) {
            // Only id 3, the chat drawable, exists; any other id throws NotFoundException the way
            // real resources do.
            if (id != 3) throw new NotFoundException();
            return new ColorDrawable(Color.BLUE);
        }
    }

    /**
     * Parses the XML into a namespace-aware DOM and wraps it in Robolectric's
     * XmlResourceParserImpl for the pack package; a parse error becomes an AssertionError, so a
     * broken constant fails the test.
     */
    private static XmlResourceParser parser(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return new XmlResourceParserImpl(factory.newDocumentBuilder().parse(
                    new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), null, PACK, PACK, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PACK;
        shadowOf(mContext.getPackageManager()).installPackage(info);
        // The static map is shared by every test, which is why tearDown removes the entry again.
        ShadowPackageManager.resources.put(PACK, new PackResources(mContext.getResources()));
    }

    @After
    public void tearDown() {
        ShadowPackageManager.resources.remove(PACK);
    }

    @Test
    public void iconCacheGivesAnAppThePacksShadedIcon() {
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Main");
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        // Both apps are registered as activities so IconCache can resolve them; only chat has an
        // entry in the appfilter.
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(other);
        IconCache iconCache = new IconCache(mContext);
        iconCache.setIconPackFilter(new IconPackFilter(mContext, PACK, 1));

        Bitmap icon = iconCache.getIcon(new Intent().setComponent(chat),
                UserHandleCompat.myUserHandle());
        // The pack's blue drawable comes out red at its centre, showing the shader ran over it.
        assertEquals(Color.RED, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        Bitmap otherIcon = iconCache.getIcon(new Intent().setComponent(other),
                UserHandleCompat.myUserHandle());
        // The unlisted app keeps its own icon, whose centre must not be red.
        assertFalse(Color.RED == otherIcon.getPixel(otherIcon.getWidth() / 2, otherIcon.getHeight() / 2));
    }

    @Test
    public void packIconIsShadedAndSizedLikeTheAppIcon() {
        // An 8x8 green icon gives a size to match and a colour distinct from the shader's red.
        Bitmap appIcon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        appIcon.eraseColor(Color.GREEN);
        IconPackFilter filter = new IconPackFilter(mContext, PACK, 1);

        Bitmap icon = filter.getIconForPackage("com.example.chat", "com.example.chat.Main", appIcon);

        // The pack drawable is drawn at the app icon's 8 pixel size, and its centre pixel (4, 4)
        // is red.
        assertEquals(8, icon.getWidth());
        assertEquals(Color.RED, icon.getPixel(4, 4));
        // no icon in the pack for an unlisted app, or for a listed one whose drawable is missing
        assertSame(appIcon, filter.getIconForPackage("com.example.other", "com.example.other.Main", appIcon));
        assertSame(appIcon, filter.getIconForPackage("com.example.mail", "com.example.mail.Inbox", appIcon));
    }

    @Test
    public void drawableListDropsNamesThePackLacksOnceVerified() {
        IconPackFilter filter = new IconPackFilter(mContext, PACK, 1);
        // Before verification the list holds two names; verifyDrawableList below keeps only chat,
        // the one drawable PackResources resolves.
        assertEquals(2, filter.getDrawableList().size());
        // isCalendarApp matches the calendar entry's component, not the components of ordinary
        // item entries.
        assertTrue(filter.isCalendarApp("com.example.cal", "com.example.cal.Main"));
        assertFalse(filter.isCalendarApp("com.example.chat", "com.example.chat.Main"));

        filter.verifyDrawableList();
        assertTrue(filter.isDrawableListVerified());
        assertEquals(1, filter.getDrawableList().size());
        assertEquals("chat", filter.getDrawableList().get(0));
    }

    @Test
    public void uninstalledPackGivesAppIconsBack() {
        Bitmap appIcon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // This package was never installed and has no entry in the resources map, so the filter
        // has nothing to read.
        IconPackFilter filter = new IconPackFilter(mContext, "com.example.gone", 1);
        assertSame(appIcon, filter.getIconForPackage("com.example.chat", "com.example.chat.Main", appIcon));
        assertTrue(filter.getDrawableList().isEmpty());
    }
}
