/*
 * Declares the application service contract for running a block with a type-evaluation location
 * set, in a value-returning supplier form and a runnable form.
 */
package com.intellij.lang.javascript.evaluation

import com.intellij.psi.PsiElement
import java.util.function.Supplier

object JSTypeEvaluationLocationProviderFacade {

  /**
   * The application service that sets the location for evaluation of types.
   */
  interface Service {
    fun <T> withTypeEvaluationLocation(location: PsiElement?, supplier: Supplier<T>): T

    fun withTypeEvaluationLocation(location: PsiElement?, runnable: Runnable)
  }
}
