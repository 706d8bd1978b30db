package com.sylerel.gamma.view.customview;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.l;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Routes content views, menus, the title and lifecycle events through the single delegate from
 * getDelegate().
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    private l delegate;

    protected final l getDelegate() {
        // The delegate is made on first use and then reused. Every override, including one called
        // before onCreate, reaches the same instance.
        if (delegate == null) {
            delegate = l.a(this, null);
        }

        return delegate;
    }

    @Override
    public void addContentView(View paramView, ViewGroup.LayoutParams paramLayoutParams) {
        getDelegate().b(paramView, paramLayoutParams);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().b();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().g();
    }

    @Override
    public void onConfigurationChanged(Configuration paramConfiguration) {
        super.onConfigurationChanged(paramConfiguration);
        getDelegate().a(paramConfiguration);
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        // Both delegate calls run before the platform's onCreate. Keep them ahead of super.
        getDelegate().i();
        getDelegate().a(paramBundle);
        super.onCreate(paramBundle);
    }

    @Override
    protected void onDestroy() {
        // Platform teardown runs first and the delegate's second, the same order used in onStop
        // and onPostResume.
        super.onDestroy();
        getDelegate().h();
    }

    @Override
    protected void onPostCreate(Bundle paramBundle) {
        super.onPostCreate(paramBundle);
        getDelegate().c();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().f();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().e();
    }

    @Override
    protected void onTitleChanged(CharSequence paramCharSequence, int paramInt) {
        super.onTitleChanged(paramCharSequence, paramInt);
        getDelegate().a(paramCharSequence);
    }

    @Override
    public void setContentView(int paramInt) {
        getDelegate().b(paramInt);
    }

    @Override
    public void setContentView(View paramView) {
        getDelegate().a(paramView);
    }

    @Override
    public void setContentView(View paramView, ViewGroup.LayoutParams paramLayoutParams) {
        getDelegate().a(paramView, paramLayoutParams);
    }
}
