package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import androidx.compose.ui.platform.ComposeView;

import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import io.github.libxposed.api.XposedInterface.Hooker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class HotReloadTest {
    public static class Sample {
        public String name() { return "sample"; }
    }

    private static String lastLog(String fragment) {
        String found = null;
        for (String l : Host.fw.logs) if (l.contains(fragment)) found = l;
        return found;
    }

    @Test
    public void reloadKeepsTheGenerationWithoutLoadsElseReinstallsFromTheCapturedLoads() throws Throwable {
        Host.framework();
        Host.fw.loadModule(Host.SYSTEMUI);
        Method sample = Sample.class.getDeclaredMethod("name");
        Xp.hook(sample, new MethodHook() { });
        assertTrue(Host.fw.hotReload());
        assertTrue(Host.logged("[DravoZo] hot reload: no classloader to re-install with — previous generation kept"));
        assertEquals(1, Host.fw.hookers(sample).size());

        Host.fw.loadPackage(Host.SYSTEMUI, Host.class.getClassLoader(), true);
        String status = Host.status();
        assertTrue(status, status.contains("  compose_probe           SKIPPED  disabled (debug_qs off)\n"));
        Constructor<ComposeView> composeView = ComposeView.class.getDeclaredConstructor(Context.class);
        assertTrue(Host.fw.hookers(composeView).isEmpty());
        Method attached = View.class.getDeclaredMethod("onAttachedToWindow");
        List<Hooker> before = Host.fw.hookers(attached);
        assertFalse(before.isEmpty());

        Host.put("debug_qs", "true");
        assertTrue(Host.fw.hotReload());
        Matcher starting = Pattern.compile("hot reload starting \\(api 102, (\\d+) handle\\(s\\) in this generation\\)")
                .matcher(lastLog("hot reload starting"));
        assertTrue(starting.find());
        assertTrue(lastLog("hot reload done"), lastLog("hot reload done").startsWith(
                "[DravoZo] hot reload done: " + starting.group(1) + " old handle(s) released, "));
        assertTrue(Host.fw.hookers(sample).isEmpty());
        List<Hooker> after = Host.fw.hookers(attached);
        assertEquals(before.size(), after.size());
        for (Hooker h : before) assertFalse(after.contains(h));
        assertTrue(Host.status().contains("  compose_probe           INSTALLED\n"));
        Host.construct(ComposeView.class, new Class<?>[]{Context.class}, RuntimeEnvironment.getApplication());
        assertTrue(Host.logged("[DravoZo] debug_qs ComposeView created parent=none"));
    }
}
