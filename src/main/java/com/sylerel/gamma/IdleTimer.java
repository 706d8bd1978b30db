package com.sylerel.gamma;

import android.content.Context;
import android.os.CountDownTimer;

import com.sylerel.gamma.util.ActivityUtils;
import com.sylerel.gamma.view.activity.PinActivity;
import com.sylerel.gamma.view.activity.SplashActivity;

/**
 * Shows the PIN screen once the idle timeout has run out.
 */
final class IdleTimer extends CountDownTimer {

  final GammaApplication app;
  final Context context;

  IdleTimer(GammaApplication app, long millisInFuture, Context context) {
    // Ticks every 6000 ms, but onTick does nothing, so only onFinish matters.
    super(millisInFuture, 6000);
    this.app = app;
    this.context = context;
  }



  final public void onFinish() {
    // The settings are read again at expiry, since they may have changed after the timer started.
    if (app.idleLockDisabled) {
      // idle locking is currently disabled
      return;
    }

    if (!app.preferences.pinEnabled) {
      return;
    }

    // if on pin activity or splash activity then app is already locked if needed
    String topActivity = ActivityUtils.getTopActivityName(app.getApplicationContext());
    if (topActivity.equals(SplashActivity.class.getName()) ||
       topActivity.equals(PinActivity.class.getName())) {
      return;
    }

    // Locks only while an activity is in the foreground; in the background nothing is shown.
    if (app.resumedActivities > 0) {
      // context is the one given to startIdleTimer, and the PIN screen is started from it.
      GammaApplication.startPinActivity(context);
    }

  }

  final public void onTick(long millisUntilFinished) {
  }

}
