// Stands in for the obfuscated support PagerAdapter (android.support.v4.view.PagerAdapter); used only as a type.
package android.support.v4.view;

public abstract class o extends PagerAdapter {
}
