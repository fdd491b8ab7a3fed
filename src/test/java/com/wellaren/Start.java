package com.wellaren;

import com.noticias.anime.app.R;
import com.wellaren.activity.MainActivity;

import forumserver.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start (see README): MainActivity under Robolectric, with the forum stand-in serving
 * stubs/forum.json. The e-mail and password given as -Demail and -Dpassword are stored first, as a user
 * who signed in before. Prints what the account screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
  @Test
  public void start() throws Exception
  {
    // The path resolves against the working directory; a missing file throws here, before any
    // server is started.
    ForumServer server = Screen.startServer(
        new String(Files.readAllBytes(Paths.get("stubs/forum.json")), StandardCharsets.UTF_8));
    try {
      // Either value is null when its -D flag is left out.
      Screen.storeCredentials(System.getProperty("email"), System.getProperty("password"));
      MainActivity activity = Screen.start();
      System.out.println("Account card: " + Screen.shown(activity, R.id.card_account));
      System.out.println("Forum card: " + Screen.shown(activity, R.id.card_forum));
      // Only log lines under the ErrorReporter tag are printed.
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ErrorReporter")) {
        System.out.println("Reported: " + item.msg);
      }
    } finally {
      server.stop();
    }
  }
}
