/*
 * Single no-argument notification that some operation has finished.
 */
package com.torsazo.assistant.account.ui;

public interface Callback {
  void onDone();
}
