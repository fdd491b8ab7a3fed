package com.wellaren;

import static com.wellaren.Screen.shown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import com.noticias.anime.app.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.*;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;

/** Jobs 5 to 10: opening screens, signing in, up and out, refresh and search, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AccountActionsTest
{
  ForumServer server;
  long moduleId;

  @Before
  public void setUp() throws Exception
  {
    server = Screen.startServer(AccountScreenTest.FORUM);
    moduleId = Screen.app().config.forumModuleId;
  }

  @After
  public void tearDown()
  {
    server.stop();
  }

  /**
   * Takes the next activity the app started and checks its class and module id; the default of -1
   * makes a missing extra fail.
   */
  Intent nextStarted(Class<?> screen)
  {
    Intent intent = shadowOf(Screen.app()).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    assertEquals(moduleId, intent.getLongExtra("ARG_MODULE_ID", -1));
    return intent;
  }

  /**
   * Checks the request code of the activity's next start-for-result, then the started intent's
   * class and module id.
   */
  Intent startedForResult(MainActivity activity, int requestCode, Class<?> screen)
  {
    assertEquals(requestCode, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    return nextStarted(screen);
  }

  @Test
  public void tappingARowOpensItsScreen()
  {
    // With stored credentials the load signs Ann in, so the Messages, Conversations and Profile
    // rows appear.
    Screen.storeCredentials("ann@example.org", "pw");
    MainActivity activity = Screen.start();
    Screen.tap(activity, "Messages");
    nextStarted(ForumMessageActivity.class);
    Screen.tap(activity, "Conversations");
    nextStarted(ForumConversationActivity.class);
    Screen.tap(activity, "People");
    nextStarted(ForumPeopleActivity.class);
    Screen.tap(activity, "Statistics");
    nextStarted(ForumStatisticsActivity.class);
    Screen.tap(activity, "Profile");
    Intent profile = nextStarted(ForumProfileActivity.class);
    // The name and id come from Ann's entry in FORUM.
    assertEquals("Ann", profile.getStringExtra("ARG_USER_NAME"));
    assertEquals("7", profile.getStringExtra("ARG_USER_ID"));
  }

  @Test
  public void signInThroughTheFormSignsTheUserIn()
  {
    MainActivity activity = Screen.start();
    Screen.tap(activity, "Sign in");
    // MainActivity forwards request code 3 to the account screen as 111.
    Intent started = startedForResult(activity, 3, ForumSignInActivity.class);
    Activity form = Robolectric.buildActivity(ForumSignInActivity.class, started).setup().get();
    ((EditText) form.findViewById(R.id.email)).setText("ann@example.org");
    ((EditText) form.findViewById(R.id.password)).setText("pw");
    // The click stores the typed pair and finishes with RESULT_OK; no network call happens yet.
    form.findViewById(R.id.sign_in).performClick();
    assertTrue(form.isFinishing());
    assertEquals("ann@example.org", Screen.app().credentialStore.getEmail(Screen.session()));

    // The form's result goes back to MainActivity, which passes it on to reload; settle waits
    // until that load has signed in on the server.
    shadowOf(activity).receiveResult(started, shadowOf(form).getResultCode(), null);
    Screen.settle();
    assertEquals(AccountScreenTest.SIGNED_IN, shown(activity, R.id.card_account));
    assertTrue(server.isSignedIn("ann@example.org"));
  }

  @Test
  public void signUpsResultReloadsAsSignInsDoes()
  {
    MainActivity activity = Screen.start();
    Screen.tap(activity, "Sign up");
    Intent started = startedForResult(activity, 7, ForumSignUpActivity.class);
    // The test sets the manager's pair directly, as a finished sign-up would; request code 7 with
    // RESULT_OK must then reload as sign-in does.
    Screen.app().forumManager.setCredentials("ann@example.org", "pw");
    shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
    Screen.settle();
    assertEquals(AccountScreenTest.SIGNED_IN, shown(activity, R.id.card_account));
  }

  @Test
  public void signOutAsksThenClearsTheUserAndEndsTheSignIn()
  {
    Screen.storeCredentials("ann@example.org", "pw");
    MainActivity activity = Screen.start();
    Screen.tap(activity, "Sign out");
    // The negative button cancels, so the card stays signed in and the server sign-in stays open.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Screen.settle();
    assertEquals(AccountScreenTest.SIGNED_IN, shown(activity, R.id.card_account));
    assertTrue(server.isSignedIn("ann@example.org"));

    // A refresh still loading when the user signs out does not sign them back in.
    CountDownLatch hold = Screen.hold();
    // The refresh's load waits behind the held latch, so it is still pending when the sign-out is
    // confirmed.
    shadowOf(activity).clickMenuItem(R.id.menu_refresh);
    Screen.tap(activity, "Sign out");
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs the main-thread work from the confirmation before the latch lets the held load go.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    hold.countDown();
    Screen.settle();
    // A guest card with Sign up, because FORUM sets signUpEnabled to '1'; both stored values for
    // the module are gone too.
    assertEquals("Account|Sign in|Sign up|", shown(activity, R.id.card_account));
    assertFalse(server.isSignedIn("ann@example.org"));
    assertNull(Screen.app().credentialStore.getEmail(Screen.session()));
    assertNull(Screen.app().credentialStore.getPassword(Screen.session()));
  }

  @Test
  public void refreshReloadsUnlessALoadIsRunning()
  {
    // The wrong password makes the load fail with a 401, which ErrorReporter logs once.
    Screen.storeCredentials("ann@example.org", "wrong");
    CountDownLatch hold = Screen.hold();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Tapped while the first load is held; a second load would fail too and log a second error.
    shadowOf(activity).clickMenuItem(R.id.menu_refresh);
    hold.countDown();
    Screen.settle();
    assertEquals(1, ShadowLog.getLogsForTag("ErrorReporter").size());
    Screen.storeCredentials("ann@example.org", "pw");
    // Clears the manager's pair so that the next load has to start from the corrected pair in the
    // store.
    Screen.app().forumManager.setCredentials(null, null);
    shadowOf(activity).clickMenuItem(R.id.menu_refresh);
    Screen.settle();
    assertEquals(AccountScreenTest.SIGNED_IN, shown(activity, R.id.card_account));
  }

  MenuItem searchItem(MainActivity activity)
  {
    // Idles first so the options menu is built before the toolbar is read.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu()
        .findItem(R.id.menu_search);
  }

  @Test
  public void searchOpensTheResultsWithIconsThatContrastWithTheActionBar()
  {
    MainActivity activity = Screen.start();
    MenuItem item = searchItem(activity);
    assertTrue(item.isVisible());
    // With the settings' action bar colour, the white icon is chosen.
    assertEquals(R.drawable.ic_search_white_24dp, shadowOf(item.getIcon()).getCreatedFromResId());
    item.expandActionView();
    ((SearchView) item.getActionView()).setQuery("naruto", true);
    // Submitting the query starts the search screen with it, and the search view collapses.
    assertEquals("naruto", nextStarted(ForumSearchActivity.class).getStringExtra("ARG_SEARCH_QUERY"));
    assertFalse(item.isActionViewExpanded());

    // #FFEB3B gives 0.299*255 + 0.587*235 + 0.114*59 ≈ 221, which is not below 128, so the black
    // icon is chosen.
    Screen.app().config.theme.ActionBarBgColor = "#FFEB3B";
    item = searchItem(Screen.start());
    assertEquals(R.drawable.ic_search_black_24dp, shadowOf(item.getIcon()).getCreatedFromResId());
    // Only "1" counts as enabled, so "0" has to hide the item for a guest.
    Screen.session().forumConfig.guestSearchEnabled = "0";
    assertFalse(searchItem(Screen.start()).isVisible());
  }
}
