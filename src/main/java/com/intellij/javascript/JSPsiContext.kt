/*
 * Gives a symbol's PSI context only for a poly symbol whose file has a JavaScript or TypeScript
 * extension, matched exactly and case-sensitively.
 */
package com.intellij.javascript

import com.intellij.lang.javascript.psi.resolve.JSServicePoweredTypeEngineEvaluator.Companion.TYPESCRIPT_EXTENSIONS
import com.intellij.model.Symbol
import com.intellij.polySymbols.PolySymbol
import com.intellij.psi.PsiElement

/**
 * The TypeScript extensions are joined in, so a TypeScript file also counts as a JavaScript
 * context here.
 */
private val JS_EXTENSIONS = setOf("js", "jsx", "mjs", "cjs") + TYPESCRIPT_EXTENSIONS

/**
 * The PSI context of a poly symbol where it lies in a JavaScript or TypeScript file, null for any other symbol.
 */
fun Symbol.jsPsiContext(): PsiElement? =
  (this as? PolySymbol)?.psiContext?.takeIf { it.containingFile.virtualFile.extension in JS_EXTENSIONS }
