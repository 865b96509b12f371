/*
 * Callback contract that receives a LoadPackageParam describing a package being loaded.
 */
package com.dravozo.xposed.xp;

/** Handler for package load events. */
public interface LoadHook {
    void handleLoadPackage(LoadPackageParam lpparam);
}
