/*
 * Keeps a per-thread JS type evaluation location: a PSI element plus TypeScript config data
 * derived from it lazily, which type evaluation code reads through the getters while it runs. The
 * scoped helpers put a State into a ThreadLocal, run a block, and then in a finally either restore
 * the previous State or clear it. Some helpers keep an outer location that is already set; others
 * override it. Poly-symbol query and reference listeners install a location around those
 * operations. A thread context element carries the captured State into work started elsewhere, and
 * with nothing set the getters return null or false.
 */
package com.intellij.lang.javascript.evaluation

import com.intellij.concurrency.IntelliJContextElement
import com.intellij.concurrency.IntelliJThreadContextElement
import com.intellij.concurrency.ThreadContext
import com.intellij.javascript.jsPsiContext
import com.intellij.lang.javascript.psi.resolve.JSServicePoweredTypeEngineEvaluator
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.model.Symbol
import com.intellij.model.psi.PsiExternalReferenceHost
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.diagnostic.logger
import com.intellij.polySymbols.query.PolySymbolQueryExecutorListener
import com.intellij.polySymbols.query.PolySymbolQueryParams
import com.intellij.polySymbols.references.PsiPolySymbolReferenceProviderListener
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.util.function.Supplier
import kotlin.coroutines.CoroutineContext

/**
 * A provider of a context (location) for evaluation of types of JS expressions.
 */
object JSTypeEvaluationLocationProvider {

  /**
   * Holds the active State for this thread, and null means no location is set. Each place that
   * sets it later restores the prior value or removes it, so a State does not leak past its block
   * on a pooled thread.
   */
  private val evaluationLocation = ThreadLocal<State?>()

  /**
   * Informs whether the current code is executed in the context of find usages.
   */
  @JvmStatic
  val isFindUsagesContext: Boolean
    get() = evaluationLocation.get()?.source == Source.FIND_USAGES

  private const val LOCATION_NOT_SET_MESSAGE = "JS type evaluation location is not set"

  /**
   * An existing State is left untouched, so nested calls with another element still evaluate
   * against the outermost location. Only the call that installed the State removes it. A null
   * location runs the supplier with whatever State is current.
   */
  private inline fun <T> withTypeEvaluationLocationImpl(location: PsiElement?, supplier: () -> T): T {
    if (location == null) return supplier()
    val other = evaluationLocation.get()
    if (other == null) {
      evaluationLocation.set(State(location, calculatingGists = false))
    }
    try {
      return supplier()
    }
    finally {
      if (other == null) evaluationLocation.remove()
    }
  }

  /**
   * Initializes a location context for evaluation of types.
   * [location] is an element used to determine the context of type evaluation,
   *  e.g., which TS config file should be used.
   */
  @JvmStatic
  fun <T> withTypeEvaluationLocation(location: PsiElement?, supplier: () -> T): T {
    return withTypeEvaluationLocationImpl(location, supplier)
  }

  /**
   * Initializes a location context for evaluation of types.
   * [location] is an element used to determine the context of type evaluation,
   *  e.g., which TS config file should be used.
   */
  @JvmStatic
  fun withTypeEvaluationLocation(location: PsiElement?, runnable: Runnable) {
    withTypeEvaluationLocationImpl(location) { runnable.run() }
  }

  /**
   * [supplier] is executed in the context of find usages.
   */
  @JvmStatic
  fun <T> withFindUsagesContext(location: PsiElement?, supplier: () -> T): T {
    // Unlike the regular helper, this always replaces the current State with a FIND_USAGES one and
    // puts the outer State back afterwards. As a result, isFindUsagesContext is true only inside
    // the supplier.
    if (location == null) return supplier()
    val other = evaluationLocation.get()
    evaluationLocation.set(State(location, calculatingGists = false, source = Source.FIND_USAGES))
    try {
      return supplier()
    }
    finally {
      if (other == null) evaluationLocation.remove() else evaluationLocation.set(other)
    }
  }

  /**
   * Sets [location] as the type evaluation location for [supplier], overriding any location already set.
   */
  @JvmStatic
  fun <T> withTypeEvaluationLocationForced(location: PsiElement?, supplier: () -> T): T {
    // The outer State is saved and restored rather than removed, so the enclosing location comes
    // back once the block ends.
    if (location == null) return supplier()
    val other = evaluationLocation.get()
    evaluationLocation.set(State(location, calculatingGists = false))
    try {
      return supplier()
    }
    finally {
      if (other == null) evaluationLocation.remove()
      else evaluationLocation.set(other)
    }
  }

  /**
   * Initializes a location context for gist calculation in [runnable]
   */
  @JvmStatic
  fun withGistCalculation(location: PsiElement?, runnable: Runnable) {
    // There is no null check here, so a null location still installs a State. isCalculatingGists
    // then reads true, while the location and config getters return null.
    val other = evaluationLocation.get()
    evaluationLocation.set(State(location, calculatingGists = true))
    try {
      runnable.run()
    }
    finally {
      if (other == null) evaluationLocation.remove()
      else evaluationLocation.set(other)
    }
  }

  /**
   * The value is cached on the resolved config file when there is one, otherwise on the containing
   * file, so files under one tsconfig share a single cached value. Because the location is only
   * set if none exists, an outer location's config decides the cache key.
   */
  fun <T> getCachedValueOnCurrentTsConfig(location: PsiElement, provider: CachedValueProvider<T>): T {
    val file = location.containingFile
    return withTypeEvaluationLocation(file) {
      CachedValuesManager.getManager(location.project).getCachedValue(typeEvaluationConfigFile ?: file, provider)
    }
  }

  /**
   * This is the non-throwing counterpart of assertLocationIsSet: it logs an error and returns
   * false instead of failing.
   */
  fun checkLocationIsSet(): Boolean {
    val isSet = typeEvaluationLocation != null
    if (!isSet) {
      logger<JSTypeEvaluationLocationProvider>().error(LOCATION_NOT_SET_MESSAGE)
    }
    return isSet
  }

  /**
   * Asserts that the location context for evaluation of types is already set.
   */
  @JvmStatic
  fun assertLocationIsSet() {
    // Kotlin's assert only checks when JVM assertions are enabled, so without them this call does
    // nothing.
    assert(typeEvaluationLocation != null) { LOCATION_NOT_SET_MESSAGE }
  }

  @JvmStatic
  val typeEvaluationLocation: PsiElement?
    get() = evaluationLocation.get()?.location

  @JvmStatic
  val typeEvaluationConfig: TypeScriptConfig?
    get() = evaluationLocation.get()?.tsConfig

  @JvmStatic
  val typeEvaluationConfigFile: PsiFile?
    get() = evaluationLocation.get()?.tsConfigFile

  @JvmStatic
  val typeEvaluationConfigPath: String?
    get() = evaluationLocation.get()?.tsConfigPath

  @JvmStatic
  val isCalculatingGists: Boolean
    get() = evaluationLocation.get()?.calculatingGists ?: false

  fun isBuiltInTypeEngineForced(): Boolean =
    evaluationLocation.get()?.isBuiltInTypeEngineForced ?: false

  /**
   * Runs [supplier] with the current evaluation location installed into the thread context,
   * so that it is propagated to the work started from [supplier].
   */
  @JvmStatic
  fun <T> withTypeEvaluationLocationThreadContext(supplier: () -> T): T {
    // This captures the State as it is at call time, which may be null, and adds it to the current
    // thread context. Code started from the supplier then sees the same location.
    val evaluationLocationElement = JSTypeEvaluationLocationContextElement(evaluationLocation.get())
    return ThreadContext.installThreadContext(
      ThreadContext.currentThreadContext() + evaluationLocationElement,
      true,
      supplier
    )
  }

  /**
   * The built-in engine is forced exactly when the service-powered evaluator reports type
   * evaluation as disabled for the location.
   */
  @RequiresReadLock
  private fun shouldForceBuiltInTypeEngine(location: PsiElement): Boolean =
    !JSServicePoweredTypeEngineEvaluator.getInstance().isTypeEvaluationEnabled(location)

  /**
   * prevState links to the State that was active before this one. The context element and the
   * reference listener follow that link to restore it.
   */
  private data class State(
    val location: PsiElement?,
    val calculatingGists: Boolean,
    val source: Source = Source.REGULAR,
    val prevState: State? = null,
  ) {
    // PUBLICATION mode lets concurrent first reads compute the value more than once, but all of
    // them see one stored result. An absent or invalid location yields a null config.
    val tsConfig by lazy(LazyThreadSafetyMode.PUBLICATION) {
      val locationValid = location?.takeIf { it.isValid }
      val file = locationValid?.containingFile
      if (file != null) {
        TypeScriptConfigUtil.getPreferableConfig(file, false)
      }
      else null
    }

    // Maps the config's virtual file to a PsiFile through the location's PsiManager, and gives
    // null when there is no config or no location.
    val tsConfigFile by lazy(LazyThreadSafetyMode.PUBLICATION) {
      tsConfig?.configFile?.let { configFile ->
        location?.manager?.findFile(configFile)
      }
    }

    val tsConfigPath by lazy(LazyThreadSafetyMode.PUBLICATION) {
      tsConfig?.configFile?.path
    }

    // Computed once per State under a read lock. When the current thread lacks read access, it
    // blocks until it can take one.
    val isBuiltInTypeEngineForced: Boolean by lazy(LazyThreadSafetyMode.PUBLICATION) {
      if (location == null) return@lazy false
      if (application.isReadAccessAllowed) {
        shouldForceBuiltInTypeEngine(location)
      }
      else runReadActionBlocking {
        shouldForceBuiltInTypeEngine(location)
      }
    }
  }

  /**
   * The poly-symbol sources let each listener recognise, and remove, only a State that it
   * installed itself.
   */
  private enum class Source {
    REGULAR,
    FIND_USAGES,
    POLY_SYMBOL_QUERY,
    POLY_SYMBOL_REFERENCES,
  }

  private class JSTypeEvaluationLocationContextElement(
    private val state: State?,
  ) : IntelliJThreadContextElement<Unit> {

    companion object Key : CoroutineContext.Key<JSTypeEvaluationLocationContextElement>

    override val key: CoroutineContext.Key<*> =
      Key

    /**
     * Children get this same element, so nested work sees the same captured State.
     */
    override fun produceChildElement(parentContext: CoroutineContext, isStructured: Boolean): IntelliJContextElement =
      this

    override fun beforeStarted(context: CoroutineContext) {
      // Stores the thread's current State as prevState on a copy, so afterCompleted can put it
      // back. A null captured State clears the location for the duration.
      evaluationLocation.set(state?.copy(prevState = evaluationLocation.get()))
    }

    override fun afterCompleted(context: CoroutineContext, oldState: Unit) {
      // The previous State comes back when one was recorded; otherwise the location is cleared.
      val currentState = evaluationLocation.get()
      if (currentState?.prevState != null) {
        evaluationLocation.set(currentState.prevState)
      }
      else {
        evaluationLocation.remove()
      }
    }
  }

  @Suppress("unused")
  class JSTypeEvaluationLocationProviderFacadeServiceImpl : JSTypeEvaluationLocationProviderFacade.Service {

    override fun <T> withTypeEvaluationLocation(location: PsiElement?, supplier: Supplier<T>): T =
      JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(location) { supplier.get() }

    override fun withTypeEvaluationLocation(location: PsiElement?, runnable: Runnable) {
      JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(location) { runnable.run() }
    }
  }

  /**
   * Counts nested poly-symbol queries per thread, so that only the outermost query installs and
   * removes a State.
   */
  private val nestingLevel = ThreadLocal<Int>()

  @Suppress("unused")
  internal class JSTypeEvaluationLocationSymbolQueryExecutorListener : PolySymbolQueryExecutorListener {

    override fun beforeQuery(queryParams: PolySymbolQueryParams) {
      val curNestingLevel = nestingLevel.get() ?: 0
      // Only the outermost query acts, and only when no location is set yet, so a caller's State
      // is never replaced.
      if (curNestingLevel == 0) {
        val location = queryParams.queryExecutor.location
        val currentState = evaluationLocation.get()
        if (location != null && currentState == null) {
          evaluationLocation.set(State(location, calculatingGists = false, source = Source.POLY_SYMBOL_QUERY))
        }
      }
      nestingLevel.set(curNestingLevel + 1)
    }

    override fun afterQuery(queryParams: PolySymbolQueryParams) {
      // Reaching zero after the decrement means the outermost query is finishing. For example,
      // with two nested queries the level goes 0, 1, 2 on the way in and 1, 0 on the way out.
      val curNestingLevel = nestingLevel.get().also { assert(it != null) } - 1
      if (curNestingLevel == 0) {
        val location = queryParams.queryExecutor.location
        val currentState = evaluationLocation.get()
        // The State is removed only if it is still the one this listener installed for the same
        // location. A State set by other code stays in place.
        if (location != null && currentState != null && currentState.source == Source.POLY_SYMBOL_QUERY
            && currentState.location == location) {
          evaluationLocation.remove()
        }
        nestingLevel.remove()
      }
      else {
        nestingLevel.set(curNestingLevel)
      }
    }
  }

  @Suppress("unused")
  internal class JSTypeEvaluationLocationPolySymbolReferenceProviderListener : PsiPolySymbolReferenceProviderListener {

    override fun beforeProvideReferences(referenceHost: PsiExternalReferenceHost, targetSymbol: Symbol?) {
      // Only targets with a JS PSI context are handled. The after-hook repeats the same check, so
      // installs and removals stay paired.
      targetSymbol?.jsPsiContext() ?: return
      val curState = evaluationLocation.get()
      // Pushes a State for the reference host and links the current State so it can be restored.
      evaluationLocation.set(State(referenceHost, calculatingGists = false, source = Source.POLY_SYMBOL_REFERENCES, prevState = curState))
    }

    override fun afterProvideReferences(referenceHost: PsiExternalReferenceHost, targetSymbol: Symbol?) {
      targetSymbol?.jsPsiContext() ?: return
      val curState = evaluationLocation.get()
      // Pops only when the top State is the one pushed for this host. Otherwise the stack is left
      // as it is and an error is logged.
      if (curState != null && curState.source == Source.POLY_SYMBOL_REFERENCES && curState.location == referenceHost) {
        if (curState.prevState != null) {
          evaluationLocation.set(curState.prevState)
        }
        else {
          evaluationLocation.remove()
        }
      }
      else {
        logger<JSTypeEvaluationLocationPolySymbolReferenceProviderListener>().error("Expected state with $referenceHost, but got $curState")
      }
    }

  }

}
