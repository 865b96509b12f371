/*
 * Carries a package name and an XResources instance created fresh for each param object.
 */
package com.dravozo.xposed.xp;

/** Passed to {@link ResourceHook#handleInitPackageResources}. */
public final class InitPackageResourcesParam {
    public String packageName;
    public final XResources res = new XResources();

    public InitPackageResourcesParam() {}
}
