/*
 * Tests the type-evaluation location provider P, both directly and through the service and
 * listeners that plugin.xml registers with ExampleHost. Each test instance gets its own temporary
 * directory and project. Files are created lazily, so a test makes only the files it touches. The
 * provider's log records go into a class-wide list that is emptied per instance, which lets tests
 * count logged errors.
 */
package com.intellij.lang.javascript.evaluation

import com.intellij.concurrency.IntelliJThreadContextElement
import com.intellij.concurrency.ThreadContext
import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider as P
import com.intellij.model.psi.PsiExternalReferenceHost
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.polySymbols.PolySymbol
import com.intellij.polySymbols.query.PolySymbolQueryExecutor
import com.intellij.polySymbols.query.PolySymbolQueryExecutorListener
import com.intellij.polySymbols.query.PolySymbolQueryParams
import com.intellij.polySymbols.references.PsiPolySymbolReferenceProviderListener
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.CachedValueProvider
import host.ExampleHost
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Supplier
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class JSTypeEvaluationLocationProviderTest {
  @TempDir
  lateinit var dir: File
  private val project = Project()

  /**
   * The file must exist first, since findFile gives null for a missing file; the manager then
   * returns one PsiFile per path, which assertSame relies on.
   */
  private fun psi(path: String): PsiFile {
    File(dir, path).apply { parentFile.mkdirs() }.writeText("")
    return project.psiManager.findFile(VirtualFile(File(dir, path)))!!
  }

  /**
   * ts/tsconfig.json lies above a.ts and sub/b.ts, while d.js sits at the directory root, outside
   * ts.
   */
  private val tsConfig by lazy { psi("ts/tsconfig.json") }
  private val ts by lazy { psi("ts/a.ts") }
  private val nestedTs by lazy { psi("ts/sub/b.ts") }
  private val js by lazy { psi("d.js") }

  @Test
  fun `job 1 location is set inside, outer wins, null leaves the state`() {
    P.withTypeEvaluationLocation(ts) {
      // A non-forced inner location, even null, does not displace one already set.
      P.withTypeEvaluationLocation(js) { assertSame(ts, P.typeEvaluationLocation) }
      P.withTypeEvaluationLocation(null) { assertSame(ts, P.typeEvaluationLocation) }
    }
    assertNull(P.typeEvaluationLocation)
    P.withTypeEvaluationLocation(js, Runnable { assertSame(js, P.typeEvaluationLocation) })
    assertNull(P.typeEvaluationLocation)
  }

  @Test
  fun `job 2 forced location overrides the outer one and restores it`() {
    P.withTypeEvaluationLocation(ts) {
      // Forced overrides the outer location only within its block, and the outer one returns after
      // it.
      P.withTypeEvaluationLocationForced(js) { assertSame(js, P.typeEvaluationLocation) }
      assertSame(ts, P.typeEvaluationLocation)
    }
  }

  @Test
  fun `job 3 find usages context`() {
    P.withTypeEvaluationLocation(ts) {
      // The flag is scoped to the block, and the js argument did not displace ts.
      P.withFindUsagesContext(js) { assertTrue(P.isFindUsagesContext) }
      assertFalse(P.isFindUsagesContext)
      assertSame(ts, P.typeEvaluationLocation)
    }
  }

  @Test
  fun `job 4 gist calculation, even with a null location`() {
    P.withTypeEvaluationLocation(ts) {
      // Unlike a plain null, gist calculation with null clears the location inside its block, and
      // both the flag and ts return after it.
      P.withGistCalculation(null) {
        assertTrue(P.isCalculatingGists)
        assertNull(P.typeEvaluationLocation)
      }
      assertFalse(P.isCalculatingGists)
      assertSame(ts, P.typeEvaluationLocation)
    }
  }

  @Test
  fun `job 5 check and assert that the location is set`() {
    // With no location, check logs one message and returns false, while assert throws.
    assertFalse(P.checkLocationIsSet())
    assertEquals(listOf("JS type evaluation location is not set"), logged)
    assertThrows<AssertionError> { P.assertLocationIsSet() }
    P.withTypeEvaluationLocation(ts) {
      assertTrue(P.checkLocationIsSet())
      P.assertLocationIsSet()
    }
    // There is still only one record, so the throwing assert and the later checks logged nothing.
    assertEquals(1, logged.size)
  }

  @Test
  fun `job 6 nearest tsconfig of the location, none for no config or an invalid location`() {
    P.withTypeEvaluationLocation(nestedTs) {
      // b.ts is in ts/sub, so the search climbs one level to ts/tsconfig.json.
      assertSame(tsConfig, P.typeEvaluationConfigFile)
      assertEquals(File(dir, "ts/tsconfig.json").path, P.typeEvaluationConfigPath)
    }
    P.withTypeEvaluationLocation(js) { assertNull(P.typeEvaluationConfig) }
    // Reading ts creates a.ts and then deletes it, which makes the location invalid, so no config
    // is found even though one sits beside it.
    File(ts.virtualFile.path).delete()
    P.withTypeEvaluationLocation(ts) { assertNull(P.typeEvaluationConfig) }
  }

  @Test
  fun `job 7 value cached per tsconfig, a file under none is its own key`() {
    // Create the config before the lookups walk the directories.
    tsConfig
    psi("other/tsconfig.json")
    val computed = AtomicInteger()
    fun cached(file: PsiFile) = P.getCachedValueOnCurrentTsConfig(file) { CachedValueProvider.Result(computed.incrementAndGet()) }
    // a.ts and b.ts share ts/tsconfig.json, so both get 1. c.ts has other/tsconfig.json and gets
    // 2. d.js has no config and is its own key, computed once as 3 and then reused. e.js, another
    // file without a config, gets 4.
    assertEquals(listOf(1, 1, 2, 3, 3, 4), listOf(ts, nestedTs, psi("other/c.ts"), js, js, psi("e.js")).map(::cached))
  }

  @Test
  fun `job 8 built-in type engine forced outside TypeScript, with or without a read action held`() {
    // d.js is not TypeScript, so the built-in engine is forced; a.ts under a held read lock is
    // not.
    P.withTypeEvaluationLocation(js) { assertTrue(P.isBuiltInTypeEngineForced()) }
    runReadActionBlocking { P.withTypeEvaluationLocation(ts) { assertFalse(P.isBuiltInTypeEngineForced()) } }
  }

  @Test
  fun `job 9 location carried to another thread, whose own state is back afterwards`() {
    val context = P.withTypeEvaluationLocation(ts) { P.withTypeEvaluationLocationThreadContext { ThreadContext.currentThreadContext() } }
    // Takes the first thread context element found in the captured context; the !! fails the test
    // if the provider added none.
    @Suppress("UNCHECKED_CAST")
    val element = context.fold(null as IntelliJThreadContextElement<Any?>?) { found, it -> found ?: it as? IntelliJThreadContextElement<Any?> }!!
    val seen = mutableListOf<PsiElement?>()
    thread {
      P.withTypeEvaluationLocation(js) {
        // On a thread where js is set, the carried element shows ts while it is installed, and
        // afterCompleted brings js back.
        val oldState = element.beforeStarted(context)
        seen += P.typeEvaluationLocation
        element.afterCompleted(context, oldState)
        seen += P.typeEvaluationLocation
      }
    }.join()
    assertEquals(listOf(ts, js), seen)
  }

  @Test
  fun `job 10 the registered facade service sets the location`() {
    val service = ExampleHost.instances(JSTypeEvaluationLocationProviderFacade.Service::class.java).single()
    assertSame(ts, service.withTypeEvaluationLocation(ts, Supplier { P.typeEvaluationLocation }))
    var seen: PsiElement? = null
    service.withTypeEvaluationLocation(js, Runnable { seen = P.typeEvaluationLocation })
    assertSame(js, seen)
  }

  @Test
  fun `job 11 only the outermost query sets and removes the location, and leaves another's state`() {
    val listener = ExampleHost.instances(PolySymbolQueryExecutorListener::class.java).single()
    val outer = PolySymbolQueryParams(PolySymbolQueryExecutor(ts))
    val inner = PolySymbolQueryParams(PolySymbolQueryExecutor(js))
    // Only the outermost query sets a location: the inner one neither replaces ts before it runs
    // nor removes it after.
    listener.beforeQuery(outer)
    listener.beforeQuery(inner)
    assertSame(ts, P.typeEvaluationLocation)
    listener.afterQuery(inner)
    assertSame(ts, P.typeEvaluationLocation)
    listener.afterQuery(outer)
    assertNull(P.typeEvaluationLocation)
    P.withTypeEvaluationLocation(js) {
      // A query that starts over a location set elsewhere leaves that location in place when it
      // ends.
      listener.beforeQuery(outer)
      listener.afterQuery(outer)
      assertSame(js, P.typeEvaluationLocation)
    }
  }

  @Test
  fun `job 12 reference host is the location for JavaScript symbols only, a mismatched pop is logged`() {
    val listener = ExampleHost.instances(PsiPolySymbolReferenceProviderListener::class.java).single()
    val host = object : PsiExternalReferenceHost, PsiElement by js {}
    fun symbol(context: PsiElement) = object : PolySymbol { override val psiContext = context }
    P.withTypeEvaluationLocation(js) {
      // The ts file is TypeScript, so the symbol has a JavaScript context, and the host displaces
      // js until the matching after call.
      listener.beforeProvideReferences(host, symbol(ts))
      assertSame(host, P.typeEvaluationLocation)
      listener.afterProvideReferences(host, symbol(ts))
      assertSame(js, P.typeEvaluationLocation)
      // tsconfig.json has a json extension, so there is no JavaScript context and nothing is
      // pushed.
      listener.beforeProvideReferences(host, symbol(tsConfig))
      assertSame(js, P.typeEvaluationLocation)
      // An after call with nothing pushed keeps js and logs the one error counted below.
      listener.afterProvideReferences(host, symbol(ts))
      assertSame(js, P.typeEvaluationLocation)
    }
    assertEquals(1, logged.size)
  }

  init {
    logged.clear()
  }

  companion object {
    private val logged = mutableListOf<String>()
    /**
     * Held in a field so that this logger and its handler are not garbage-collected; records from
     * loggers named under this package reach the handler through parent propagation.
     */
    private val log = Logger.getLogger("com.intellij.lang.javascript.evaluation")

    init {
      log.addHandler(object : Handler() {
        override fun publish(record: LogRecord) { logged += record.message }
        override fun flush() {}
        override fun close() {}
      })
    }
  }
}
