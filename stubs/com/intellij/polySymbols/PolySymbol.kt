// Stand-in for the host IDE platform, which is not to be had here.
package com.intellij.polySymbols

import com.intellij.model.Symbol
import com.intellij.psi.PsiElement

interface PolySymbol : Symbol {
  val psiContext: PsiElement?
}
