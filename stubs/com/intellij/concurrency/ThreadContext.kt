// Stand-in for the host IDE platform, which is not to be had here.
package com.intellij.concurrency

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

interface IntelliJContextElement : CoroutineContext.Element {
  fun produceChildElement(parentContext: CoroutineContext, isStructured: Boolean): IntelliJContextElement?
}

/** An element that the host calls around work it runs on a thread with this element's context. */
interface IntelliJThreadContextElement<T> : IntelliJContextElement {
  fun beforeStarted(context: CoroutineContext): T

  fun afterCompleted(context: CoroutineContext, oldState: T)
}

/** One context per thread: installed for an action, and the earlier one restored after it. */
object ThreadContext {
  private val current = ThreadLocal<CoroutineContext>()

  @JvmStatic
  fun currentThreadContext(): CoroutineContext = current.get() ?: EmptyCoroutineContext

  @JvmStatic
  fun <T> installThreadContext(context: CoroutineContext, replace: Boolean, action: () -> T): T {
    val previous = current.get()
    current.set(context)
    try {
      return action()
    }
    finally {
      current.set(previous)
    }
  }
}
