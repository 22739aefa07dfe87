// Stand-in for miui.app.Activity (vendor framework, not on this machine): the vendor activity base is a plain android.app.Activity here.
package miui.app;

public class Activity extends android.app.Activity {
}
