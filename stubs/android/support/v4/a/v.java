// Stands in for the obfuscated support FragmentStatePagerAdapter (android.support.v4.app.FragmentStatePagerAdapter).
package android.support.v4.a;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public abstract class v extends FragmentStatePagerAdapter {

    public v(FragmentManager fm) {
        super(fm);
    }
}
