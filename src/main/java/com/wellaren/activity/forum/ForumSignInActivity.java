package com.wellaren.activity.forum;

import android.app.Activity;

public class ForumSignInActivity extends Activity
{
}
