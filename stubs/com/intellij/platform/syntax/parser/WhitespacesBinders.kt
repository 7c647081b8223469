// Stand-in for the syntax library's edge binders (com.intellij.platform.syntax.parser).
package com.intellij.platform.syntax.parser

import com.intellij.platform.syntax.SyntaxElementType

/**
 * Decides where a node's edge falls in the run of whitespace and comment tokens next to it.
 * tokens is that run in text order; the result is an index into it: a left edge starts at
 * tokens[result], a right edge ends before tokens[result].
 */
interface WhitespacesAndCommentsBinder {
  fun interface TokenTextGetter {
    fun get(index: Int): CharSequence
  }

  fun getEdgePosition(tokens: List<SyntaxElementType>, atStreamEdge: Boolean, getter: TokenTextGetter): Int
}

object WhitespacesBinders {
  private val DEFAULT_LEFT = object : WhitespacesAndCommentsBinder {
    override fun getEdgePosition(tokens: List<SyntaxElementType>, atStreamEdge: Boolean, getter: WhitespacesAndCommentsBinder.TokenTextGetter): Int = tokens.size
  }
  private val DEFAULT_RIGHT = object : WhitespacesAndCommentsBinder {
    override fun getEdgePosition(tokens: List<SyntaxElementType>, atStreamEdge: Boolean, getter: WhitespacesAndCommentsBinder.TokenTextGetter): Int = 0
  }

  /** Leading whitespace and comments stay outside the node. */
  fun defaultLeftBinder(): WhitespacesAndCommentsBinder = DEFAULT_LEFT

  /** Trailing whitespace and comments stay outside the node. */
  fun defaultRightBinder(): WhitespacesAndCommentsBinder = DEFAULT_RIGHT

  /** All leading whitespace and comments go inside the node. */
  fun greedyLeftBinder(): WhitespacesAndCommentsBinder = DEFAULT_RIGHT

  /** All trailing whitespace and comments go inside the node. */
  fun greedyRightBinder(): WhitespacesAndCommentsBinder = DEFAULT_LEFT
}
