// The example host: it does the host IDE's part for the plug-in, beside the stand-in for the host IDE platform.
package host

import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.polySymbols.query.PolySymbolQueryExecutor
import com.intellij.polySymbols.query.PolySymbolQueryExecutorListener
import com.intellij.polySymbols.query.PolySymbolQueryParams
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object ExampleHost {

  /** Each service and listener that META-INF/plugin.xml registers, created by its class name, by the type it is registered for. */
  private val registered: Map<Class<*>, List<Any>> by lazy {
    // All registered services and listeners are instantiated together on first lookup, whereas the
    // platform creates each application service lazily on first request.
    val descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(javaClass.getResourceAsStream("/META-INF/plugin.xml"))
    // Only these two tag kinds are read; other plugin.xml declarations are ignored here, unlike
    // the platform.
    fun create(tag: String, type: String, implementation: String) = descriptor.getElementsByTagName(tag).let { nodes ->
      (0 until nodes.length).map { nodes.item(it) as Element }
    }.map { Class.forName(it.getAttribute(type)) to Class.forName(it.getAttribute(implementation)).getDeclaredConstructor().newInstance() }
    (create("applicationService", "serviceInterface", "serviceImplementation") + create("listener", "topic", "class"))
      .groupBy({ it.first }, { it.second })
  }

  fun <T> instances(type: Class<T>): List<T> = registered[type].orEmpty().map(type::cast)

  /** For each path, runs a poly-symbol query located at that file and prints what the plug-in finds for it. */
  @JvmStatic
  fun main(args: Array<String>) {
    val project = Project()
    val listeners = instances(PolySymbolQueryExecutorListener::class.java)
    for (path in args) {
      val file = project.psiManager.findFile(VirtualFile(File(path)))
      if (file == null) {
        println("$path: no such file")
        continue
      }
      val queryParams = PolySymbolQueryParams(PolySymbolQueryExecutor(file))
      listeners.forEach { it.beforeQuery(queryParams) }
      val tsConfig = JSTypeEvaluationLocationProvider.typeEvaluationConfigPath ?: "no tsconfig"
      val engine = if (JSTypeEvaluationLocationProvider.isBuiltInTypeEngineForced()) "built-in type engine forced" else "not forced"
      println("$path: $tsConfig, $engine")
      listeners.forEach { it.afterQuery(queryParams) }
    }
  }
}
