package com.ixtenix.mtl.barakallah;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base class of the app's screens. It sets the screen's content through the {@link #setContentView()}
 * hook, sets up the action bar (the framework one, from the app theme) and hands the bar's colours to
 * the screen through {@link #onToolbarSwatchReady(int, int)}.
 */
public abstract class AndromoActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set right after super.onCreate and before the action bar is touched, so
        // the subclass's views exist for the rest of the setup.
        setContentView();

        if (isToolbarEnabled()) {
            ActionBar actionBar = getActionBar();
            // getActionBar gives null when the theme has no action bar; the screen then simply
            // goes without the up arrow.
            if (actionBar != null) {
                // The up arrow is shown only when there is a parent screen to go back to.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The bar's colours are handed on here, once the subclass's onCreate has finished building its
     * views, so that the screen can colour them. The bar takes the theme's colorPrimary; -1 as the
     * foreground colour means the stock foreground of the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    /**
     * Sets the title shown in the action bar.
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes the options menu after the screen has filled it.
     *
     * @param inflater      The inflater the screen used.
     * @param menu          The menu.
     * @param addBaseItems  Whether the base class adds items of its own; it has none in this app.
     * @return what the framework gives for the menu (true: show it).
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hands the framework's retain call on to {@link #onRetainCustomNonConfigurationInstance()}.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * The object to keep over a configuration change; none by default.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Called when the ads may be loaded; the base class loads none.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Called once the action bar's colours are known.
     *
     * @param toolbarColor    The bar's background colour, or -1 when there is none.
     * @param foregroundColor The colour for text and icons on the bar, or -1 for the stock one.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int foregroundColor);

    /**
     * Read in both onCreate and onPostCreate: false skips the up arrow and the colour hand-off
     * alike.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Returns the class names of the screens that can be this screen's parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * Asked once in onCreate, after the layout is set; the up arrow is not updated afterwards.
     */
    protected abstract boolean isParentReachable();

    /**
     * Tells whether a screen has a parent to navigate up to.
     */
    public static class ParentChecker {

        /**
         * True when one of the classes named by {@link AndromoActivity#getParentClassNamesArray()}
         * (full class names) is another activity of this app.
         *
         * @param activity        The screen asking.
         * @param navigationStyle The app's navigation style; this app only has "material", where
         *                        the parent is reached through the action bar's up arrow, so it
         *                        does not change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            // Must not be null, as the loop would throw; an empty array means there is no parent.
            String[] parentClassNames = activity.getParentClassNamesArray();
            PackageManager packageManager = activity.getPackageManager();
            for (String className : parentClassNames) {
                // Blank names and the screen's own class are skipped, so a screen never counts as
                // its own parent.
                if (className == null || className.length() == 0
                        || className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // The name is looked up in this app's package; a class not declared as an
                    // activity in the manifest throws. The first declared parent found decides.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app: try the next name
                }
            }
            // No name led to a declared activity.
            return false;
        }
    }
}
