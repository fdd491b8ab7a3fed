/*
 * Calls ForumManager directly. Without credentials, signIn sends nothing and signOut returns
 * false. With the server gone, signOut logs the failure, returns false and keeps the user. It also
 * checks that the contrast colour weighs green above red.
 */
package com.wellaren;

import static org.junit.Assert.*;

import android.graphics.Color;

import com.wellaren.data.forum.ForumManager;
import com.wellaren.helper.ColorUtils;

import forumserver.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on: the forum manager's failure paths and the contrast colour. */
@RunWith(RobolectricTestRunner.class)
public class ForumRulesTest
{
  @Test
  public void managerSendsNothingWithoutCredentialsAndSignOutNeverThrows() throws Exception
  {
    ForumManager manager = new ForumManager(Screen.app().config.forumUrl);
    // No server runs here; signIn still returns quietly because it has no credentials.
    manager.signIn(1);
    assertFalse(manager.getSession(1).isSignedIn());
    assertFalse(manager.signOut(1));

    ForumServer server = Screen.startServer(AccountScreenTest.FORUM);
    manager.setCredentials("ann@example.org", "pw");
    manager.signIn(1);
    // Stopping the server makes the signout call fail inside signOut, which catches it, logs it
    // and returns false.
    server.stop();
    assertFalse(manager.signOut(1));
    // A failed sign-out leaves both the token and the user in place.
    assertTrue(manager.getSession(1).isSignedIn());
  }

  @Test
  public void contrastColourWeighsGreenAboveRedAndBlue()
  {
    // Green gives 0.587*255 ≈ 150, at least 128, so black; red gives 0.299*255 ≈ 76, so white.
    assertEquals(Color.BLACK, ColorUtils.getContrastColor(Color.GREEN));
    assertEquals(Color.WHITE, ColorUtils.getContrastColor(Color.RED));
  }
}
