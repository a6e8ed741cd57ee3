// Stand-in for the host IDE platform, which is not to be had here.
package com.intellij.openapi.project

import com.intellij.psi.PsiManager
import com.intellij.psi.util.CachedValuesManager

class Project {
  val psiManager = PsiManager(this)
  internal val cachedValuesManager = CachedValuesManager()
}
