/*
 * Checks what MainActivity's account screen shows. It covers the fragment and module id it starts
 * with, its light and dark themes, and the progress view while the load is held. It checks both
 * cards after a load with and without a reachable server and valid credentials, and which rows
 * each mix of sign-in and forum flags gives. Cards are compared as Screen.shown strings. The last
 * test sets the session by hand through given, with no server running.
 */
package com.wellaren;

import static com.wellaren.Screen.shown;
import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.noticias.anime.app.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.data.forum.ForumSession;
import com.wellaren.forum.account.ForumAccountFragment;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;

/** Jobs 1 to 4: start, load, the account card and the forum card, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest
{
  /**
   * How the account card reads once Ann is signed in; AccountActionsTest uses it too.
   */
  static final String SIGNED_IN = "Ann|Messages|Conversations|Profile|Sign out|";
  static final String FORUM = "{config:{signUpEnabled:'1',guestMemberList:'1',messagesEnabled:'1',"
      + "conversationsEnabled:'1',guestSearchEnabled:'1'},users:{'ann@example.org':{password:'pw',"
      + "userName:'Ann',userId:'7',avatarUrl:'http://localhost:8089/ann.png'}}}";
  ForumServer server;
  ForumSession session;

  @Before
  public void setUp()
  {
    session = Screen.session();
  }

  @After
  public void tearDown()
  {
    if (server != null) {
      server.stop();
    }
  }

  int color(int id)
  {
    return Screen.app().getResources().getColor(id);
  }

  @Test
  public void startShowsTheAccountScreenInTheThemesLayouts() throws Exception
  {
    server = Screen.startServer(FORUM);
    // The first start uses the settings as shipped and expects the light background.
    Fragment light = Screen.start().getSupportFragmentManager().findFragmentById(android.R.id.content);
    assertTrue(light instanceof ForumAccountFragment);
    assertEquals(Screen.app().config.forumModuleId, light.getArguments().getLong("ARG_MODULE_ID"));
    assertEquals(color(R.color.theme_light_bg), ((ColorDrawable) light.getView().getBackground()).getColor());

    // The fragment reads the theme colour on each start, so changing config between starts
    // switches to the dark layouts.
    Screen.app().config.theme.PrimaryBgColor = "DARK";
    MainActivity dark = Screen.start();
    View root = dark.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
    assertEquals(color(R.color.theme_dark_bg), ((ColorDrawable) root.getBackground()).getColor());
    assertEquals(color(R.color.theme_dark_title), ((TextView) dark.findViewById(R.id.row_label)).getCurrentTextColor());
  }

  @Test
  public void loadShowsProgressThenSignsInWithTheStoredCredentials() throws Exception
  {
    server = Screen.startServer(FORUM);
    Screen.storeCredentials("ann@example.org", "pw");
    CountDownLatch hold = Screen.hold();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // While the latch holds the load, only the progress view is visible and both cards are gone.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.card_account).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.card_forum).getVisibility());

    hold.countDown();
    Screen.settle();
    assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    assertEquals(SIGNED_IN, shown(activity, R.id.card_account));
    assertEquals("Forum|People|Statistics|", shown(activity, R.id.card_forum));
    assertTrue(server.isSignedIn("ann@example.org"));
    SimpleDraweeView avatar = activity.findViewById(R.id.card_header_ico);
    // The avatar's controller names the avatarUrl from Ann's entry in FORUM.
    assertTrue(avatar.getController().toString().contains("http://localhost:8089/ann.png"));
  }

  @Test
  public void loadFailuresAreReportedAndTheCardsShowTheSessionsState() throws Exception
  {
    // No server runs yet, so the load fails and is logged. The session has no config, so neither
    // Sign up nor People appears.
    MainActivity down = Screen.start();
    assertEquals("Account|Sign in|", shown(down, R.id.card_account));
    assertEquals("Forum|Statistics|", shown(down, R.id.card_forum));
    assertFalse(ShadowLog.getLogsForTag("ErrorReporter").isEmpty());

    ShadowLog.clear();
    server = Screen.startServer(FORUM);
    Screen.storeCredentials("ann@example.org", "wrong");
    MainActivity refused = Screen.start();
    assertEquals("Account|Sign in|Sign up|", shown(refused, R.id.card_account));
    // The config call succeeded, so Sign up shows. The first logged error carries the server's 401
    // from the refused sign-in.
    assertTrue(ShadowLog.getLogsForTag("ErrorReporter").get(0).msg.contains("401"));
    assertFalse(server.isSignedIn("ann@example.org"));
    SimpleDraweeView avatar = refused.findViewById(R.id.card_header_ico);
    // Without a user, the avatar falls back to the light theme's default image.
    String defaultAvatar = UriUtil.getUriForResourceId(R.drawable.default_avatar_light).toString();
    assertTrue(avatar.getController().toString().contains(defaultAvatar));
  }

  /** Sets the session's state as a load would leave it, without a forum server. */
  void given(boolean signedIn, String signUp, String guestList, String messages, String conversations, String hidden)
  {
    session.forumConfig = new ForumSession.Config();
    session.forumConfig.signUpEnabled = signUp;
    session.forumConfig.guestMemberList = guestList;
    session.forumConfig.messagesEnabled = messages;
    session.forumConfig.conversationsEnabled = conversations;
    session.forumConfig.memberListHidden = hidden;
    // Cleared first so that a user from an earlier call does not carry over.
    session.user = null;
    if (signedIn) {
      session.user = new ForumSession.User();
      session.user.userName = "Ann";
    }
  }

  String cards()
  {
    // No server runs here, so loadForum throws before it assigns forumConfig, and the session
    // stays as given.
    MainActivity activity = Screen.start();
    return shown(activity, R.id.card_account) + " " + shown(activity, R.id.card_forum);
  }

  @Test
  public void cardRowsFollowTheSignInAndTheForumsFlags()
  {
    // A guest with signUp "0" gets no Sign up row; guestMemberList "1" shows People.
    given(false, "0", "1", "1", "1", null);
    assertEquals("Account|Sign in| Forum|People|Statistics|", cards());
    // A guest with guestMemberList "0" gets no People row; a null sign-up flag counts as not
    // enabled.
    given(false, null, "0", null, null, "0");
    assertEquals("Account|Sign in| Forum|Statistics|", cards());
    // Signed in, People shows despite guestMemberList "0". Messages null hides Messages, and
    // conversations "1" shows Conversations.
    given(true, "1", "0", null, "1", "0");
    assertEquals("Ann|Conversations|Profile|Sign out| Forum|People|Statistics|", cards());
    // memberListHidden "1" hides People even from a signed-in user.
    given(true, "1", "1", "1", null, "1");
    assertEquals("Ann|Messages|Profile|Sign out| Forum|Statistics|", cards());
  }
}
