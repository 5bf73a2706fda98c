/*
 * Looks up key in preferences and returns defaultValue when get yields null; a null preferences or
 * key is rejected by the not-null checks before the lookup.
 */
package datastore.ext;

import C7.Validators;

import datastore.ext.Preferences;

public abstract class PreferencesKt {

   public static final Object getOrDefault(Preferences preferences, Preferences.Key key, Object defaultValue) {
      Validators.checkNotNullParameter(preferences, "<this>");
      Validators.checkNotNullParameter(key, "key");
      Object value = preferences.get(key);
      return value == null ? defaultValue : value;
   }
}
