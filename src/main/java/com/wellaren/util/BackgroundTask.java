package com.wellaren.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground off the main thread, one task at a time in the order started, with
 * onPreExecute and onPostExecute on the main thread.
 */
public abstract class BackgroundTask
{
  public enum Status { PENDING, RUNNING, FINISHED }

  /**
   * One thread shared by all tasks: a task blocked in doInBackground holds back every later one,
   * which the tests' hold relies on.
   */
  private static final Executor SERIAL = Executors.newSingleThreadExecutor();

  /**
   * Volatile: written on the main thread and read from any thread.
   */
  public volatile Status status = Status.PENDING;

  protected abstract Object doInBackground();

  protected abstract void onPreExecute();

  protected abstract void onPostExecute(Object result);

  protected abstract void onCancelled();

  public final void execute()
  {
    // onPreExecute runs on the caller's thread, so execute must be called on the main thread to
    // keep the promise above.
    status = Status.RUNNING;
    onPreExecute();
    SERIAL.execute(new Runnable() {
      @Override
      public void run() {
        final Object result = doInBackground();
        // Tasks finish in the order started, so their results are posted to the main thread in
        // that order too.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            status = Status.FINISHED;
            onPostExecute(result);
          }
        });
      }
    });
  }
}
