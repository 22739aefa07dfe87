// Stand-in for androidx.preference's PreferenceInflater (library not served here): builds a preference hierarchy from an xml resource.
package androidx.preference;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Turns each xml element into a preference of the class its tag names (a full class name, or a
 * short one looked up in the vendor and androidx preference packages), built with its
 * (Context, AttributeSet) constructor. Children go into their group; an intent element becomes the
 * preference's intent.
 */
final class PreferenceInflater {
    private static final String[] DEFAULT_PACKAGES = {"miuix.preference.", "androidx.preference."};
    private static final HashMap<String, Constructor<?>> CONSTRUCTORS = new HashMap<>();

    private final Context mContext;

    PreferenceInflater(Context context) {
        mContext = context;
    }

    PreferenceScreen inflate(int xmlResId) {
        XmlResourceParser parser = mContext.getResources().getXml(xmlResId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            int type;
            while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                // skip to the root element
            }
            if (type != XmlPullParser.START_TAG) {
                throw new IllegalArgumentException(parser.getPositionDescription() + ": No start tag found!");
            }
            Preference root = create(parser.getName(), attrs);
            if (!(root instanceof PreferenceScreen)) {
                throw new IllegalArgumentException("Preference XML's root must be a PreferenceScreen, not " + parser.getName());
            }
            PreferenceScreen screen = (PreferenceScreen) root;
            inflateChildren(parser, screen, attrs);
            return screen;
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot inflate preferences from resource 0x" + Integer.toHexString(xmlResId), e);
        } finally {
            parser.close();
        }
    }

    private void inflateChildren(XmlPullParser parser, Preference parent, AttributeSet attrs)
            throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        int type;
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("intent".equals(name)) {
                Intent intent = Intent.parseIntent(mContext.getResources(), parser, attrs);
                parent.setIntent(intent);
            } else if ("extra".equals(name)) {
                skip(parser);
            } else {
                Preference item = create(name, attrs);
                if (!(parent instanceof PreferenceGroup)) {
                    throw new IllegalArgumentException(parser.getPositionDescription()
                            + ": only a preference group can hold " + name);
                }
                ((PreferenceGroup) parent).addPreference(item);
                inflateChildren(parser, item, attrs);
            }
        }
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        int type;
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {
            // consume the element
        }
    }

    private Preference create(String name, AttributeSet attrs) {
        if ("PreferenceScreen".equals(name)) {
            return new PreferenceScreen(mContext, attrs);
        }
        Constructor<?> ctor = constructorFor(name);
        try {
            return (Preference) ctor.newInstance(mContext, attrs);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalArgumentException("Error inflating class " + name, cause);
        }
    }

    private Constructor<?> constructorFor(String name) {
        synchronized (CONSTRUCTORS) {
            Constructor<?> ctor = CONSTRUCTORS.get(name);
            if (ctor != null) {
                return ctor;
            }
            ClassLoader loader = mContext.getClassLoader();
            String[] candidates = name.indexOf('.') >= 0
                    ? new String[]{name}
                    : new String[]{DEFAULT_PACKAGES[0] + name, DEFAULT_PACKAGES[1] + name};
            for (String candidate : candidates) {
                try {
                    Class<?> cls = Class.forName(candidate, false, loader);
                    if (!Preference.class.isAssignableFrom(cls)) {
                        throw new IllegalArgumentException(candidate + " is not a Preference");
                    }
                    ctor = cls.getConstructor(Context.class, AttributeSet.class);
                    ctor.setAccessible(true);
                    CONSTRUCTORS.put(name, ctor);
                    return ctor;
                } catch (ClassNotFoundException | NoSuchMethodException e) {
                    // try the next package
                }
            }
            throw new IllegalArgumentException("Error inflating class " + name + ": no Preference class with a (Context, AttributeSet) constructor");
        }
    }
}
