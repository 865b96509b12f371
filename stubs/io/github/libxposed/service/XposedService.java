/*
 * Stand-in for libxposed's XposedService, the framework service a module app binds to: it hands
 * out the framework's remote preference groups. Here the stand-in framework (standin.XposedHost)
 * creates it over its own groups, so both sides share one store per name.
 */
package io.github.libxposed.service;

import android.content.SharedPreferences;

import java.util.function.Function;

public final class XposedService {
    private final Function<String, SharedPreferences> groups;

    public XposedService(Function<String, SharedPreferences> groups) {
        this.groups = groups;
    }

    public SharedPreferences getRemotePreferences(String group) {
        return groups.apply(group);
    }
}
