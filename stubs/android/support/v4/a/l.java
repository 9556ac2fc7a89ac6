// Stands in for the obfuscated support FragmentActivity (android.support.v4.app.FragmentActivity):
// f() is getSupportFragmentManager(), wrapped in p.
package android.support.v4.a;

import android.support.v4.app.FragmentActivity;

public class l extends FragmentActivity {

    public p f() {
        return new p(getSupportFragmentManager());
    }
}
