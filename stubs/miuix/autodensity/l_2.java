// Stand-in for miuix.autodensity.l_2 (vendor UI library, not served here): the library's auto-density Application base, under its obfuscated name; a plain android.app.Application here.
package miuix.autodensity;

import android.app.Application;

public class l_2 extends Application {
}
