/*
 * Sets a key's interest set at once on the calling thread, or as a task on the given executor when
 * one is passed.
 */
package com.ixdero.net.io;

import java.nio.channels.SelectionKey;
import java.util.concurrent.Executor;

public final class SelectUtil {

  public static void setInterests(final SelectionKey key, final int mask, Executor handler) {

    if (handler == null) {
      setInterestsNow(key, mask);
    } else {
      handler.execute(new Runnable() {
        @Override
        public void run() {
          SelectUtil.setInterestsNow(key, mask);
        }
      });
    }
  }

  private static void setInterestsNow(SelectionKey key, int mask) {
    // A cancelled or closed key is skipped instead of raising CancelledKeyException.
    if (key.isValid()) {
      key.interestOps(mask);
    }
  }

}
