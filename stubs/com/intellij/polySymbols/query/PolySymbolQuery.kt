// Stand-in for the host IDE platform, which is not to be had here.
package com.intellij.polySymbols.query

import com.intellij.psi.PsiElement

class PolySymbolQueryExecutor(val location: PsiElement?)

class PolySymbolQueryParams(val queryExecutor: PolySymbolQueryExecutor)

/** Fired by the host before and after each poly-symbol query. */
interface PolySymbolQueryExecutorListener {
  fun beforeQuery(queryParams: PolySymbolQueryParams)

  fun afterQuery(queryParams: PolySymbolQueryParams)
}
