/*
 * Plain mutable holder for a loaded package's name, process, application info, class loader and
 * first-package flag.
 */
package com.dravozo.xposed.xp;

import android.content.pm.ApplicationInfo;

public final class LoadPackageParam {
    public String packageName;
    public String processName;
    public ApplicationInfo appInfo;
    public ClassLoader classLoader;
    public boolean isFirstPackage;
}
