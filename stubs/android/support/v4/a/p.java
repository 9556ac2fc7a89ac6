// Stands in for the obfuscated support FragmentManager: wraps android.support.v4.app.FragmentManager.
package android.support.v4.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class p {

    final FragmentManager manager;

    public p(FragmentManager manager) {
        this.manager = manager;
    }

    // beginTransaction()
    public w a() {
        return new w(manager.beginTransaction());
    }

    // findFragmentById(int)
    public Fragment a(int id) {
        return manager.findFragmentById(id);
    }

    // popBackStack(String, int)
    public void a(String name, int flags) {
        manager.popBackStack(name, flags);
    }
}
