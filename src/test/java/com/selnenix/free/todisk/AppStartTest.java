package com.selnenix.free.todisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selnenix.free.todisk.activity.IntroActivity;
import com.selnenix.free.todisk.base.ToDiskBaseApplication;
import com.selnenix.free.todisk.util.AppCommon;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(TestSupport.Runner.class)
public class AppStartTest {

    @Test
    public void applicationStartsFromManifestAndLauncherOpensIntro() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ToDiskBaseApplication);
        assertTrue(new File(AppCommon.todiskPath).isDirectory());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        assertEquals(IntroActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(!intro.isFinishing());
    }
}
