package com.cyvinia.telugumoviesongs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the screens: sets the content view through the setContentView() hook, makes the
 * R.id.toolbar Toolbar the action bar, and leads Up to the first parent screen named by
 * getParentClassNamesArray() that this program declares.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent screen can be reached. */
    public static class ActivityHelper {

        public ActivityHelper() {
        }

        /**
         * True when the activity names a parent screen that this program declares. The
         * navigation style does not change the answer.
         */
        public boolean canReachParent(Activity activity, String navigationStyle) {
            return findParentClass(activity) != null;
        }

        /** The first class of getParentClassNamesArray() that is a declared activity, or null. */
        static Class<?> findParentClass(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            for (String name : ((AndromoActivity)activity).getParentClassNamesArray()) {
                String className = name.indexOf('.') < 0 ? activity.getPackageName() + "." + name : name;
                try {
                    Class<?> parentClass = Class.forName(className);
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, parentClass), 0);
                    return parentClass;
                } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                    // Not a screen of this program: try the next name.
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
        }
    }

    /** Sets the screen's content view; called once from onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called with the toolbar colours when a colour swatch is ready; -1 means none. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Ends a screen's onCreateOptionsMenu: the menu is shown; the base adds no items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        if (isParentReachable()) {
            Class<?> parentClass = ActivityHelper.findParentClass(this);
            if (parentClass != null) {
                return new Intent(this, parentClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }
        return super.getSupportParentActivityIntent();
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (!isParentReachable() && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onSupportNavigateUp();
    }
}
