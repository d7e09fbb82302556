/*
 * Every public reader except the getters and isDrawableListVerified first calls load(), which
 * reads the pack's resources once under the object's lock. load() fills the component and calendar
 * maps and the drawable list, and these stay as they are afterwards apart from verifyDrawableList
 * trimming the list. getIconForPackage resolves a component to a drawable name, loads that
 * drawable through loadDrawable, draws it into a bitmap the size of the default icon, and passes
 * the bitmap through a shader created lazily and shared under the same lock. getDrawableList
 * returns the list object itself, so removals made by verifyDrawableList show through any
 * reference a caller already holds.
 */
package com.belriza.simplesearchlauncher.iconpack;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.belriza.simplesearchlauncher.iconpack.shader.IconPackShader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gives apps the icons of an installed icon pack. The pack's appfilter (res/xml/appfilter or
 * assets/appfilter.xml) maps components to drawables of the pack, e.g.
 * {@code <item component="ComponentInfo{pkg/pkg.Main}" drawable="name"/>}, and calendar apps to a
 * drawable prefix completed by the day of the month. Its drawable list (res/xml/drawable or
 * assets/drawable.xml, else the appfilter's drawables) feeds the icon picker. Icons pass through
 * the pack's shader. The pack is read on first use.
 */
public class IconPackFilter {

    private static final String TAG = IconPackFilter.class.getSimpleName();

    private final Context mContext;
    /**
     * The icon pack app whose resources and XML are read.
     */
    private final String mPackageName;
    /**
     * Used only by its getter and when creating the shader.
     */
    private final int mVersionCode;

    /**
     * Set to true before anything is read and never reset, so a pack that fails to load is not
     * retried by this instance.
     */
    private boolean mLoaded;
    /**
     * Stays null when the pack is not installed; every lookup checks for that and falls back.
     */
    private Resources mResources;
    /**
     * Maps the "pkg/cls" key built by getKey to a drawable name from an item tag.
     */
    private final Map<String, String> mComponentDrawables = new HashMap<>();
    /**
     * Same key format, mapped to the prefix from a calendar tag.
     */
    private final Map<String, String> mCalendarPrefixes = new HashMap<>();
    /**
     * Replaced as a whole only after both XML files parse without error; otherwise it stays empty.
     */
    private List<String> mDrawableList = new ArrayList<>();
    private boolean mDrawableListVerified;
    private IconPackShader mShader;
    /**
     * The asset stream behind the current parser, kept so closeXml can close it; compiled resource
     * parsers are closed through XmlResourceParser instead.
     */
    private InputStream mXmlInput;

    public IconPackFilter(Context context, String packageName, int versionCode) {
        mContext = context;
        mPackageName = packageName;
        mVersionCode = versionCode;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    /**
     * The key must match exactly, so the caller has to pass the full class name; appfilter
     * shorthand such as ".Main" is expanded during parsing.
     */
    public boolean isCalendarApp(String packageName, String activityName) {
        load();
        return mCalendarPrefixes.containsKey(getKey(packageName, activityName));
    }

    public List<String> getDrawableList() {
        load();
        return mDrawableList;
    }

    public synchronized boolean isDrawableListVerified() {
        return mDrawableListVerified;
    }

    /**
     * Drops the names that the pack holds no drawable for.
     */
    public synchronized void verifyDrawableList() {
        // When the pack is missing, the list is already empty, yet the flag below is still set.
        load();
        if (mResources != null) {
            for (Iterator<String> it = mDrawableList.iterator(); it.hasNext(); ) {
                // getIdentifier returns 0 when the pack has no drawable of that name. Each name
                // costs one lookup, which can add up for large packs.
                if (mResources.getIdentifier(it.next(), "drawable", mPackageName) == 0) {
                    it.remove();
                }
            }
        }
        mDrawableListVerified = true;
    }

    /**
     * The pack's drawable of that name, or null.
     */
    public Drawable loadDrawable(String name) {
        load();
        // A null name is what getIconForPackage passes for components that have no mapping.
        if (mResources == null || name == null) {
            return null;
        }
        int id = mResources.getIdentifier(name, "drawable", mPackageName);
        // An id of 0 means the pack has no drawable of that name.
        if (id == 0) {
            return null;
        }
        try {
            return mResources.getDrawable(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * The pack's icon for the activity, drawn at the size of the default icon and shaded, or the
     * default icon itself when the pack has none.
     */
    public Bitmap getIconForPackage(String packageName, String className, Bitmap defaultIcon) {
        load();
        String key = getKey(packageName, className);
        String name = mComponentDrawables.get(key);
        // A calendar entry wins over an item entry for the same component. The day is appended
        // without padding, so a prefix of "cal_" on the 7th gives "cal_7", not "cal_07".
        if (mCalendarPrefixes.containsKey(key)) {
            name = mCalendarPrefixes.get(key) + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        }
        Drawable drawable = loadDrawable(name);
        if (drawable == null) {
            return defaultIcon;
        }
        // Matching the default icon's size keeps replaced icons the same size as the others: a 192
        // by 192 default gives a 192 by 192 bitmap. Without a default icon, the drawable's own
        // size is used.
        int width = defaultIcon != null ? defaultIcon.getWidth() : drawable.getIntrinsicWidth();
        int height = defaultIcon != null ? defaultIcon.getHeight() : drawable.getIntrinsicHeight();
        // A drawable with no intrinsic size reports -1 and ends up here, which returns the default
        // icon, possibly null.
        if (width <= 0 || height <= 0) {
            return defaultIcon;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        // The shader is created once per filter, and all processing is serialized on the same lock
        // that load and releaseMemory use.
        synchronized (this) {
            if (mShader == null) {
                mShader = new IconPackShader(mContext, mPackageName, mVersionCode);
            }
            return mShader.processBitmap(bitmap);
        }
    }

    public synchronized void releaseMemory() {
        // The shader is kept rather than dropped, so a later getIconForPackage reuses the same
        // object.
        if (mShader != null) {
            mShader.releaseRegisters();
        }
    }

    private synchronized void load() {
        if (mLoaded) {
            return;
        }
        mLoaded = true;
        try {
            // If the package is gone, load() returns with empty maps, so every lookup falls back
            // to the default icon.
            mResources = mContext.getPackageManager().getResourcesForApplication(mPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "icon pack not installed: " + mPackageName);
            return;
        }
        // A LinkedHashSet keeps first-seen order and drops repeated drawable names.
        Set<String> appfilterDrawables = new LinkedHashSet<>();
        XmlPullParser parser = null;
        try {
            // A null parser means neither res/xml nor assets holds the file, so the loop below
            // never runs.
            parser = openXml("appfilter");
            while (parser != null && parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // The component is checked before the tag name, so any tag without a valid
                // ComponentInfo value is skipped, whether it is an item, a calendar or anything
                // else.
                String key = parseComponent(parser.getAttributeValue(null, "component"));
                if (key == null) {
                    continue;
                }
                if ("item".equals(parser.getName())) {
                    String drawable = parser.getAttributeValue(null, "drawable");
                    if (drawable != null) {
                        // A later item for the same component overwrites the earlier one.
                        mComponentDrawables.put(key, drawable);
                        appfilterDrawables.add(drawable);
                    }
                } else if ("calendar".equals(parser.getName())) {
                    String prefix = parser.getAttributeValue(null, "prefix");
                    if (prefix != null) {
                        mCalendarPrefixes.put(key, prefix);
                    }
                }
            }

            Set<String> drawables = new LinkedHashSet<>();
            // The first parser is closed before reopening, because openXml overwrites mXmlInput
            // and would otherwise lose the first asset stream.
            closeXml(parser);
            parser = openXml("drawable");
            while (parser != null && parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only item tags count; any other tag in the drawable file is ignored.
                if (parser.getEventType() == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    String drawable = parser.getAttributeValue(null, "drawable");
                    if (drawable != null) {
                        drawables.add(drawable);
                    }
                }
            }
            // The drawable file wins when it lists anything; when it is missing or empty, the
            // appfilter's names in file order are used instead.
            mDrawableList = new ArrayList<>(drawables.isEmpty() ? appfilterDrawables : drawables);
        } catch (XmlPullParserException | IOException e) {
            // The maps keep whatever was parsed before the error. If the error happens in the
            // drawable file, the drawable list stays empty even though the appfilter was read.
            Log.w(TAG, "cannot read icon pack " + mPackageName, e);
        } finally {
            // Closes whichever parser is still open. mXmlInput is already null after the earlier
            // close, so that stream is not closed twice.
            closeXml(parser);
        }
    }

    private void closeXml(XmlPullParser parser) {
        // Compiled XML resources need an explicit close; asset parsers are closed through their
        // stream below.
        if (parser instanceof XmlResourceParser) {
            ((XmlResourceParser) parser).close();
        }
        if (mXmlInput != null) {
            try {
                mXmlInput.close();
            } catch (IOException ignored) {
            }
            mXmlInput = null;
        }
    }

    /**
     * The compiled res/xml resource of that name, else assets/NAME.xml, else null.
     */
    private XmlPullParser openXml(String name) throws XmlPullParserException {
        // A compiled res/xml resource takes precedence over an asset of the same name.
        int id = mResources.getIdentifier(name, "xml", mPackageName);
        if (id != 0) {
            return mResources.getXml(id);
        }
        try {
            InputStream input = mResources.getAssets().open(name + ".xml");
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness lets getAttributeValue(null, name) find attributes that have no
            // prefix.
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            // The stream is stored before setInput, so if setInput throws, the finally block in
            // load() still closes it.
            mXmlInput = input;
            parser.setInput(input, "utf-8");
            return parser;
        } catch (IOException e) {
            // A missing asset yields null, which load() treats as an absent file. Parser factory
            // errors are thrown to the caller instead.
            return null;
        }
    }

    /**
     * "ComponentInfo{pkg/cls}" to the key of that component, or null.
     */
    private static String parseComponent(String component) {
        // For example, "ComponentInfo{com.a/com.a.Main}" becomes the key "com.a/com.a.Main", while
        // a value without the prefix or the closing brace yields null.
        if (component == null || !component.startsWith("ComponentInfo{") || !component.endsWith("}")) {
            return null;
        }
        // unflattenFromString returns null when there is no "/" and expands a class name that
        // starts with "." by putting the package name in front.
        ComponentName componentName = ComponentName.unflattenFromString(
                component.substring("ComponentInfo{".length(), component.length() - 1));
        return componentName != null ? getKey(componentName.getPackageName(), componentName.getClassName()) : null;
    }

    /**
     * Both the parser and the lookups build keys here, so the two always agree on the format.
     */
    private static String getKey(String packageName, String className) {
        return packageName + "/" + className;
    }
}
