// Stand-in for the host IDE platform, which is not to be had here.
package com.intellij.polySymbols.references

import com.intellij.model.Symbol
import com.intellij.model.psi.PsiExternalReferenceHost

/** Fired by the host around providing references to a symbol. */
interface PsiPolySymbolReferenceProviderListener {
  fun beforeProvideReferences(referenceHost: PsiExternalReferenceHost, targetSymbol: Symbol?)

  fun afterProvideReferences(referenceHost: PsiExternalReferenceHost, targetSymbol: Symbol?)
}
