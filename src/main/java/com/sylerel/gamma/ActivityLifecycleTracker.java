/*
 * Keeps GammaApplication's activity counters in step with the lifecycle callbacks. The created
 * count drives the service binding: the first created activity binds the service, and when the
 * count falls to zero or below the service is unbound. The resumed count drives backgroundSince:
 * each resume resets it to -1, and the pause that leaves no resumed activity records the current
 * time.
 */
package com.sylerel.gamma;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Counts created and resumed activities to bind the XMPP service and track background time.
 */
final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

  final GammaApplication app;

  ActivityLifecycleTracker(GammaApplication app) {
    this.app = app;
  }


  final public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    if (app.createdActivities==0) {
      // bind the service when the first activity is created
      app.bindService(app.serviceIntent, app.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // The count rises only after the check, so just the first activity sees 0 and binds.
    app.createdActivities++;
  }


  final public void onActivityStarted(Activity activity) {

  }


  final public void onActivityResumed(Activity activity) {
    app.resumedActivities++;
    // IdleTimer reads the top activity through ActivityUtils rather than this field.
    app.topActivityName = activity.getClass().getName();
    app.backgroundSince = -1;
  }


  final public void onActivityPaused(Activity activity) {
    app.resumedActivities--;
    // When one activity replaces another, the old one pauses before the new one resumes. The count
    // briefly reaches 0 and records a time, and the new resume then resets it to -1.
    if (app.resumedActivities<=0) {
      app.backgroundSince = System.currentTimeMillis();
    }
  }


  final public void onActivityStopped(Activity activity) {
  }


  final public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {

  }


  final public void onActivityDestroyed(Activity activity) {
    app.createdActivities--;
    if (app.createdActivities<=0) {
      app.unbindXmppService();
    }
  }


}
