// Stand-in for the syntax library's FlexLexer, FlexAdapter and MergingLexerAdapter
// (com.intellij.platform.syntax.util.lexer), written from the project's callers.
package com.intellij.platform.syntax.util.lexer

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.SyntaxElementTypeSet
import com.intellij.platform.syntax.lexer.Lexer

interface FlexLexer {
  fun reset(buffer: CharSequence, start: Int, end: Int, initialState: Int)
  fun yybegin(newState: Int)
  fun yystate(): Int
  val tokenStart: Int
  val tokenEnd: Int

  /** The next token's type, or null at the end of the input. */
  fun advance(): SyntaxElementType?
}

open class FlexAdapter(private val flex: FlexLexer) : Lexer {
  override var tokenType: SyntaxElementType? = null
  override var state: Int = 0
  override val tokenStart: Int get() = flex.tokenStart
  override val tokenEnd: Int get() = flex.tokenEnd

  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    flex.reset(buffer, startOffset, endOffset, initialState)
    advance()
  }

  override fun advance() {
    state = flex.yystate()
    tokenType = flex.advance()
  }
}

/** Each run of consecutive tokens of one type in tokenSet comes out as one token. */
open class MergingLexerAdapter(private val original: Lexer, private val tokenSet: SyntaxElementTypeSet) : Lexer {
  override var tokenType: SyntaxElementType? = null
  override var tokenStart: Int = 0
  override var tokenEnd: Int = 0
  override var state: Int = 0

  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    original.start(buffer, startOffset, endOffset, initialState)
    advance()
  }

  override fun advance() {
    val type = original.tokenType
    tokenType = type
    tokenStart = original.tokenStart
    state = original.state
    if (type == null) {
      tokenEnd = tokenStart
      return
    }
    tokenEnd = original.tokenEnd
    original.advance()
    if (type in tokenSet) {
      while (original.tokenType === type) {
        tokenEnd = original.tokenEnd
        original.advance()
      }
    }
  }
}
