package com.wellaren.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;

/** The app's start: the forum's account screen for the configured forum module. */
public class MainActivity extends AppCompatActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ApplicationContext appContext = (ApplicationContext) getApplicationContext();
    // Color.parseColor throws IllegalArgumentException on a colour it cannot parse, so a bad
    // ActionBarBgColor stops the start.
    getSupportActionBar().setBackgroundDrawable(
        new ColorDrawable(Color.parseColor(appContext.config.theme.ActionBarBgColor)));
    // Only on a fresh start; after recreation the fragment manager restores the account screen
    // itself, and a second one would replace it and lose its state.
    if (savedInstanceState == null) {
      showAccount();
    }
  }

  /** Shows a new account screen for the configured forum module. */
  private void showAccount()
  {
    Bundle arguments = new Bundle();
    arguments.putLong("ARG_MODULE_ID", ((ApplicationContext) getApplicationContext()).config.forumModuleId);
    Fragment fragment = new ForumAccountFragment();
    fragment.setArguments(arguments);
    // replace, not add, so a sign-out's fresh screen takes the old one's place instead of stacking
    // over it.
    getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
  }

  /** Called by the account screen when the user has signed out: shows it afresh, as a guest. */
  public void onSignOut()
  {
    showAccount();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Sign-in (3) and sign-up (7) go on to the account screen as 111, the code that it reloads on.
    if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
      getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, resultCode, data);
    }
  }
}
