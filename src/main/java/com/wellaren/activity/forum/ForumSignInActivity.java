/*
 * Shows the sign-in form and, when its button is clicked, saves the typed e-mail and password for
 * the module named by the ARG_MODULE_ID extra. It also hands them to the forum manager, then
 * finishes with RESULT_OK. It sends nothing to the server itself; MainActivity passes the result
 * on to the account screen, which reloads.
 */
package com.wellaren.activity.forum;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.noticias.anime.app.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumSession;

/** The sign-in form: keeps the e-mail and password for the module and hands them to the forum manager. */
public class ForumSignInActivity extends Activity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.forum_sign_in);
    findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String email = ((EditText) findViewById(R.id.email)).getText().toString();
        String password = ((EditText) findViewById(R.id.password)).getText().toString();
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // Without the extra the id is 0, and getSession creates a session for it on demand.
        ForumSession session = appContext.forumManager.getSession(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        appContext.credentialStore.setEmail(session, email);
        appContext.credentialStore.setPassword(session, password);
        // The manager's copy is what its signIn sends, while the store's copy is kept on the
        // device for later starts.
        appContext.forumManager.setCredentials(email, password);
        // MainActivity forwards RESULT_OK for request code 3 to the account screen as code 111.
        setResult(RESULT_OK);
        finish();
      }
    });
  }
}
