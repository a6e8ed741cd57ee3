// Stand-in for the host IDE platform, which is not to be had here.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

interface PsiElement {
  val containingFile: PsiFile
  val project: Project
  val manager: PsiManager
  val isValid: Boolean
}

/** An element that is valid while its file exists. */
class PsiFile internal constructor(val virtualFile: VirtualFile, override val manager: PsiManager) : PsiElement {
  override val containingFile: PsiFile get() = this
  override val project: Project get() = manager.project
  override val isValid: Boolean get() = virtualFile.isValid
}

/** Gives one PsiFile per existing file, the same one each time. */
class PsiManager(val project: Project) {
  private val files = ConcurrentHashMap<String, PsiFile>()

  fun findFile(file: VirtualFile): PsiFile? =
    if (!file.isValid || file.isDirectory) null else files.computeIfAbsent(file.path) { PsiFile(file, this) }
}
