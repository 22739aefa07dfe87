// Stand-in for miuix.autodensity.MiuixApplication (vendor UI library, not served here): the library's auto-density Application base; a plain android.app.Application here.
package miuix.autodensity;

import android.app.Application;

public class MiuixApplication extends Application {
}
