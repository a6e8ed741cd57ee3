// Stand-in for the host IDE platform, which is not to be had here.
package com.intellij.openapi.application

import com.intellij.util.application
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read

class Application {
  internal val lock = ReentrantReadWriteLock()

  /**
   * Ignores a held write lock, which the platform counts as read access.
   */
  val isReadAccessAllowed: Boolean
    get() = lock.readHoldCount > 0
}

fun <T> runReadActionBlocking(action: () -> T): T = application.lock.read(action)
