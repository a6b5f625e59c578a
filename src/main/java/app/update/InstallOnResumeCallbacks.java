/*
 * Waits, as an application-wide lifecycle listener, for one activity to resume and then tries to
 * install an APK file. It reacts only to the activity it was created for. It unregisters itself on
 * that activity's first resume or on its destruction, so each registration acts at most once. The
 * other lifecycle methods only check their arguments for null.
 */
package app.update;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import install.PermissionChecker;

import java.io.File;

/* Installs the downloaded APK once the activity returns after the user was asked for install permission. */
public final class InstallOnResumeCallbacks implements Application.ActivityLifecycleCallbacks {

    public final Activity activity;

    public final Application application;

    public final File apkFile;

    public InstallOnResumeCallbacks(Activity activity, Application application, File apkFile) {
        this.activity = activity;
        this.application = application;
        this.apkFile = apkFile;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "a");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityDestroyed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "a");
        // Unregistering here keeps the listener from outliving an activity that never resumed.
        if (activity == this.activity) {
            this.application.unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPaused(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "a");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityResumed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "a");
        // Events from other activities are ignored.
        if (activity != this.activity) {
            return;
        }
        // Unregisters before installing, so a later resume does not start the install again.
        this.application.unregisterActivityLifecycleCallbacks(this);
        // Installs only when the app may now request package installs and the file still exists.
        // Otherwise the file is left in place but the listener is gone, so a new attempt needs a
        // new registration.
        if (activity.getPackageManager().canRequestPackageInstalls() && this.apkFile.isFile()) {
            PermissionChecker.installApk(activity, this.apkFile);
        } else {
            Log.i("PlayarrUpdate", "install permission not granted; APK kept for a later attempt");
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Intrinsics.checkNotNullParameter(activity, "a");
        Intrinsics.checkNotNullParameter(outState, "outState");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStarted(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "a");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStopped(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "a");
    }
}
