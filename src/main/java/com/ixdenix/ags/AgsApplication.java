/*
 * Runs once when the app process starts, before any activity, and opens the log there; if opening
 * fails the stack trace is printed and startup goes on.
 */
package com.ixdenix.ags;

import android.app.Application;

import app.io.MappedLogWriter;

import java.io.File;
import java.io.IOException;

/**
 * Opens the app's log file (app.log in the files folder) before any screen writes to it.
 */
public final class AgsApplication extends Application {
   @Override
   public void onCreate() {
      super.onCreate();
      try {
         MappedLogWriter.open(new File(this.getFilesDir(), "app.log"));
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
}
