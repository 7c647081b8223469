package fleet.com.intellij.lang.utils

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.SyntaxElementTypeSet
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder

import fleet.com.intellij.lang.css.syntax.CssSyntaxBundle

/**
 * Base of the parsers for indentation-based syntaxes. It wraps a SyntaxTreeBuilder with token and
 * marker primitives and tracks the line structure: whether the current token opens a line, and the
 * indent of the line it is on, read from the indent and end-of-line tokens that the builder skips
 * as whitespace.
 */
abstract class AbstractIndentParser(protected val builder: SyntaxTreeBuilder) {

  /** The token holding the whitespace that opens a line. */
  protected abstract val indentElementType: SyntaxElementType

  /** The line-break token. */
  protected abstract val eolElementType: SyntaxElementType

  @JvmName("eolElementTypeFun")
  protected fun getEolElementType(): SyntaxElementType = eolElementType

  private var newLine: Boolean = true

  /**
   * True when the current token is the first on its line: only whitespace and comments stand
   * between it and a line break or the start of the text.
   */
  val isNewLine: Boolean
    @JvmName("isNewLineProperty") get() = newLine

  fun isNewLine(): Boolean = newLine

  /** The length of the indent token that opens the current line; 0 when the line has none. */
  protected var currentIndent: Int = 0
    private set

  /** Parses the whole text as root; parseRoot makes the root node. */
  fun parse(root: SyntaxElementType) {
    newLine = true
    recalculateCurrentIndent()
    parseRoot(root)
  }

  protected abstract fun parseRoot(root: SyntaxElementType)

  /** Reads the indent of the current line again from the raw tokens before the current one. */
  protected fun recalculateCurrentIndent() {
    var steps = 0
    while (true) {
      val previous = builder.rawLookup(steps - 1)
      if (previous == null || previous == eolElementType) break
      steps--
    }
    currentIndent = if (builder.rawLookup(steps) == indentElementType) builder.rawTokenTypeStart(steps + 1) - builder.rawTokenTypeStart(steps) else 0
  }

  val tokenType: SyntaxElementType?
    get() = builder.tokenType

  /** The current token's text; empty at the end. */
  protected val tokenText: String
    get() = builder.tokenText ?: ""

  protected val currentOffset: Int
    get() = builder.currentOffset

  protected fun eof(): Boolean = builder.eof()

  /** Moves to the next token; the line state changes when a line break lies between the two. */
  protected fun advance() {
    if (eof()) return
    val tokenEnd = builder.rawTokenTypeStart(1)
    builder.advanceLexer()
    newLine = false
    var steps = -1
    while (builder.rawTokenTypeStart(steps) >= tokenEnd) {
      if (builder.rawLookup(steps) == eolElementType) {
        newLine = true
        break
      }
      steps--
    }
    if (newLine) recalculateCurrentIndent()
  }

  protected fun lookAhead(steps: Int): SyntaxElementType? = builder.lookAhead(steps)

  protected fun rawLookup(steps: Int): SyntaxElementType? = builder.rawLookup(steps)

  /**
   * With mayBeRolledBack, the marker keeps the line state of its position, and rollbackTo restores
   * it.
   */
  protected fun mark(mayBeRolledBack: Boolean = false): SyntaxTreeBuilder.Marker =
    if (mayBeRolledBack) RollbackMarker(builder.mark(), newLine, currentIndent) else builder.mark()

  protected fun done(marker: SyntaxTreeBuilder.Marker, type: SyntaxElementType) {
    marker.done(type)
  }

  protected fun drop(marker: SyntaxTreeBuilder.Marker) {
    marker.drop()
  }

  protected fun rollbackTo(marker: SyntaxTreeBuilder.Marker) {
    marker.rollbackTo()
    if (marker is RollbackMarker) {
      newLine = marker.newLine
      currentIndent = marker.indent
    }
  }

  /** An empty error node with message at the current position. */
  protected fun error(message: String) {
    builder.error(message)
  }

  /** Consumes the token if it is type; otherwise reports message and consumes nothing. */
  protected fun expect(type: SyntaxElementType, message: String): Boolean {
    if (tokenType == type) {
      advance()
      return true
    }
    error(message)
    return false
  }

  /** Reports the rest of the line, if anything is left on it, as one error. */
  protected fun expectEolOrEof() {
    if (!eof() && !isNewLine) errorUntilEol(CssSyntaxBundle.message("parsing.error.end.of.line.expected"))
  }

  /** Wraps the tokens up to one in types, a line break or the end in one error. */
  protected fun errorUntil(types: SyntaxElementTypeSet, message: String) {
    val marker = mark()
    advanceUntil(types)
    marker.error(message)
  }

  /** Wraps the rest of the line in one error; at a line start the error is empty. */
  protected fun errorUntilEol(message: String) {
    val marker = mark()
    advanceUntilEol()
    marker.error(message)
  }

  /** Wraps everything up to the end of the text in one error. */
  protected fun errorUntilEof() {
    val marker = mark()
    while (!eof()) advance()
    marker.error(CssSyntaxBundle.message("parsing.error.unexpected.token"))
  }

  /** Consumes tokens until one in types, a line break or the end; the stop token stays. */
  protected fun advanceUntil(types: SyntaxElementTypeSet) {
    while (!eof() && !isNewLine && !currentTokenIn(types)) advance()
  }

  protected fun advanceUntilEol() {
    while (!eof() && !isNewLine) advance()
  }

  protected fun currentTokenIn(vararg types: SyntaxElementType): Boolean = tokenIn(tokenType, *types)

  protected fun currentTokenIn(types: SyntaxElementTypeSet): Boolean = types.containsNullable(tokenType)

  private class RollbackMarker(marker: SyntaxTreeBuilder.Marker, val newLine: Boolean, val indent: Int) : SyntaxTreeBuilder.Marker by marker

  companion object {
    fun tokenIn(type: SyntaxElementType?, vararg types: SyntaxElementType): Boolean = type != null && type in types
  }
}
