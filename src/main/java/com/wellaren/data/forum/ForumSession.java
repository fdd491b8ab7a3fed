package com.wellaren.data.forum;

/** What the app knows of one forum module: the forum's configuration and the signed-in user. */
public final class ForumSession
{
  /**
   * Filled from the sign-in answer; avatarUrl may be null.
   */
  public static final class User
  {
    public String userName;
    public String avatarUrl;
    public String userId;
  }

  /** The forum's flags as its server reports them: "1" means yes, null that the forum does not say. */
  public static final class Config
  {
    public String signUpEnabled;
    public String guestMemberList;
    public String messagesEnabled;
    public String conversationsEnabled;
    public String memberListHidden;
    public String guestSearchEnabled;
  }

  /**
   * The key in ForumManager's map and in CredentialStore's keys.
   */
  public final long moduleId;
  public User user;
  public Config forumConfig;
  /** The server's token for the current sign-in, which the sign-out hands back. */
  String token;

  /**
   * Package-private: sessions only come from ForumManager.getSession, one per module.
   */
  ForumSession(long moduleId)
  {
    this.moduleId = moduleId;
  }

  public boolean isSignedIn()
  {
    // A set user means signed in, even after signOut has cleared the token.
    return user != null;
  }

  public boolean supportsMessages()
  {
    // Before a load the config is null and every flag reads no; only exactly "1" is yes, "0" or
    // "true" are no.
    return forumConfig != null && "1".equals(forumConfig.messagesEnabled);
  }

  public boolean supportsConversations()
  {
    return forumConfig != null && "1".equals(forumConfig.conversationsEnabled);
  }

  public boolean isMemberListHidden()
  {
    return forumConfig != null && "1".equals(forumConfig.memberListHidden);
  }

  public boolean isGuestSearchEnabled()
  {
    return forumConfig != null && "1".equals(forumConfig.guestSearchEnabled);
  }
}
