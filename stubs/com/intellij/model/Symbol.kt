// Stand-in for the host IDE platform, which is not to be had here.
package com.intellij.model

/**
 * Empty here, whereas the platform's Symbol requires createPointer.
 */
interface Symbol
