/*
 * Stores the forum e-mail and password in private shared preferences, keyed by module id so that
 * each module keeps its own pair. For example, module 42 uses "email_42" and "password_42".
 * apply() writes to disk in the background, but readers see the new value at once. Storing null
 * removes the key.
 */
package com.wellaren.data.forum;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the forum e-mail and password on the device, per forum module; null clears them. */
public final class CredentialStore
{
  private final SharedPreferences preferences;

  public CredentialStore(Context context)
  {
    preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
  }

  public String getEmail(ForumSession session)
  {
    // Returns null when nothing is stored for the module.
    return preferences.getString("email_" + session.moduleId, null);
  }

  public String getPassword(ForumSession session)
  {
    return preferences.getString("password_" + session.moduleId, null);
  }

  public void setEmail(ForumSession session, String email)
  {
    preferences.edit().putString("email_" + session.moduleId, email).apply();
  }

  public void setPassword(ForumSession session, String password)
  {
    preferences.edit().putString("password_" + session.moduleId, password).apply();
  }
}
