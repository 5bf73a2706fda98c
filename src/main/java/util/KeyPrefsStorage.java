package util;

import android.content.Context;
import android.content.SharedPreferences;

import errors.CipherException;

import keystore.EncryptedData;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps each alias's record in the app's SharedPreferences, as the JSON array [data, iv, tag].
 */
public class KeyPrefsStorage {
  private static final String PREFS_NAME = "AnchorKeyStore";
  private final SharedPreferences prefs;

  public KeyPrefsStorage(Context context) {
    prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * The record stored under alias, or null if there is none.
   *
   * @throws CipherException If the stored record can't be read
   */
  public EncryptedData get(String alias) throws CipherException {
    String stored = prefs.getString(alias, null);
    if (stored == null) {
      return null;
    }
    try {
      JSONArray record = new JSONArray(stored);
      return new EncryptedData(record.getString(0), record.getString(1), record.getString(2));
    } catch (JSONException e) {
      throw new CipherException("Unreadable record for " + alias, e);
    }
  }

  public void put(String alias, EncryptedData record) {
    prefs.edit().putString(alias, new JSONArray().put(record.data).put(record.iv).put(record.tag).toString()).commit();
  }

  public void remove(String alias) {
    prefs.edit().remove(alias).commit();
  }
}
