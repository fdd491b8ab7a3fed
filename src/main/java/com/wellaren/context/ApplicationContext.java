/*
 * Builds the app-wide state once, at start. It reads the bundled settings into a Config, creates
 * the forum manager on the configured URL and the credential store, and initialises Fresco.
 * Screens reach all of these by casting getApplicationContext(). Android runs Application.onCreate
 * before any activity, so they are ready by then.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.noticias.anime.app.R;
import com.wellaren.data.forum.CredentialStore;
import com.wellaren.data.forum.ForumManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The app: its settings, the forum manager, the credential store and Fresco's image pipeline. */
public class ApplicationContext extends Application
{
  public static final class Theme
  {
    public String PrimaryBgColor;
    public String ActionBarBgColor;
  }

  public static final class Config
  {
    public final Theme theme = new Theme();
    public long forumModuleId;
    public String forumUrl;
  }

  public Config config;
  public ForumManager forumManager;
  public CredentialStore credentialStore;

  @Override
  public void onCreate()
  {
    super.onCreate();
    config = readConfig();
    // The manager is built from config, so readConfig has to run first.
    forumManager = new ForumManager(config.forumUrl);
    credentialStore = new CredentialStore(this);
    Fresco.initialize(this);
  }

  /** Reads the settings file that ships with the app, res/raw/settings.properties. */
  private Config readConfig()
  {
    Properties settings = new Properties();
    try (InputStream in = getResources().openRawResource(R.raw.settings)) {
      settings.load(in);
    } catch (IOException ex) {
      // A settings file that is missing or can't be read stops the app at start rather than
      // leaving config null.
      throw new IllegalStateException("The app's settings cannot be read", ex);
    }
    Config config = new Config();
    config.theme.PrimaryBgColor = settings.getProperty("PrimaryBgColor");
    config.theme.ActionBarBgColor = settings.getProperty("ActionBarBgColor");
    // Long.parseLong throws NumberFormatException when the key is absent or not a number, which
    // also fails the start.
    config.forumModuleId = Long.parseLong(settings.getProperty("forumModuleId"));
    // ForumManager appends paths such as "config" directly to this string, so the URL needs its
    // trailing slash for each path to form its own segment.
    config.forumUrl = settings.getProperty("forumUrl");
    return config;
  }
}
