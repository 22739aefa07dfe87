// Stand-in for miuix.appcompat.app.AppCompatActivity (vendor UI library, not served here): the library's activity base, an androidx FragmentActivity (an android.app.Activity hosting fragments).
package miuix.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
