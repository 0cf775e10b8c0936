/*
 * Shows one nested settings screen, chosen by a key passed in the fragment arguments. newInstance
 * stores the key, and onCreatePreferences maps it to a preference XML resource.
 */
package cz.milevex.inspotis.activity.settings;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;

import cz.milevex.inspotis.R;

public class NestedSettingsFragment extends PreferenceFragmentCompat {

    protected static final String TAG = "NestedSettingsF";

    // accepted keys to ARGUMENT_NESTED_SETTINGS_KEY
    public static final String PREF_NOTIFICATIONS_ADVANCED = "pref-notifications-advanced";
    public static final String PREF_EXPERIMENTAL_ADVANCED = "pref-experimental-advanced";

    // fragment argument name - nested setting key
    public static final String ARGUMENT_NESTED_SETTINGS_KEY = "ARGUMENT_NESTED_SETTINGS_KEY";


    public NestedSettingsFragment() {
    }

    /**
     * Create the fragment through this factory, because onCreatePreferences reads the key from the
     * arguments, and getArguments returns null when no arguments were set.
     */
    public static NestedSettingsFragment newInstance(String nestedSettingsKey) {
        Log.d(TAG, "new instance of nested settings fragment");
        NestedSettingsFragment fragment = new NestedSettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_NESTED_SETTINGS_KEY, nestedSettingsKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        String nestedSettingsKey = this.getArguments().getString(ARGUMENT_NESTED_SETTINGS_KEY);
        if (nestedSettingsKey != null) {
            // A null or unknown key adds no preferences and leaves the screen empty.
            switch (nestedSettingsKey) {
                case PREF_NOTIFICATIONS_ADVANCED:
                    addPreferencesFromResource(R.xml.preferences_notification_advanced);
                    break;
                case PREF_EXPERIMENTAL_ADVANCED:
                    addPreferencesFromResource(R.xml.preferences_experimental_advanced);
                    break;
            }
        }
    }
}
