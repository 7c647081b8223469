// Stand-in for the syntax library's lexer interface (com.intellij.platform.syntax.lexer.Lexer).
package com.intellij.platform.syntax.lexer

import com.intellij.platform.syntax.SyntaxElementType

/** After start, the current token is at tokenStart..tokenEnd; tokenType is null at the end. */
interface Lexer {
  fun start(buffer: CharSequence, startOffset: Int = 0, endOffset: Int = buffer.length, initialState: Int = 0)

  val tokenType: SyntaxElementType?
  val tokenStart: Int
  val tokenEnd: Int
  val state: Int

  fun advance()
}
