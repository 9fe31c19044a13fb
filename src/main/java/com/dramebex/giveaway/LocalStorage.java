/*
 * Persists app state in the default shared preferences: the current user as Gson JSON, the alarm,
 * joined-competition and shown-alarm lists as plain strings, and a login-blocked value and
 * per-name tour counters as ints. Each public getter and setter maps to one fixed key through the
 * private typed save/restore helpers, and every write is committed synchronously.
 */
package com.dramebex.giveaway;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dramebex.giveaway.model.UserModel;
import com.google.gson.Gson;

public class LocalStorage
{
	private static final String TAG = LocalStorage.class.getName();

	private Context context = null;

	private SharedPreferences prefs = null;

	public LocalStorage(Context thecontext)
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(thecontext);
		Log.d(TAG,"Got prefs");
		context = thecontext;
	}

	public void clear()
	{
		// Removes every key in the default preferences file, including the stored user and all
		// tour counters, then commits.
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

	//region boolean

	private void save(String key, boolean val)
	{
		// commit() writes to disk before returning; its success result is ignored here and in the
		// other save helpers.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, val);
		editor.commit();
	}

	private boolean restore(String key, boolean def)
	{
		return prefs.getBoolean(key, def);
	}

	//endregion

	//region String

	private void save(String key, String val)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, val);
		editor.commit();
	}

	private String restore(String key, String def)
	{
		return prefs.getString(key, def);
	}

	//endregion

	//region Long and int

	private void saveL(String key, long val)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, val);
		editor.commit();
	}

	private long restoreL(String key, long def)
	{
		return prefs.getLong(key, def);
	}

	private void saveInt(String key, int val)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, val);
		editor.commit();
	}

	private int restoreInt(String key, int def)
	{
		return prefs.getInt(key, def);
	}

	//endregion

	//region user

	public UserModel getCurrentUser()
	{
		// A missing key yields null, so null means no user has been stored; otherwise Gson parses
		// the stored JSON into a new UserModel on every call.
		String userModelJson = restore("current_user", null);
		UserModel res = null;
		if (userModelJson == null)
		{
			return res;
		}
		Gson gson = new Gson();
		res = gson.fromJson(userModelJson, UserModel.class);
		return res;
	}

	public void setCurrentUser(UserModel user)
	{
		// Gson turns a null user into the text "null", which getCurrentUser parses back to null.
		Gson gson = new Gson();
		save("current_user", gson.toJson(user));
	}

	//endregion

	//region alarms

	public String getAlarms()
	{
		String res = null;
		res = restore("giveaway_alarms", null);
		return res;
	}

	public void setAlarms(String alarms)
	{
		save("giveaway_alarms", alarms);
	}

	//endregion

	//region joined competitions

	public String getJoinedCompetitions()
	{
		String res = null;
		res = restore("joined_competitions", null);
		return res;
	}

	public void setJoinedCompetitions(String competitions)
	{
		save("joined_competitions", competitions);
	}

	//endregion

	//region shown competition alarms

	public String getShownCompetitionAlarms()
	{
		String res = null;
		// Stored under "joined_competition_alarms", a key separate from "joined_competitions".
		res = restore("joined_competition_alarms", null);
		return res;
	}

	public void setShownCompetitionAlarms(String ids)
	{
		save("joined_competition_alarms", ids);
	}

	//endregion

	//region login blocked

	public int getLoginBlocked()
	{
		// Reads 0 when the value was never set.
		int res = restoreInt("login_blocked", 0);
		return res;
	}

	public void setLoginBlocked(int login_blocked)
	{
		saveInt("login_blocked", login_blocked);
	}

	//endregion

	//region tour shown

	public int getTourShown(String name)
	{
		// Each name gets its own key, e.g. name "main" is stored as "tour_shown_main"; names never
		// set read 0.
		int res = restoreInt("tour_shown_" + name, 0);
		return res;
	}

	public void setTourShown(String name, int tour_shown)
	{
		saveInt("tour_shown_" + name, tour_shown);
	}

	//endregion


}
