package fleet.com.intellij.lang.sass.syntax.lexing

import com.intellij.platform.syntax.SyntaxElementType

import fleet.com.intellij.lang.scss.syntax.lexing._ScssLexer

/**
 * Scanner for the indented syntax, built on the SCSS one. Each line break is an EOL, after which
 * the lexer is in the line-start state LINE_START, where the line's leading blanks become one
 * INDENT. A comment that opens a line also takes the following lines indented deeper than that
 * line. A `+` that opens a line and touches a name is INCLUDE, and a `-` touching a digit, where it
 * cannot be a binary minus, is part of the NUMBER.
 */
internal class _SassLexer : _ScssLexer() {
  /** The length of the INDENT that opened the current line, 0 without one. */
  private var lineIndent: Int = 0
  /** Whether a token other than whitespace or a comment has been read on the current line. */
  private var lineHasToken: Boolean = false

  override val underscore: SyntaxElementType get() = SassTokenTypes.UNDERSCORE

  /** Forgets the interpolations and strings still open, as at a line break. */
  fun clearOnReset() {
    stateStack.clear()
    lineIndent = 0
    lineHasToken = false
  }

  override fun wordType(word: String): SyntaxElementType? = if (word == "only") SassTokenTypes.ONLY else super.wordType(word)

  override fun lexToken(): SyntaxElementType {
    if (yystate() == LINE_START) {
      popState()
      lineIndent = 0
      lineHasToken = false
      if (isBlank(buffer[pos])) {
        skipWhile { isBlank(it) }
        lineIndent = pos - tokenStart
        return SassTokenTypes.INDENT
      }
    }
    val c = buffer[pos]
    if (isLineBreak(c)) {
      pos += if (c == '\r' && charAt(pos + 1) == '\n') 2 else 1
      clearOnReset()
      yybegin(LINE_START)
      return SassTokenTypes.EOL
    }
    if (yystate() != YYINITIAL) return super.lexToken()
    when {
      isBlank(c) -> {
        skipWhile { isBlank(it) }
        return SassTokenTypes.WHITE_SPACE
      }
      c == '/' && charAt(pos + 1) == '/' -> return lexComment(SassTokenTypes.SILENT_COMMENT)
      c == '/' && charAt(pos + 1) == '*' -> return lexComment(SassTokenTypes.LOUD_COMMENT)
    }
    val lineStart = !lineHasToken
    lineHasToken = true
    val next = charAt(pos + 1)
    return when {
      c == '+' && lineStart && (isNameStart(next) || next == '-') -> {
        pos++
        SassTokenTypes.INCLUDE
      }
      c == '-' && (isDigit(next) || next == '.' && isDigit(charAt(pos + 2))) && startsOperand() -> {
        pos++
        lexNumber()
      }
      else -> lexCode(c)
    }
  }

  /** Whether a `-` at pos starts an operand: it follows no name, number or closing bracket. */
  private fun startsOperand(): Boolean {
    val before = if (pos > 0) buffer[pos - 1] else ' '
    return !isNameChar(before) && before != ')' && before != ']' && before != '}'
  }

  /**
   * A silent or loud comment up to the end of its line, or a loud one to its closing star-slash
   * on that line. One that opens its line also spans the following lines indented deeper than it,
   * blank lines between them included; a closing star-slash on such a line ends it there.
   */
  private fun lexComment(type: SyntaxElementType): SyntaxElementType {
    val loud = type === SassTokenTypes.LOUD_COMMENT
    var lineEnd = lineEndFrom(pos)
    if (loud) {
      val close = indexOf("*/", pos + 2, lineEnd)
      if (close >= 0) {
        pos = close + 2
        return type
      }
    }
    pos = lineEnd
    if (lineHasToken) return type
    while (lineEnd < end) {
      val next = lineEnd + if (buffer[lineEnd] == '\r' && charAt(lineEnd + 1) == '\n') 2 else 1
      var textStart = next
      while (textStart < end && isBlank(buffer[textStart])) textStart++
      if (textStart < end && isLineBreak(buffer[textStart])) {
        lineEnd = textStart
        continue
      }
      if (textStart >= end || textStart - next <= lineIndent) break
      lineEnd = lineEndFrom(textStart)
      val close = if (loud) indexOf("*/", textStart, lineEnd) else -1
      if (close >= 0) {
        pos = close + 2
        break
      }
      pos = lineEnd
    }
    return type
  }

  private fun lineEndFrom(from: Int): Int {
    var i = from
    while (i < end && !isLineBreak(buffer[i])) i++
    return i
  }

  companion object {
    /** The line-start state: leading blanks become INDENT, then the state pushed before it resumes. */
    const val LINE_START: Int = 14
  }
}
