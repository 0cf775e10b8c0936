package cz.milevex.inspotis.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.TextUtils;

import cz.milevex.inspotis.R;

/**
 * Shows the main preference screen: the profile, the switches and the entries of the nested
 * screens.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    protected static final String TAG = "SettingsF";

    // keys of the preferences handled here
    public static final String PREF_NOTIFICATIONS_RINGTONE = "pref-notifications-ringtone";

    /**
     * Request code for the ringtone picker.
     */
    private static final int REQUEST_RINGTONE = 1;


    /**
     * The fragment manager needs a public no-argument constructor to recreate the fragment.
     */
    public SettingsFragment() {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        if (NestedSettingsFragment.PREF_NOTIFICATIONS_ADVANCED.equals(key)
                || NestedSettingsFragment.PREF_EXPERIMENTAL_ADVANCED.equals(key)) {
            // the nested screen replaces this one, back returns here
            getFragmentManager().beginTransaction()
                    .replace(getId(), NestedSettingsFragment.newInstance(key))
                    .addToBackStack(key)
                    .commit();
            return true;
        } else if (PREF_NOTIFICATIONS_RINGTONE.equals(key)) {
            // the stored value is read as a ringtone Uri; null (never set) is the default sound
            String ringtone = getPreferenceManager().getSharedPreferences()
                    .getString(PREF_NOTIFICATIONS_RINGTONE, null);
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            // A null value (never set) preselects the default sound, an empty string preselects
            // silence, and anything else is parsed as the chosen Uri.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtone == null
                    ? Settings.System.DEFAULT_NOTIFICATION_URI
                    : TextUtils.isEmpty(ringtone) ? null : Uri.parse(ringtone));
            // Started from the fragment, so the result comes to this fragment's onActivityResult.
            startActivityForResult(intent, REQUEST_RINGTONE);
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or one without data, keeps the stored value.
        if (requestCode == REQUEST_RINGTONE && resultCode == Activity.RESULT_OK && data != null) {
            // silence is picked as a null Uri and stored as an empty string
            Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            getPreferenceManager().getSharedPreferences().edit()
                    .putString(PREF_NOTIFICATIONS_RINGTONE, ringtone == null ? "" : ringtone.toString())
                    .apply();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Binds the profile row again after the user has changed.
     */
    void refreshProfile() {
        // The list or its adapter may not exist when the view has not been created or is already
        // gone; then there is nothing to rebind.
        if (getListView() != null && getListView().getAdapter() != null) {
            getListView().getAdapter().notifyDataSetChanged();
        }
    }
}
