/*
 * Adapts the generated _SassLexer to FlexLexer. Every call passes straight through except reset,
 * which also clears the delegate's extra state and, only when lexing begins at offset 0, pushes
 * LINE_START.
 */
package fleet.com.intellij.lang.sass.syntax.lexing

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.util.lexer.FlexLexer

internal class InnerLexer(private val delegate: _SassLexer) : FlexLexer {
  override fun reset(buffer: CharSequence, start: Int, end: Int, initialState: Int) {
    delegate.reset(buffer, start, end, initialState)
    // This runs after delegate.reset. A restart from a nonzero start keeps the caller's
    // initialState and pushes nothing.
    delegate.clearOnReset()
    if (start == 0) {
      // at the start of the buffer, enter the lexer's initial state
      delegate.pushStateAndBegin(_SassLexer.LINE_START)
    }
  }

  override fun yybegin(newState: Int) {
    delegate.yybegin(newState)
  }

  override fun yystate(): Int {
    return delegate.yystate()
  }

  override val tokenStart: Int
    get() = delegate.tokenStart
  override val tokenEnd: Int
    get() = delegate.tokenEnd

  override fun advance(): SyntaxElementType? {
    return delegate.advance()
  }
}
