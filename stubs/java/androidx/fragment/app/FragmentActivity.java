// Stand-in for androidx.fragment's FragmentActivity (Google's Maven only): blankj utilcodex's
// ActivityUtils names it in its fragment overloads, so the class must exist for ActivityUtils to
// load; the app has no fragments, and no member of it is called.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
