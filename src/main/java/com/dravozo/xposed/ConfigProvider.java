/*
 * Exposes the module's remote preference store to other processes through ContentProvider.call()
 * only. onCreate() registers a listener that stores the bound framework service in a static field
 * under LOCK and wakes any waiting call. call() first checks the caller's signing certificate and
 * answers status at once. For any other method it waits briefly for the service, fetches the
 * dravozo store and dispatches to put, delete or clear. Every outcome, exceptions included, comes
 * back as a Bundle built by reply(), so callers never see a thrown error.
 */
package com.dravozo.xposed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.util.Log;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provider through which trusted callers edit the module's remote preferences
 * ({@code "dravozo"} store of the libxposed framework service).
 *
 * <p>Only callers sharing this package's signing certificate (or this process itself)
 * are accepted.
 *
 * <h3>Transport methods</h3>
 * Everything runs through {@link ContentProvider#call} with a small result
 * {@link Bundle} ({@code ok} boolean, {@code reason} string, {@code count} int):
 * <ul>
 *   <li>{@code put} — {@code arg} is a JSON object of string keys to values (non-string
 *       values are stringified); written with a single synchronous {@code commit()}.</li>
 *   <li>{@code delete} — {@code arg} is a JSON array of keys to remove.</li>
 *   <li>{@code clear} — remove every remote preference.</li>
 *   <li>{@code status} — report whether the framework service is currently bound.</li>
 * </ul>
 */
public final class ConfigProvider extends ContentProvider {

    private static final String TAG = "DravoZoConfigProvider";

    /** Content authority of this provider. */
    public static final String AUTHORITY = "com.dravozo.xposed.prefs";

    /**
     * call() never looks at a URI, so this only serves clients as the address of the provider.
     */
    public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/config");

    public static final String METHOD_PUT = "put";
    public static final String METHOD_DELETE = "delete";
    public static final String METHOD_CLEAR = "clear";
    public static final String METHOD_STATUS = "status";

    /** How long a call waits for the framework service to bind. */
    private static final long BIND_WAIT_MS = 1500L;

    /**
     * Guards updates of service and bindState, and is the monitor awaitService() waits on; the
     * listener's notifyAll() wakes those waiters.
     */
    private static final Object LOCK = new Object();
    private static volatile XposedService service;
    /**
     * Human-readable binding state, reported in status replies and in service-unavailable reasons.
     */
    private static volatile String bindState = "not registered";

    @Override
    public boolean onCreate() {
        try {
            // The listener can fire after onCreate() returns; until it does, calls wait in
            // awaitService().
            XposedServiceHelper.registerListener(new XposedServiceHelper.OnServiceListener() {
                @Override
                public void onServiceBind(XposedService s) {
                    synchronized (LOCK) {
                        service = s;
                        bindState = "bound";
                        LOCK.notifyAll();
                    }
                    Log.d(TAG, "service bound");
                }

                @Override
                public void onServiceDied(XposedService s) {
                    synchronized (LOCK) {
                        // Clears only if the dying service is the one stored, so a late death
                        // notice for an older instance cannot drop a newer binding.
                        if (service == s) {
                            service = null;
                            bindState = "died";
                        }
                        // Waiters wake, find service still null and keep waiting until their
                        // deadline.
                        LOCK.notifyAll();
                    }
                    Log.w(TAG, "service died");
                }
            });
            // A listener registered while the service is bound has already heard of it.
            if (service == null) bindState = "registered";
        } catch (Throwable t) {
            // The provider then answers every call with a diagnostic instead of failing.
            bindState = "register failed: " + t;
            Log.w(TAG, "could not register the service listener", t);
        }
        // Returns true even when registration failed, so the provider stays published and reports
        // the failure through status.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        try {
            // The trust check runs first, so even status answers nothing to other callers.
            if (!callerTrusted()) {
                Log.w(TAG, "rejected call from uid " + Binder.getCallingUid());
                return reply(false, "untrusted caller", 0);
            }
            if (METHOD_STATUS.equals(method)) {
                // Status does not wait for binding; ok and remote both reflect whether a service
                // is held at this moment.
                Bundle out = reply(service != null, bindState, 0);
                out.putBoolean("remote", service != null);
                out.putString("store", "dravozo");
                return out;
            }
            // Every other method can block the calling binder thread for up to BIND_WAIT_MS while
            // the service is unbound.
            XposedService xposed = awaitService();
            if (xposed == null)
                return reply(false, "service unavailable: " + bindState, 0);
            // Fetched on every call from the service currently held, so a rebound service supplies
            // its own store.
            SharedPreferences prefs = xposed.getRemotePreferences("dravozo");
            if (prefs == null) return reply(false, "framework returned no store", 0);

            if (METHOD_PUT.equals(method)) {
                return put(prefs, arg);
            }
            if (METHOD_DELETE.equals(method)) {
                return delete(prefs, arg);
            }
            if (METHOD_CLEAR.equals(method)) {
                return clear(prefs);
            }
            return reply(false, "unknown method: " + method, 0);
        } catch (Throwable t) {
            // Failures outside the helpers are logged and returned as reason text instead of being
            // thrown back to the caller.
            Log.w(TAG, "call " + method + " failed", t);
            return reply(false, String.valueOf(t), 0);
        }
    }

    private static Bundle put(SharedPreferences prefs, String json) {
        try {
            if (json == null) return reply(false, "no payload", 0);
            JSONObject obj = new JSONObject(json);
            SharedPreferences.Editor editor = prefs.edit();
            int count = 0;
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // opt() returns null only for absent keys; a JSON null arrives as JSONObject.NULL
                // and is stored as the string null.
                Object value = obj.opt(key);
                if (key == null || key.isEmpty() || value == null) continue;
                // Every value is stored as its string form.
                editor.putString(key, String.valueOf(value));
                count++;
            }
            // An empty object succeeds without committing, so ok is true with count 0.
            if (count == 0) return reply(true, "nothing to write", 0);
            // All collected keys go through one commit(), whose boolean result becomes ok.
            boolean ok = editor.commit();
            return reply(ok, ok ? "written" : "commit failed", count);
        } catch (Throwable t) {
            Log.w(TAG, "put failed", t);
            return reply(false, String.valueOf(t), 0);
        }
    }

    private static Bundle delete(SharedPreferences prefs, String json) {
        try {
            if (json == null) return reply(false, "no payload", 0);
            JSONArray keys = new JSONArray(json);
            SharedPreferences.Editor editor = prefs.edit();
            int count = 0;
            for (int i = 0; i < keys.length(); i++) {
                // Non-string entries such as numbers are converted to text; missing or empty
                // entries are skipped and not counted.
                String key = keys.optString(i, null);
                if (key == null || key.isEmpty()) continue;
                editor.remove(key);
                count++;
            }
            if (count == 0) return reply(true, "nothing to delete", 0);
            boolean ok = editor.commit();
            return reply(ok, ok ? "deleted" : "commit failed", count);
        } catch (Throwable t) {
            Log.w(TAG, "delete failed", t);
            return reply(false, String.valueOf(t), 0);
        }
    }

    private static Bundle clear(SharedPreferences prefs) {
        try {
            // Clears in one commit; count stays 0 because the number of removed keys is not known
            // here.
            boolean ok = prefs.edit().clear().commit();
            return reply(ok, ok ? "cleared" : "commit failed", 0);
        } catch (Throwable t) {
            Log.w(TAG, "clear failed", t);
            return reply(false, String.valueOf(t), 0);
        }
    }

    /** Wait up to BIND_WAIT_MS for the framework service to bind. */
    private static XposedService awaitService() {
        // Fast path without locking: service is volatile, so an already bound service is returned
        // at once.
        XposedService now = service;
        if (now != null) return now;
        // The deadline is fixed up front so repeated wakeups do not extend the total wait. If the
        // service binds 400 ms in, the call returns after about 400 ms; with no bind, it returns
        // null after 1500 ms.
        long deadline = System.currentTimeMillis() + BIND_WAIT_MS;
        synchronized (LOCK) {
            while (service == null) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                try {
                    LOCK.wait(left);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting, then returns whatever service
                    // is held, possibly null.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return service;
        }
    }

    private static Bundle reply(boolean ok, String reason, int count) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("ok", ok);
        // reason is never null, so clients can read it without a check.
        bundle.putString("reason", reason == null ? "" : reason);
        bundle.putInt("count", count);
        return bundle;
    }

    /**
     * Only this process and callers with a package signed with the same certificate as
     * this module may use the provider.
     */
    private boolean callerTrusted() {
        int uid = Binder.getCallingUid();
        // Calls from this process's own uid skip the package lookup entirely.
        if (uid == android.os.Process.myUid()) return true;
        try {
            Context ctx = getContext();
            if (ctx == null) return false;
            // Several packages can share one uid; a match by any one of them admits the caller.
            String[] packages = ctx.getPackageManager().getPackagesForUid(uid);
            if (packages == null || packages.length == 0) return false;
            byte[] ours = digest(ctx, ctx.getPackageName());
            // If this package's own digest cannot be computed, every caller except the own uid is
            // refused.
            if (ours == null) return false;
            for (String pkg : packages) {
                byte[] theirs = digest(ctx, pkg);
                if (theirs != null && Arrays.equals(ours, theirs)) return true;
            }
        } catch (Throwable t) {
            Log.w(TAG, "signature check failed", t);
        }
        return false;
    }

    /** sha-256 of the package's signing certificate (first signer), or null. */
    private static byte[] digest(Context ctx, String pkg) {
        try {
            PackageManager pm = ctx.getPackageManager();
            Signature[] sigs;
            // On API 28 and later, SigningInfo is used: the current APK signers when there are
            // several, otherwise the signing certificate history.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(
                        pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si =
                        info == null ? null : info.signingInfo;
                if (si == null) return null;
                sigs = si.hasMultipleSigners()
                        ? si.getApkContentsSigners() : si.getSigningCertificateHistory();
            } else {
                PackageInfo info = pm.getPackageInfo(
                        pkg, PackageManager.GET_SIGNATURES);
                sigs = info == null ? null : info.signatures;
            }
            // Only the first certificate of the chosen array is hashed, so the comparison covers
            // that single certificate and not the whole set.
            if (sigs == null || sigs.length == 0) return null;
            return MessageDigest.getInstance("SHA-256")
                    .digest(sigs[0].toByteArray());
        } catch (Throwable t) {
            // Any lookup failure, such as an unknown package, yields null, which callerTrusted()
            // treats as no match.
            return null;
        }
    }

    // ContentProvider surface that is intentionally unsupported: configuration moves
    // only through the signature-gated call() path above.

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
