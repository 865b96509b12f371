package com.dravozo.xposed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.XposedHost;

/**
 * The start, not a test: does the host's part and no more. It loads the module through the
 * stand-in framework into SystemUI's main process, the framework process and the launcher, with
 * the settings of the key=value file named by -Dsettings in the "dravozo" store, then prints the
 * status report and the module's log lines. Run: mvn -q test -Dtest=HostExample -Dsettings=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void start() throws Exception {
        List<String> settings = new ArrayList<>();
        String file = System.getProperty("settings");
        if (file != null) {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (line.trim().startsWith("#") || eq <= 0) continue;
                settings.add(line.substring(0, eq).trim());
                settings.add(line.substring(eq + 1).trim());
            }
        }
        XposedHost fw = Host.start(settings.toArray(new String[0]));
        ClassLoader loader = HostExample.class.getClassLoader();
        fw.loadModule("system_server");
        fw.loadPackage("android", XposedHost.systemServerLoader(loader), true);
        fw.loadModule("com.unbolt.home");
        fw.loadPackage("com.unbolt.home", loader, true);
        System.out.println(Host.status());
        System.out.println("# module log");
        for (String line : fw.logs) System.out.println(line);
    }
}
