package com.dravozo.xposed.xp;

/** Handler for per-package resource init. */
public interface ResourceHook {
    void handleInitPackageResources(InitPackageResourcesParam resparam);
}
