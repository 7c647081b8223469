package fleet.com.intellij.lang.scss.syntax.lexing

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.util.lexer.FlexLexer

import fleet.com.intellij.lang.css.syntax.CssElementTypes

/**
 * Hand-written scanner that turns SCSS text into CSS and SCSS tokens. Whitespace, line breaks
 * included, is one CSS_WHITE_SPACE token per run. The state stack follows interpolations: `#{`
 * pushes the state it opens in (code or a string) and the `}` that closes it pops back to it, so
 * strings come out as chunks split around their interpolations. The indented syntax's scanner
 * builds on this one.
 */
internal open class _ScssLexer : FlexLexer {
  protected var buffer: CharSequence = ""
  protected var end: Int = 0
  /** Where the next token starts. */
  protected var pos: Int = 0
  protected val stateStack: ArrayList<Int> = ArrayList()
  private var state: Int = YYINITIAL
  private var afterElse: Boolean = false

  final override var tokenStart: Int = 0
    private set
  final override var tokenEnd: Int = 0
    private set

  /** The type of a standalone `_`. */
  protected open val underscore: SyntaxElementType get() = ScssTokenTypes.UNDERSCORE

  override fun reset(buffer: CharSequence, start: Int, end: Int, initialState: Int) {
    this.buffer = buffer
    this.end = end
    pos = start
    tokenStart = start
    tokenEnd = start
    state = initialState
    stateStack.clear()
    afterElse = false
  }

  override fun yybegin(newState: Int) {
    state = newState
  }

  override fun yystate(): Int = state

  fun pushStateAndBegin(newState: Int) {
    stateStack.add(state)
    state = newState
  }

  /** Returns to the state saved by the last push; with none saved, to YYINITIAL. */
  protected fun popState() {
    state = stateStack.removeLastOrNull() ?: YYINITIAL
  }

  override fun advance(): SyntaxElementType? {
    tokenStart = pos
    if (pos >= end) {
      tokenEnd = pos
      return null
    }
    val type = lexToken()
    tokenEnd = pos
    return type
  }

  /** Reads one token from pos, moving pos past it by at least one character. */
  protected open fun lexToken(): SyntaxElementType {
    when (state) {
      DOUBLE_QUOTED -> return lexStringChunk('"')
      SINGLE_QUOTED -> return lexStringChunk('\'')
      URL_BODY -> return lexUrlBody()
    }
    val c = buffer[pos]
    return when {
      isWhitespace(c) -> {
        skipWhile { isWhitespace(it) }
        CssElementTypes.CSS_WHITE_SPACE
      }
      c == '/' && charAt(pos + 1) == '/' -> {
        skipWhile { !isLineBreak(it) }
        ScssTokenTypes.COMMENT
      }
      c == '/' && charAt(pos + 1) == '*' -> {
        val close = indexOf("*/", pos + 2, end)
        pos = if (close < 0) end else close + 2
        CssElementTypes.CSS_COMMENT
      }
      else -> lexCode(c)
    }
  }

  /** Any token that is neither whitespace nor a comment, starting with c at pos. */
  protected fun lexCode(c: Char): SyntaxElementType {
    val type = lexCodeToken(c)
    afterElse = type === ScssTokenTypes.ELSE
    return type
  }

  /** The word operators; a name that is none of them is an identifier. */
  protected open fun wordType(word: String): SyntaxElementType? = when (word) {
    "and" -> ScssTokenTypes.AND
    "or" -> ScssTokenTypes.OR
    "not" -> ScssTokenTypes.NOT
    else -> null
  }

  private fun lexCodeToken(c: Char): SyntaxElementType {
    val next = charAt(pos + 1)
    when {
      c == '"' || c == '\'' -> {
        pos++
        yybegin(if (c == '"') DOUBLE_QUOTED else SINGLE_QUOTED)
        return lexStringChunk(c)
      }
      isDigit(c) || c == '.' && isDigit(next) -> return lexNumber()
      (c == 'u' || c == 'U') && next == '+' && (isHexDigit(charAt(pos + 2)) || charAt(pos + 2) == '?') -> {
        pos += 2
        skipWhile { isHexDigit(it) || it == '?' }
        if (charAt(pos) == '-' && isHexDigit(charAt(pos + 1))) {
          pos++
          skipWhile { isHexDigit(it) }
        }
        return CssElementTypes.CSS_UNICODE_RANGE
      }
      c == '_' && !isNameChar(next) -> {
        pos++
        return underscore
      }
      isNameStart(c) || c == '\\' && isEscaped(next) || c == '-' && (isNameStart(next) || next == '-') -> return lexName()
      c == '#' -> {
        pos++
        return when {
          next == '{' -> {
            pos++
            pushStateAndBegin(YYINITIAL)
            ScssTokenTypes.INTERPOLATION_PREFIX
          }
          next == '#' && charAt(pos + 1) == '{' -> ScssTokenTypes.HASH_SIGN
          isNameChar(next) -> {
            skipName()
            CssElementTypes.CSS_HASH
          }
          else -> CssElementTypes.CSS_BAD_CHARACTER
        }
      }
      c == '$' && isNameChar(next) -> {
        pos++
        skipName()
        return ScssTokenTypes.VARIABLE
      }
      c == '@' && (isNameStart(next) || next == '-') -> {
        pos++
        val word = skipName()
        if (word == "else") return ScssTokenTypes.ELSE
        return AT_KEYWORDS[word.lowercase()] ?: CssElementTypes.CSS_ATKEYWORD
      }
      c == '!' && next != '=' -> {
        pos++
        if (isNameStart(next)) {
          val flagEnd = nameEnd(pos)
          val flag = FLAGS[buffer.subSequence(pos, flagEnd).toString().lowercase()]
          if (flag != null) {
            pos = flagEnd
            return flag
          }
        }
        return CssElementTypes.CSS_BAD_CHARACTER
      }
      c == '}' && stateStack.isNotEmpty() -> {
        pos++
        popState()
        return ScssTokenTypes.INTERPOLATION_SUFFIX
      }
    }
    if (next == '=') {
      val type = when (c) {
        '=' -> ScssTokenTypes.EQQ
        '!' -> ScssTokenTypes.NEQ
        '>' -> CssElementTypes.CSS_GE
        '<' -> CssElementTypes.CSS_LE
        '^' -> CssElementTypes.CSS_BEGINS_WITH
        '$' -> CssElementTypes.CSS_ENDS_WITH
        '*' -> CssElementTypes.CSS_CONTAINS
        '~' -> CssElementTypes.CSS_INCLUDES
        '|' -> CssElementTypes.CSS_DASHMATCH
        else -> null
      }
      if (type != null) {
        pos += 2
        return type
      }
    }
    pos++
    return SINGLE_CHARACTERS[c] ?: CssElementTypes.CSS_BAD_CHARACTER
  }

  /** A name at pos: a function name glued to `(`, `url(` or `expression(`, a word operator, or an identifier. */
  private fun lexName(): SyntaxElementType {
    val word = skipName()
    if (afterElse && word == "if") return ScssTokenTypes.IF
    if (charAt(pos) == '(') {
      return when (word.lowercase()) {
        "url" -> {
          if (isRawUrl(pos + 1)) yybegin(URL_BODY)
          CssElementTypes.CSS_URI_START
        }
        "expression" -> CssElementTypes.CSS_EXPRESSION
        else -> CssElementTypes.CSS_FUNCTION_TOKEN
      }
    }
    return wordType(word) ?: CssElementTypes.CSS_IDENT
  }

  /**
   * True when the `url(` body starting at from is unquoted text, interpolations allowed within it,
   * up to a `)` on the same line. A variable, or interpolations with no text beside them, are not.
   */
  private fun isRawUrl(from: Int): Boolean {
    var i = from
    var text = false
    while (i < end && isBlank(buffer[i])) i++
    if (i >= end || buffer[i] == '"' || buffer[i] == '\'' || buffer[i] == '$' || buffer[i] == ')') return false
    while (i < end && buffer[i] != ')' && !isLineBreak(buffer[i])) {
      if (buffer[i] == '#' && charAt(i + 1) == '{') i = interpolationEnd(i)
      else text = !isBlank(buffer[i++]) || text
    }
    return charAt(i) == ')' && text
  }

  /** The index after the `}` that closes the interpolation at from, nested ones counted; a line break or the end stops it. */
  private fun interpolationEnd(from: Int): Int {
    var i = from + 1
    var depth = 0
    do {
      if (buffer[i] == '{') depth++ else if (buffer[i] == '}') depth--
      i++
    } while (depth > 0 && i < end && !isLineBreak(buffer[i]))
    return i
  }

  /** Inside `url(`, whose `)` is on the same line: the parenthesis, blanks, the unquoted body as CSS_URL, and the closing `)`. */
  private fun lexUrlBody(): SyntaxElementType {
    val c = buffer[pos]
    return when {
      c == '(' -> {
        pos++
        CssElementTypes.CSS_LPAREN
      }
      c == ')' -> {
        pos++
        yybegin(YYINITIAL)
        CssElementTypes.CSS_RPAREN
      }
      isBlank(c) -> {
        skipWhile { isBlank(it) }
        CssElementTypes.CSS_WHITE_SPACE
      }
      else -> {
        while (pos < end && buffer[pos] != ')' && !isWhitespace(buffer[pos])) {
          pos = if (buffer[pos] == '#' && charAt(pos + 1) == '{') interpolationEnd(pos) else pos + 1
        }
        CssElementTypes.CSS_URL
      }
    }
  }

  /**
   * A piece of the string closed by quote, from pos up to and including the quote, or up to an
   * interpolation or the end of the line. At an interpolation that opens the piece, its prefix.
   */
  private fun lexStringChunk(quote: Char): SyntaxElementType {
    while (pos < end) {
      val c = buffer[pos]
      when {
        c == quote -> {
          pos++
          yybegin(YYINITIAL)
          return CssElementTypes.CSS_STRING_TOKEN
        }
        c == '#' && charAt(pos + 1) == '{' -> {
          if (pos > tokenStart) return CssElementTypes.CSS_STRING_TOKEN
          pos += 2
          pushStateAndBegin(YYINITIAL)
          return ScssTokenTypes.INTERPOLATION_PREFIX
        }
        isLineBreak(c) -> break
        c == '\\' && pos + 1 < end && !isLineBreak(buffer[pos + 1]) -> pos += 2
        else -> pos++
      }
    }
    // An unclosed string ends with its line.
    yybegin(YYINITIAL)
    return if (pos > tokenStart) CssElementTypes.CSS_STRING_TOKEN else lexToken()
  }

  /** Digits with an optional fraction; the unit after them is a separate token. */
  protected fun lexNumber(): SyntaxElementType {
    skipWhile { isDigit(it) }
    if (charAt(pos) == '.' && isDigit(charAt(pos + 1))) {
      pos++
      skipWhile { isDigit(it) }
    }
    return CssElementTypes.CSS_NUMBER
  }

  /** Moves pos past the name that starts there and returns it. */
  private fun skipName(): String {
    val start = pos
    pos = nameEnd(pos)
    return buffer.subSequence(start, pos).toString()
  }

  private fun nameEnd(from: Int): Int {
    var i = from
    while (i < end) {
      val c = buffer[i]
      i += when {
        c == '\\' && isEscaped(charAt(i + 1)) -> 2
        isNameChar(c) -> 1
        else -> return i
      }
    }
    return i
  }

  protected fun skipWhile(condition: (Char) -> Boolean) {
    while (pos < end && condition(buffer[pos])) pos++
  }

  protected fun charAt(index: Int): Char = if (index < end) buffer[index] else '\u0000'

  protected fun indexOf(text: String, from: Int, to: Int): Int {
    var i = from
    while (i + text.length <= to) {
      if (buffer.regionMatches(i, text, 0, text.length)) return i
      i++
    }
    return -1
  }

  protected fun isNameStart(c: Char): Boolean = c in 'a'..'z' || c in 'A'..'Z' || c == '_' || c.code >= 0x80
  protected fun isNameChar(c: Char): Boolean = isNameStart(c) || isDigit(c) || c == '-'
  /** Whether c, after a backslash, is taken into the name with it. */
  private fun isEscaped(c: Char): Boolean = c != '\u0000' && !isLineBreak(c)
  protected fun isDigit(c: Char): Boolean = c in '0'..'9'
  protected fun isLineBreak(c: Char): Boolean = c == '\n' || c == '\r'
  protected fun isBlank(c: Char): Boolean = c == ' ' || c == '\t' || c == '\u000C'
  private fun isWhitespace(c: Char): Boolean = isBlank(c) || isLineBreak(c)
  private fun isHexDigit(c: Char): Boolean = isDigit(c) || c in 'a'..'f' || c in 'A'..'F'

  companion object {
    const val YYINITIAL: Int = 0
    const val DOUBLE_QUOTED: Int = 2
    const val SINGLE_QUOTED: Int = 4
    const val URL_BODY: Int = 6

    private val FLAGS: Map<String, SyntaxElementType> = mapOf(
      "important" to CssElementTypes.CSS_IMPORTANT,
      "default" to ScssTokenTypes.DEFAULT,
      "global" to ScssTokenTypes.GLOBAL,
      "optional" to ScssTokenTypes.OPTIONAL,
    )

    private val PAGE_MARGINS: List<String> = listOf(
      "top-left-corner", "top-left", "top-center", "top-right", "top-right-corner",
      "bottom-left-corner", "bottom-left", "bottom-center", "bottom-right", "bottom-right-corner",
      "left-top", "left-middle", "left-bottom", "right-top", "right-middle", "right-bottom",
    )

    /** At-keywords by their lower-case name without `@`; `@else` is matched apart. */
    private val AT_KEYWORDS: Map<String, SyntaxElementType> = mapOf(
      "mixin" to ScssTokenTypes.MIXIN,
      "include" to ScssTokenTypes.INCLUDE,
      "if" to ScssTokenTypes.IF,
      "each" to ScssTokenTypes.EACH,
      "for" to ScssTokenTypes.FOR,
      "while" to ScssTokenTypes.WHILE,
      "function" to ScssTokenTypes.FUNCTION_KEYWORD,
      "return" to ScssTokenTypes.RETURN,
      "use" to ScssTokenTypes.USE,
      "forward" to ScssTokenTypes.FORWARD,
      "extend" to ScssTokenTypes.EXTEND,
      "at-root" to ScssTokenTypes.AT_ROOT_SYM,
      "content" to ScssTokenTypes.CONTENT,
      "warn" to ScssTokenTypes.WARN,
      "error" to ScssTokenTypes.ERROR,
      "debug" to ScssTokenTypes.DEBUG,
      "import" to CssElementTypes.CSS_IMPORT_SYM,
      "media" to CssElementTypes.CSS_MEDIA_SYM,
      "charset" to CssElementTypes.CSS_CHARSET_SYM,
      "namespace" to CssElementTypes.CSS_NAMESPACE_SYM,
      "page" to CssElementTypes.CSS_PAGE_SYM,
      "font-face" to CssElementTypes.CSS_FONTFACE_SYM,
      "supports" to CssElementTypes.CSS_SUPPORTS_SYM,
      "counter-style" to CssElementTypes.CSS_COUNTER_STYLE_SYM,
      "property" to CssElementTypes.CSS_CUSTOM_PROPERTY_AT_RULE_SYM,
      "document" to CssElementTypes.CSS_DOCUMENT_SYM,
      "-moz-document" to CssElementTypes.CSS_DOCUMENT_SYM,
      "region" to CssElementTypes.CSS_REGION_SYM,
      "scope" to CssElementTypes.CSS_SCOPE_SYM,
      "starting-style" to CssElementTypes.CSS_STARTING_STYLE_SYM,
      "view-transition" to CssElementTypes.CSS_VIEW_TRANSITION_SYM,
      "font-palette-values" to CssElementTypes.CSS_FONT_PALETTE_VALUES_SYM,
      "viewport" to CssElementTypes.CSS_VIEWPORT_SYM,
      "-ms-viewport" to CssElementTypes.CSS_VIEWPORT_SYM,
      "keyframes" to CssElementTypes.CSS_KEYFRAMES_SYM,
      "-webkit-keyframes" to CssElementTypes.CSS_KEYFRAMES_SYM,
      "-moz-keyframes" to CssElementTypes.CSS_KEYFRAMES_SYM,
      "-o-keyframes" to CssElementTypes.CSS_KEYFRAMES_SYM,
      "container" to CssElementTypes.CSS_CONTAINER_SYM,
      "layer" to CssElementTypes.CSS_LAYER_SYM,
    ) + PAGE_MARGINS.associateWith { CssElementTypes.CSS_PAGE_MARGIN_SYM }

    private val SINGLE_CHARACTERS: Map<Char, SyntaxElementType> = mapOf(
      '{' to CssElementTypes.CSS_LBRACE,
      '}' to CssElementTypes.CSS_RBRACE,
      '(' to CssElementTypes.CSS_LPAREN,
      ')' to CssElementTypes.CSS_RPAREN,
      '[' to CssElementTypes.CSS_LBRACKET,
      ']' to CssElementTypes.CSS_RBRACKET,
      ';' to CssElementTypes.CSS_SEMICOLON,
      ':' to CssElementTypes.CSS_COLON,
      ',' to CssElementTypes.CSS_COMMA,
      '.' to CssElementTypes.CSS_PERIOD,
      '&' to CssElementTypes.CSS_AMPERSAND,
      '*' to CssElementTypes.CSS_ASTERISK,
      '/' to CssElementTypes.CSS_SLASH,
      '+' to CssElementTypes.CSS_PLUS,
      '-' to CssElementTypes.CSS_MINUS,
      '%' to CssElementTypes.CSS_PERCENT,
      '~' to CssElementTypes.CSS_TILDA,
      '|' to CssElementTypes.CSS_PIPE,
      '=' to CssElementTypes.CSS_EQ,
      '>' to CssElementTypes.CSS_GT,
      '<' to CssElementTypes.CSS_LT,
    )
  }
}
