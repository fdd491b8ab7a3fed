package com.wellaren.data.forum;

import com.wellaren.helper.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Talks to the forum server (JSON over HTTP) and keeps one session per forum module. */
public final class ForumManager
{
  private final String url;
  /**
   * One session per module id; only getSession fills this map, and it is synchronized so two
   * threads get the same session.
   */
  private final Map<Long, ForumSession> sessions = new HashMap<Long, ForumSession>();
  /**
   * One e-mail and password for the manager, shared by all modules, unlike the sessions.
   */
  public String email;
  public String password;

  public ForumManager(String url)
  {
    this.url = url;
  }

  public synchronized ForumSession getSession(long moduleId)
  {
    ForumSession session = sessions.get(moduleId);
    if (session == null) {
      session = new ForumSession(moduleId);
      sessions.put(moduleId, session);
    }
    return session;
  }

  public boolean hasCredentials()
  {
    return email != null && password != null;
  }

  public void setCredentials(String email, String password)
  {
    this.email = email;
    this.password = password;
  }

  /** Fetches the forum's configuration into the module's session. */
  public void loadForum(long moduleId) throws IOException, JSONException
  {
    // The config path carries no module id, so every module gets the same forum configuration.
    JSONObject json = call("config", null);
    ForumSession.Config config = new ForumSession.Config();
    // An absent flag stays null, which ForumSession's checks read as no.
    config.signUpEnabled = json.optString("signUpEnabled", null);
    config.guestMemberList = json.optString("guestMemberList", null);
    config.messagesEnabled = json.optString("messagesEnabled", null);
    config.conversationsEnabled = json.optString("conversationsEnabled", null);
    config.memberListHidden = json.optString("memberListHidden", null);
    config.guestSearchEnabled = json.optString("guestSearchEnabled", null);
    // Stored only after every field is read, so a failed call leaves the previous configuration in
    // place.
    getSession(moduleId).forumConfig = config;
  }

  /** Signs in with the e-mail and password and puts the user into the session. Without them it sends nothing. */
  public void signIn(long moduleId) throws IOException, JSONException
  {
    // Returns without throwing; the session's user stays as it was.
    if (!hasCredentials()) {
      return;
    }
    JSONObject json = call("signin", new JSONObject().put("email", email).put("password", password));
    ForumSession.User user = new ForumSession.User();
    // getString throws JSONException when userName, userId or token is missing, before the session
    // is touched; avatarUrl may be null.
    user.userName = json.getString("userName");
    user.userId = json.getString("userId");
    user.avatarUrl = json.optString("avatarUrl", null);
    ForumSession session = getSession(moduleId);
    session.token = json.getString("token");
    session.user = user;
  }

  /** Ends the module's sign-in on the server. Returns false when there was none or the call failed. */
  public boolean signOut(long moduleId)
  {
    ForumSession session = getSession(moduleId);
    // No token means no sign-in through this manager, or one already ended; no request is sent.
    if (session.token == null) {
      return false;
    }
    try {
      call("signout", new JSONObject().put("token", session.token));
      // Only a 200 answer clears the token; the user stays in the session, so isSignedIn still
      // reports true.
      session.token = null;
      return true;
    } catch (Exception ex) {
      ErrorReporter.report(ex);
      return false;
    }
  }

  /** GETs the path, or POSTs the body to it, and returns the JSON answer; other answers than 200 throw. */
  private JSONObject call(String path, JSONObject body) throws IOException, JSONException
  {
    HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
    try {
      if (body != null) {
        // setDoOutput makes this a POST; without a body the request stays a GET.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
      }
      int code = connection.getResponseCode();
      // getInputStream throws for 400 and up; the error stream carries the server's answer into
      // the message below.
      InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
        bytes.write(buffer, 0, n);
      }
      String text = bytes.toString("UTF-8");
      // Every code but 200 throws, other 2xx and 3xx included; the code and body go in the
      // message, where the tests look for "401".
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("The forum server answered " + code + ": " + text);
      }
      return new JSONObject(text);
    } finally {
      // On every path, the exceptions included.
      connection.disconnect();
    }
  }
}
