// Stand-in for miui.util.FeatureParser (vendor framework, not on this machine): reads the device feature file of this device with Android's XML parser.
package miui.util;

import android.os.Build;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Features come from /system/etc/device_features/&lt;device&gt;.xml: elements bool, integer,
 * string, string-array and integer-array, each with a name attribute. A device without the file
 * has no features.
 */
public class FeatureParser {
    private static final String TAG = "FeatureParser";
    private static final String FEATURE_DIR = "/system/etc/device_features/";

    private static final int TYPE_BOOL = 1;
    private static final int TYPE_INTEGER = 2;
    private static final int TYPE_STRING = 3;
    private static final int TYPE_STRING_ARRAY = 4;
    private static final int TYPE_INTEGER_ARRAY = 5;

    private static final HashMap<String, Boolean> sBools = new HashMap<>();
    private static final HashMap<String, Integer> sIntegers = new HashMap<>();
    private static final HashMap<String, String> sStrings = new HashMap<>();
    private static final HashMap<String, List<String>> sStringArrays = new HashMap<>();
    private static final HashMap<String, List<Integer>> sIntegerArrays = new HashMap<>();
    private static boolean sLoaded;

    private static synchronized void ensureLoaded() {
        if (sLoaded) {
            return;
        }
        sLoaded = true;
        File file = new File(FEATURE_DIR + Build.DEVICE + ".xml");
        if (!file.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            String arrayName = null;
            List<String> stringItems = null;
            List<Integer> integerItems = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    String name = parser.getAttributeValue(null, "name");
                    if ("bool".equals(tag) && name != null) {
                        sBools.put(name, Boolean.valueOf(parser.nextText().trim()));
                    } else if ("integer".equals(tag) && name != null) {
                        sIntegers.put(name, Integer.valueOf(parser.nextText().trim()));
                    } else if ("string".equals(tag) && name != null) {
                        sStrings.put(name, parser.nextText());
                    } else if ("string-array".equals(tag) && name != null) {
                        arrayName = name;
                        stringItems = new ArrayList<>();
                    } else if ("integer-array".equals(tag) && name != null) {
                        arrayName = name;
                        integerItems = new ArrayList<>();
                    } else if ("item".equals(tag)) {
                        String text = parser.nextText().trim();
                        if (stringItems != null) {
                            stringItems.add(text);
                        } else if (integerItems != null) {
                            integerItems.add(Integer.valueOf(text));
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String tag = parser.getName();
                    if ("string-array".equals(tag) && stringItems != null) {
                        sStringArrays.put(arrayName, stringItems);
                        stringItems = null;
                    } else if ("integer-array".equals(tag) && integerItems != null) {
                        sIntegerArrays.put(arrayName, integerItems);
                        integerItems = null;
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot read " + file + ": " + e);
        }
    }

    /**
     * The string feature, or null when the device does not declare it.
     */
    public static String getString(String name) {
        ensureLoaded();
        synchronized (FeatureParser.class) {
            return sStrings.get(name);
        }
    }

    /**
     * Whether the device declares the feature with the given value type.
     */
    public static boolean hasFeature(String name, int type) {
        ensureLoaded();
        synchronized (FeatureParser.class) {
            switch (type) {
                case TYPE_BOOL:
                    return sBools.containsKey(name);
                case TYPE_INTEGER:
                    return sIntegers.containsKey(name);
                case TYPE_STRING:
                    return sStrings.containsKey(name);
                case TYPE_STRING_ARRAY:
                    return sStringArrays.containsKey(name);
                case TYPE_INTEGER_ARRAY:
                    return sIntegerArrays.containsKey(name);
                default:
                    return false;
            }
        }
    }
}
