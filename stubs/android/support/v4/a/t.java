// Stands in for the obfuscated support FragmentPagerAdapter: the real adapter methods call the
// short-named ones (getItem a(int), getCount b(), getPageTitle c(int), getItemPosition a(Object),
// destroyItem a(ViewGroup,int,Object)).
package android.support.v4.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class t extends FragmentPagerAdapter {

    public t(p fm) {
        super(fm.manager);
    }

    public t(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return a(position);
    }

    @Override
    public int getCount() {
        return b();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return c(position);
    }

    @Override
    public int getItemPosition(Object object) {
        return a(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        a(container, position, object);
    }

    public Fragment a(int position) {
        return null;
    }

    public int b() {
        return 0;
    }

    public CharSequence c(int position) {
        return null;
    }

    public int a(Object object) {
        return POSITION_UNCHANGED;
    }

    public void a(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }
}
