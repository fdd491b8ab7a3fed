package com.wellaren.context;

import com.facebook.soloader.SoLoader;

/** The app under Robolectric, whose nativeLibraryDir is null: SoLoader goes to test mode before Fresco starts. */
public class TestApplicationContext extends ApplicationContext
{
  @Override
  public void onCreate()
  {
    // Moving this below super.onCreate() would let Fresco start first.
    SoLoader.setInTestMode();
    super.onCreate();
  }
}
