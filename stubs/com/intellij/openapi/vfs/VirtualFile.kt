// Stand-in for the host IDE platform, which is not to be had here.
package com.intellij.openapi.vfs

import java.io.File

/** A file on the local disk. */
class VirtualFile(file: File) {
  private val file = file.absoluteFile.normalize()

  val path: String get() = file.path
  /**
   * Empty when the name has no dot, where the platform's VirtualFile gives null.
   */
  val extension: String get() = file.extension
  val parent: VirtualFile? get() = file.parentFile?.let(::VirtualFile)
  val isValid: Boolean get() = file.exists()
  val isDirectory: Boolean get() = file.isDirectory

  fun findChild(name: String): VirtualFile? = File(file, name).takeIf { it.exists() }?.let(::VirtualFile)
}
