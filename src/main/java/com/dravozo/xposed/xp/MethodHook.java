/*
 * Adapts a libxposed Hooker into optional before and after callbacks around a HookParam built from
 * the intercepted call's executable, receiver and arguments. Xp.hook reads priority() when
 * registering the hooker. If the before callback sets a result, both the original call and the
 * after callback are skipped, and that result is returned.
 */
package com.dravozo.xposed.xp;

import io.github.libxposed.api.XposedInterface;

/**
 * A typed Hooker that converts the chain into a {@link HookParam} so module code
 * uses the {@code beforeHookedMethod(HookParam)} / {@code afterHookedMethod(HookParam)} shape.
 */
public abstract class MethodHook implements XposedInterface.Hooker {
    private final int priority;

    protected MethodHook() {
        // Default priority, which Xp.hook passes to setPriority.
        this(50);
    }

    protected MethodHook(int priority) {
        this.priority = priority;
    }

    public final int priority() {
        return priority;
    }

    protected void beforeHookedMethod(HookParam param) throws Throwable {}

    protected void afterHookedMethod(HookParam param) throws Throwable {}

    @Override
    public final Object intercept(XposedInterface.Chain chain) throws Throwable {
        HookParam param = new HookParam(
                chain.getExecutable(), chain.getThisObject(), chain.getArgs().toArray());
        try {
            // Exceptions from the before callback are only logged, so the original call still runs
            // unless a result was set.
            beforeHookedMethod(param);
        } catch (Throwable t) {
            Xp.log("before hook failed: " + chain.getExecutable(), t);
        }
        if (!param.isResultSet()) {
            // Exceptions thrown by the original target propagate to the caller.
            param.setResultInternal(chain.proceed(param.getArgs()));
            try {
                afterHookedMethod(param);
            } catch (Throwable t) {
                Xp.log("after hook failed: " + chain.getExecutable(), t);
            }
        }
        return param.getResult();
    }
}
