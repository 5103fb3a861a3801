/*
 * Fills the settings screen from the R.xml.preferences resource.
 */
package welbenix.game.numbs.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import welbenix.game.numbsandroid.R;

/**
 * The preference list of the settings screen (fragment_settings in activity_settings).
 */
public class NumbsSettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded only after super.onCreate has set the fragment up.
		addPreferencesFromResource(R.xml.preferences);
	}
}
