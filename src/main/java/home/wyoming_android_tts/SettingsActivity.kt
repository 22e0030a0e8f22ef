/*
 * Hosts the preference screen from R.xml.preferences. The values go to the default shared
 * preferences, and the service reads service_name and service_port from there only in its
 * onCreate, so a change takes effect when the service next starts.
 */
package home.wyoming_android_tts

import android.app.Activity
import android.os.Bundle
import android.preference.PreferenceFragment

class SettingsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        fragmentManager.beginTransaction().replace(R.id.settings_container, SettingsFragment()).commit()
    }

    class SettingsFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.preferences)
        }
    }
}
