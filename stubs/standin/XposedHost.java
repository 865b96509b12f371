/*
 * Stand-in hooking framework: plays the part of the libxposed API 102 framework that loads this
 * module on a device. It loads the entry class named in META-INF/xposed/java_init.list, hands the
 * module its process and package loads, records hooks (higher priority is the outer link of the
 * chain, equal priorities keep registration order) and runs a hooked method or constructor
 * through its hookers when the host side calls it through call() or construct(). It keeps one
 * SharedPreferences per remote group, shared by the module side and by the XposedService it binds,
 * and drives hot reload. Nothing of a real device's process or ART is emulated.
 */
package standin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class XposedHost implements XposedInterface {
    public static final int API_VERSION = 102;

    private Context context;
    private final Map<String, SharedPreferences> groups = new ConcurrentHashMap<>();
    private final Map<Executable, List<Link>> hooks = new ConcurrentHashMap<>();
    private final AtomicLong order = new AtomicLong();
    /** Every line the module logged through the framework, in order. */
    public final List<String> logs = new CopyOnWriteArrayList<>();
    private Class<?> entry;
    private XposedModule module;

    /** context backs the remote preference groups. */
    public XposedHost(Context context) {
        this.context = context;
    }

    /** Moves the remote groups onto another application context (a new test's); hooks stay. */
    public void useContext(Context context) {
        this.context = context;
        groups.clear();
    }

    // ------------------------------------------------------------ framework surface

    @Override public int getApiVersion() { return API_VERSION; }
    @Override public String getFrameworkName() { return "StandIn"; }
    @Override public String getFrameworkVersion() { return "1.0"; }

    @Override
    public void log(int priority, String tag, String msg) {
        logs.add(msg);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        logs.add(msg + (tr == null ? "" : ": " + tr));
    }

    @Override
    public boolean deoptimize(Executable executable) {
        return true;
    }

    @Override
    public HookBuilder hook(Executable origin) {
        if (origin == null) throw new IllegalArgumentException("null executable");
        return new HookBuilder() {
            private int priority = 50;

            @Override public HookBuilder setPriority(int p) { priority = p; return this; }
            @Override public HookBuilder setExceptionMode(ExceptionMode mode) { return this; }

            @Override
            public HookHandle intercept(Hooker hooker) {
                Link link = new Link(origin, priority, order.incrementAndGet(), hooker);
                hooks.computeIfAbsent(origin, k -> new CopyOnWriteArrayList<>()).add(link);
                return link;
            }
        };
    }

    /** One SharedPreferences per group name, the same object on every call and for the service. */
    @Override
    public SharedPreferences getRemotePreferences(String group) {
        return groups.computeIfAbsent(group,
                g -> context.getSharedPreferences("xposed_remote_" + g, Context.MODE_PRIVATE));
    }

    @Override
    public ApplicationInfo getModuleApplicationInfo() {
        return context.getApplicationInfo();
    }

    // ------------------------------------------------------------ loading the module

    /** Loads the entry class the module names, then calls onModuleLoaded for the process. */
    public XposedModule loadModule(String processName) throws Exception {
        ClassLoader loader = XposedHost.class.getClassLoader();
        if (entry == null) entry = Class.forName(entryName(loader), true, loader);
        module = newModule();
        module.onModuleLoaded(() -> processName);
        return module;
    }

    /** Hands the loaded module one package of the process, with the loader it runs in. */
    public void loadPackage(String packageName, ClassLoader loader, boolean first) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.processName = packageName;
        module.onPackageLoaded(new XposedModuleInterface.PackageLoadedParam() {
            @Override public String getPackageName() { return packageName; }
            @Override public ClassLoader getDefaultClassLoader() { return loader; }
            @Override public ApplicationInfo getApplicationInfo() { return info; }
            @Override public boolean isFirstPackage() { return first; }
        });
    }

    /**
     * Hot reload: the running module saves its state, then a fresh instance gets it with the old
     * generation's hook handles. Returns false when the running module declines.
     */
    public boolean hotReload() throws Exception {
        Object[] saved = new Object[1];
        if (!module.onHotReloading(state -> saved[0] = state)) return false;
        List<HookHandle> old = new ArrayList<>();
        for (List<Link> links : hooks.values()) old.addAll(links);
        XposedModule fresh = newModule();
        fresh.onHotReloaded(new XposedModuleInterface.HotReloadedParam() {
            @Override public Object getSavedInstanceState() { return saved[0]; }
            @Override public List<HookHandle> getOldHookHandles() { return old; }
        });
        module = fresh;
        return true;
    }

    private XposedModule newModule() throws Exception {
        Constructor<?> c = entry.getDeclaredConstructor();
        c.setAccessible(true);
        XposedModule m = (XposedModule) c.newInstance();
        m.attachFramework(this);
        return m;
    }

    private static String entryName(ClassLoader loader) throws Exception {
        try (InputStream in = loader.getResourceAsStream("META-INF/xposed/java_init.list")) {
            if (in == null) throw new IllegalStateException("no META-INF/xposed/java_init.list");
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) return line;
            }
        }
        throw new IllegalStateException("java_init.list names no class");
    }

    // ------------------------------------------------------------ the framework service

    /** Binds an XposedService over this framework's remote groups to the registered listeners. */
    public void bindService() {
        XposedServiceHelper.bind(new XposedService(this::getRemotePreferences));
    }

    public void killService() {
        XposedServiceHelper.kill();
    }

    // ------------------------------------------------------------ the host side's calls

    /** Calls a method as the host would: through every hooker on it, then the original. */
    public Object call(Method method, Object thisObject, Object... args) throws Throwable {
        return run(method, thisObject, args, 0, links(method));
    }

    /** Builds an instance as the host would, then runs the constructor's hookers with it. */
    public <T> T construct(Constructor<T> constructor, Object... args) throws Throwable {
        constructor.setAccessible(true);
        T instance;
        try {
            instance = constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        run(constructor, instance, args, 0, links(constructor));
        return instance;
    }

    /** The live hookers of an executable, outermost first. */
    public List<Hooker> hookers(Executable executable) {
        List<Hooker> out = new ArrayList<>();
        for (Link l : links(executable)) out.add(l.hooker);
        return out;
    }

    private List<Link> links(Executable e) {
        List<Link> list = new ArrayList<>(hooks.getOrDefault(e, List.of()));
        list.sort(Comparator.comparingInt((Link l) -> -l.priority).thenComparingLong(l -> l.order));
        return list;
    }

    private static Object run(Executable e, Object thisObject, Object[] args, int index, List<Link> links)
            throws Throwable {
        if (index < links.size()) {
            return links.get(index).hooker.intercept(new Chain() {
                @Override public Executable getExecutable() { return e; }
                @Override public Object getThisObject() { return thisObject; }
                @Override public List<Object> getArgs() { return Arrays.asList(args); }
                @Override public Object proceed(Object[] next) throws Throwable {
                    return run(e, thisObject, next, index + 1, links);
                }
            });
        }
        if (!(e instanceof Method)) return null; // a constructor's body already ran
        Method m = (Method) e;
        m.setAccessible(true);
        try {
            return m.invoke(thisObject, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }

    private final class Link implements HookHandle {
        final Executable executable;
        final int priority;
        final long order;
        final Hooker hooker;

        Link(Executable executable, int priority, long order, Hooker hooker) {
            this.executable = executable;
            this.priority = priority;
            this.order = order;
            this.hooker = hooker;
        }

        @Override
        public void unhook() {
            List<Link> links = hooks.get(executable);
            if (links != null) links.remove(this);
        }
    }

    // ------------------------------------------------------------ the framework process

    /**
     * The class loader the framework process ("android") hands the module. android-all holds the
     * real com.android.server classes, which the test class path serves first; this loader
     * defines the stand-ins of that package from their class-file directory instead and leaves
     * every other class to the parent, so android.* types stay the sandbox's own.
     */
    public static ClassLoader systemServerLoader(ClassLoader parent) {
        return new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("com.android.server.")) {
                    synchronized (getClassLoadingLock(name)) {
                        Class<?> c = findLoadedClass(name);
                        if (c == null) c = defineStandIn(name);
                        if (c != null) return c;
                    }
                }
                return super.loadClass(name, resolve);
            }

            private Class<?> defineStandIn(String name) {
                URL url = ClassLoader.getSystemClassLoader().getResource(name.replace('.', '/') + ".class");
                if (url == null || !"file".equals(url.getProtocol())) return null;
                try (InputStream in = url.openStream()) {
                    byte[] b = in.readAllBytes();
                    return defineClass(name, b, 0, b.length);
                } catch (Exception e) {
                    return null;
                }
            }
        };
    }
}
