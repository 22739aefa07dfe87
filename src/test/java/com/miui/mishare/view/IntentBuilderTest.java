/*
 * Checks how IntentBuilder.buildShareIntent picks the app that opens a received item, using
 * handler activities registered on Robolectric's package manager through handles. One test builds
 * intents for a vCard, an image and a received link and checks their action, package, type and
 * data. The link intent is built twice, before and after an https handler is registered, so the
 * first build takes the branch with no handler.
 */
package com.miui.mishare.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.miui.mishare.file.FileInfo;
import com.miui.mishare.tap.TapRecvData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentBuilderTest {

    /**
     * Registers the activity pkg + ".Handler" with a filter for the action; a null type or scheme
     * adds nothing for that part.
     */
    private static void handles(Application app, String pkg, String action, String type, String scheme) throws Exception {
        ComponentName component = new ComponentName(pkg, pkg + ".Handler");
        IntentFilter filter = new IntentFilter(action);
        if (type != null) {
            filter.addDataType(type);
        }
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static FileInfo[] one(String name, String mime) {
        return new FileInfo[] {new FileInfo("file:///sdcard/Download/" + name, mime, FileInfo.TYPE_CONTENT)};
    }

    /** Rules: a vCard opens in contacts, an image in the gallery, a tapped link in the browser, or the store when nothing opens it. */
    @Test
    public void eachKindOfReceivedItemOpensInItsApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        handles(app, "com.android.contacts", Intent.ACTION_VIEW, "text/x-vcard", null);
        handles(app, "com.miui.gallery", Intent.ACTION_VIEW, "image/*", null);

        Intent vcard = IntentBuilder.buildShareIntent(app, one("card.vcf", "text/x-vcard"), null, false, false);
        assertEquals(Intent.ACTION_VIEW, vcard.getAction());
        assertEquals("com.android.contacts", vcard.getPackage());
        assertEquals("text/x-vcard", vcard.getType());

        Intent image = IntentBuilder.buildShareIntent(app, one("a.png", "image/png"), null, false, false);
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals("com.miui.gallery", image.getPackage());
        assertEquals(Uri.parse("file:///sdcard/Download/a.png"), image.getData());
        // The gallery extra holds exactly the one image.
        assertEquals(1, image.getParcelableArrayListExtra("com.miui.gallery.extra.photo_items").size());

        // Only the source package and the link are set; every other field is null.
        TapRecvData page = new TapRecvData(app, "com.example.reader", null, null, null, null, null,
                "https://example.org/page", null);
        // With no files and no https handler registered yet, the intent still views a URI whose
        // "id" query parameter names the link's source package.
        Intent noHandler = IntentBuilder.buildShareIntent(app, new FileInfo[0], page, false, false);
        assertEquals(Intent.ACTION_VIEW, noHandler.getAction());
        assertEquals("com.example.reader", noHandler.getData().getQueryParameter("id"));
        handles(app, "com.example.browser", Intent.ACTION_VIEW, null, "https");
        // Once a browser handles https, the same data yields the page's own URI.
        Intent link = IntentBuilder.buildShareIntent(app, new FileInfo[0], page, false, false);
        assertEquals(Uri.parse("https://example.org/page"), link.getData());
        // The default passed is true, so the assert passes only if the extra is present and set to
        // false.
        assertFalse(link.getBooleanExtra("isAppleDevice", true));
    }
}
