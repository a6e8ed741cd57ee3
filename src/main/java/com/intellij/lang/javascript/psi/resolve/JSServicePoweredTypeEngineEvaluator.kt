/*
 * A single eagerly created instance answers for each location by checking the extension of that
 * location's containing file.
 */
package com.intellij.lang.javascript.psi.resolve

import com.intellij.psi.PsiElement

/**
 * Decides where the service-powered type engine evaluates types: in TypeScript files only.
 */
class JSServicePoweredTypeEngineEvaluator private constructor() {

  fun isTypeEvaluationEnabled(location: PsiElement): Boolean =
    location.containingFile.virtualFile.extension in TYPESCRIPT_EXTENSIONS

  companion object {
    /**
     * Internal so that JS_EXTENSIONS in this module reuses the same set.
     */
    internal val TYPESCRIPT_EXTENSIONS = setOf("ts", "tsx", "mts", "cts")
    /**
     * The private constructor makes this the only instance.
     */
    private val instance = JSServicePoweredTypeEngineEvaluator()

    @JvmStatic
    fun getInstance(): JSServicePoweredTypeEngineEvaluator = instance
  }
}
