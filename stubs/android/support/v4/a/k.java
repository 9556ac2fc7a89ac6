// Stands in for the obfuscated support Fragment (android.support.v4.app.Fragment): the real lifecycle
// methods run the short-named hooks once each, and the short accessors delegate to the real ones.
package android.support.v4.a;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class k extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        d(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        t();
    }

    @Override
    public void onPause() {
        super.onPause();
        u();
    }

    @Override
    public void onStop() {
        super.onStop();
        v();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        f();
    }

    // Hooks: onCreate, onCreateView, onActivityCreated, onResume, onPause, onStop, onDestroyView.
    public void a(Bundle savedInstanceState) { }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void d(Bundle savedInstanceState) { }

    public void t() { }

    public void u() { }

    public void v() { }

    public void f() { }

    // Accessors: getActivity, getResources, getFragmentManager, getChildFragmentManager,
    // getArguments, setArguments, isAdded.
    public FragmentActivity j() {
        return getActivity();
    }

    public Resources k() {
        return getResources();
    }

    public p l() {
        return new p(getFragmentManager());
    }

    public p m() {
        return new p(getChildFragmentManager());
    }

    public Bundle h() {
        return getArguments();
    }

    public void g(Bundle args) {
        setArguments(args);
    }

    public boolean p() {
        return isAdded();
    }
}
