// Stand-in for the host IDE platform, which is not to be had here.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import java.util.concurrent.ConcurrentHashMap

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>?

  class Result<T>(val value: T)
}

/** Computes a value once per element and provider class, then serves it from the cache. */
class CachedValuesManager {
  private val values = ConcurrentHashMap<Pair<PsiElement, Class<*>>, Any?>()

  /**
   * Values here are never invalidated, whereas the platform recomputes one when a dependency
   * listed in its Result changes.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> getCachedValue(element: PsiElement, provider: CachedValueProvider<T>): T =
    values.computeIfAbsent(element to provider.javaClass) { provider.compute()?.value } as T

  companion object {
    @JvmStatic
    fun getManager(project: Project): CachedValuesManager = project.cachedValuesManager
  }
}
