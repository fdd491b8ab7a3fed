package com.wellaren;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.noticias.anime.app.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumSession;
import com.wellaren.util.BackgroundTask;

import forumserver.ForumServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/** Runs the app as a user would under Robolectric: waits for its background work, reads and taps the screen. */
public final class Screen
{
  private Screen()
  {
  }

  public static ApplicationContext app()
  {
    return (ApplicationContext) RuntimeEnvironment.getApplication();
  }

  public static ForumSession session()
  {
    return app().forumManager.getSession(app().config.forumModuleId);
  }

  /** Stores a user's e-mail and password, as an earlier sign-in would have. */
  public static void storeCredentials(String email, String password)
  {
    app().credentialStore.setEmail(session(), email);
    app().credentialStore.setPassword(session(), password);
  }

  /** Starts the forum stand-in with the given data, on the port of the app's forum URL. */
  public static ForumServer startServer(String json) throws Exception
  {
    ForumServer server = new ForumServer(new JSONObject(json));
    // On the port of the app's forum URL, so the app's manager reaches it unchanged.
    server.start(URI.create(app().config.forumUrl).getPort());
    return server;
  }

  public static MainActivity start()
  {
    // The load waits until the activity is set up, as on a device, where the network is slower.
    CountDownLatch hold = hold();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    hold.countDown();
    settle();
    return activity;
  }

  /** Queues a background task that runs the first action off the main thread, then the second on it. */
  public static void queue(final Runnable inBackground, final Runnable after)
  {
    new BackgroundTask() {
      @Override
      protected Object doInBackground() {
        inBackground.run();
        return null;
      }

      @Override
      protected void onPreExecute() {
      }

      @Override
      protected void onPostExecute(Object result) {
        after.run();
      }

      @Override
      protected void onCancelled() {
      }
    }.execute();
  }

  /** Holds the background queue until the returned latch is counted down, so work queued after it waits. */
  public static CountDownLatch hold()
  {
    final CountDownLatch hold = new CountDownLatch(1);
    // Blocks the one background thread, so every later task waits for the latch.
    queue(() -> {
      try {
        hold.await();
      } catch (InterruptedException ex) {
        // Ends the wait on interruption instead of blocking the thread for good.
        throw new IllegalStateException(ex);
      }
    }, () -> { });
    return hold;
  }

  /** Waits until the background tasks started so far have posted their results, then lets animations end. */
  public static void settle()
  {
    // First, so tasks that pending main-thread work starts are queued before the marker.
    shadowOf(Looper.getMainLooper()).idle();
    final boolean[] done = {false};
    // The marker goes last on the serial queue, so its result comes only after every earlier task
    // has posted its own.
    queue(() -> { }, () -> done[0] = true);
    // Gives up after ten seconds instead of hanging; the asserts that follow then see the
    // unfinished state.
    for (long end = System.currentTimeMillis() + 10000; !done[0] && System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Moves the main looper's clock one second on, for delayed posts such as animations.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /** What a card shows: its header's title, then each row's label, each followed by "|". */
  public static String shown(Activity activity, int cardId)
  {
    ViewGroup card = activity.findViewById(cardId);
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < card.getChildCount(); i++) {
      // Child 0 is the header; the rows follow it.
      int id = i == 0 ? R.id.card_header_title : R.id.row_label;
      text.append(((TextView) card.getChildAt(i).findViewById(id)).getText()).append('|');
    }
    return text.toString();
  }

  /** Taps the row with this label. */
  public static void tap(Activity activity, String label)
  {
    for (int cardId : new int[] {R.id.card_account, R.id.card_forum}) {
      ViewGroup card = activity.findViewById(cardId);
      // From 1, skipping the header.
      for (int i = 1; i < card.getChildCount(); i++) {
        if (label.equals(((TextView) card.getChildAt(i).findViewById(R.id.row_label)).getText().toString())) {
          card.getChildAt(i).performClick();
          return;
        }
      }
    }
    // A missing label fails the test rather than doing nothing.
    fail("No row " + label);
  }
}
