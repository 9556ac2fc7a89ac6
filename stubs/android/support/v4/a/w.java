// Stands in for the obfuscated support FragmentTransaction: wraps android.support.v4.app.FragmentTransaction.
package android.support.v4.a;

import android.support.v4.app.FragmentTransaction;

public class w {

    private final FragmentTransaction transaction;

    public w(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    // replace(int, Fragment, String)
    public w b(int containerViewId, k fragment, String tag) {
        transaction.replace(containerViewId, fragment, tag);
        return this;
    }

    // addToBackStack(String)
    public w a(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    // commit()
    public int c() {
        return transaction.commit();
    }
}
