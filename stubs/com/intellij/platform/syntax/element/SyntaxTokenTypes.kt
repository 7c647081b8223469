// Stand-in for the syntax library's shared token types (com.intellij.platform.syntax.element).
package com.intellij.platform.syntax.element

import com.intellij.platform.syntax.SyntaxElementType

object SyntaxTokenTypes {
  @JvmField val BAD_CHARACTER: SyntaxElementType = SyntaxElementType("BAD_CHARACTER")

  /** The type of the nodes that markers complete with error(message). */
  @JvmField val ERROR_ELEMENT: SyntaxElementType = SyntaxElementType("ERROR_ELEMENT")
}
