/*
 * Wraps a private preferences file named "config" holding the chosen connection type; reads
 * default to null and writes use apply, which returns before the value is saved to disk.
 */
package app.repo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, kept across starts in SharedPreferences.
 */
public final class ConfigStore
{
	private final SharedPreferences prefs;

	public ConfigStore (Context context)
	{
		// Each instance opens the same named file, so instances made from different contexts see
		// the same values.
		prefs = context.getSharedPreferences ("config", Context.MODE_PRIVATE);
	}

	/**
	 * "bt" or "usb"; null when never chosen.
	 */
	public String getConnection ()
	{
		return prefs.getString ("connection", null);
	}

	public void setConnection (String value)
	{
		prefs.edit ().putString ("connection", value).apply ();
	}
}
