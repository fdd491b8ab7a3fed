/*
 * Stand-in for the forum server, which can't be had here: a small JSON-over-HTTP server on this machine
 * (the JDK's HttpServer) that answers the app's ForumManager. Its flags and users come from the data that
 * its starter hands it: stubs/forum.json, or a test's own.
 *   GET  /config   the forum's flags ("1" means yes)
 *   POST /signin   {"email", "password"}: the user and a new token, or 401 when they don't match a user
 *   POST /signout  {"token"}: ends that sign-in, or 404 for a token that isn't signed in
 */
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ForumServer
{
  private final JSONObject data;
  /** The e-mail of each signed-in token. */
  private final Map<String, String> signedIn = new ConcurrentHashMap<String, String>();
  private HttpServer server;

  public ForumServer(JSONObject data)
  {
    this.data = data;
  }

  public void start(int port) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop()
  {
    server.stop(0);
  }

  public boolean isSignedIn(String email)
  {
    return signedIn.containsValue(email);
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    int code = 200;
    JSONObject answer;
    try {
      String path = exchange.getRequestURI().getPath();
      JSONObject body = path.equals("/config") ? null
          : new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      if (path.equals("/config")) {
        answer = data.getJSONObject("config");
      } else if (path.equals("/signin")) {
        JSONObject user = data.getJSONObject("users").optJSONObject(body.getString("email"));
        if (user != null && user.getString("password").equals(body.getString("password"))) {
          String token = UUID.randomUUID().toString();
          signedIn.put(token, body.getString("email"));
          answer = new JSONObject(user.toString()).put("token", token);
          answer.remove("password");
        } else {
          code = 401;
          answer = new JSONObject().put("error", "wrong e-mail or password");
        }
      } else if (path.equals("/signout") && signedIn.remove(body.getString("token")) != null) {
        answer = new JSONObject();
      } else {
        code = 404;
        answer = new JSONObject().put("error", "not found");
      }
    } catch (Exception ex) {
      code = 400;
      answer = new JSONObject();
    }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
