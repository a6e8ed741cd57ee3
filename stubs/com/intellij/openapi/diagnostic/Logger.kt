// Stand-in for the host IDE platform, which is not to be had here.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/** Logs through java.util.logging and does not throw. */
class Logger(private val log: java.util.logging.Logger) {
  fun error(message: String) = log.log(Level.SEVERE, message)
}

inline fun <reified T : Any> logger(): Logger = Logger(java.util.logging.Logger.getLogger(T::class.java.name))
