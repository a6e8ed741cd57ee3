/*
 * Finds the closest tsconfig.json by climbing from a file's directory through its ancestors, and
 * wraps the first match.
 */
package com.intellij.lang.typescript.tsconfig

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

class TypeScriptConfig(val configFile: VirtualFile)

object TypeScriptConfigUtil {
  /**
   * The first directory holding exactly this name wins, so a nested config shadows any further up.
   */
  private const val TSCONFIG_JSON = "tsconfig.json"

  /**
   * The nearest tsconfig.json in the directory of [file] or above it, or null where there is none.
   */
  @JvmStatic
  fun getPreferableConfig(file: PsiFile, withDefaultConfig: Boolean): TypeScriptConfig? =
    generateSequence(file.virtualFile.parent) { it.parent }
      .firstNotNullOfOrNull { it.findChild(TSCONFIG_JSON) }
      ?.let(::TypeScriptConfig)
}
