/*
 * Declares an activity that adds nothing to the platform Activity; tests check that the Messages
 * row starts it with the module id.
 */
package com.wellaren.activity.forum;

import android.app.Activity;

public class ForumConversationActivity extends Activity
{
}
