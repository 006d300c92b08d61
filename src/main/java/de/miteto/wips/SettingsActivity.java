package de.miteto.wips;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Launcher screen: the username and password that WiPS and WebViewActivity read, with Login and
 * Logout in its menu.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reuses the web_view menu; only action_login and action_logout are handled here, and
		// other items go to the superclass.
		getMenuInflater().inflate(R.menu.web_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_login:
			WiPS.LoginIntoWiPS(this, true);
			return true;

		case R.id.action_logout:
			WiPS.LogoutWiPS(this);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
