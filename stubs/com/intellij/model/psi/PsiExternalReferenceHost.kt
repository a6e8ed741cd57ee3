// Stand-in for the host IDE platform, which is not to be had here.
package com.intellij.model.psi

import com.intellij.psi.PsiElement

/** An element that hosts references. */
interface PsiExternalReferenceHost : PsiElement
