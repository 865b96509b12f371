/*
 * The per-call view that MethodHook hands to the before and after callbacks: the receiver (the
 * new instance for constructors), one shared argument array and the result. Setting a result in
 * the before callback, null included, skips the original call.
 */
package com.dravozo.xposed.xp;

import java.lang.reflect.Executable;

public final class HookParam {
    public Object thisObject;
    /** Shared with MethodHook: hooks replace elements in place and the call proceeds with it. */
    public Object[] args;
    private Object result;
    private boolean resultSet;

    HookParam(Executable method, Object thisObject, Object[] args) {
        this.thisObject = thisObject;
        this.args = args;
    }

    public Object[] getArgs() {
        return args;
    }

    public Object getResult() {
        return result;
    }

    /** Marks the result as set, so the original and the after callback are skipped. */
    public void setResult(Object result) {
        this.result = result;
        this.resultSet = true;
    }

    public boolean isResultSet() {
        return resultSet;
    }

    /** Keeps the original's return value without marking the result as set. */
    void setResultInternal(Object result) {
        this.result = result;
    }
}
