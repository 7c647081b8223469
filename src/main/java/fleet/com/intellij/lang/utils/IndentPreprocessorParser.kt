/*
 * Parses the indentation-based form of CSS rulesets, selectors, at-rules, term lists and @supports
 * conditions into syntax-tree elements, for subclasses of AbstractIndentParser that supply
 * interpolation, declarations, selector suffixes, media expressions and the token sets. Most parse
 * methods check the current token, return false when it does not start their construct, and
 * otherwise open a marker, advance and close the marker with a CSS element type, reporting errors
 * inside the element instead of failing. Line breaks (isNewLine) end headers and term lists, and
 * every rule body is handed to parseDeclarationBlock together with the indent read at the rule's
 * first token. Tentative paths open a marker and either close it or call rollbackTo so that the
 * consumed tokens are given back.
 */
package fleet.com.intellij.lang.utils

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.SyntaxElementTypeSet
import com.intellij.platform.syntax.syntaxElementTypeSetOf
import com.intellij.platform.syntax.element.SyntaxTokenTypes
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder
import com.intellij.platform.syntax.parser.WhitespacesAndCommentsBinder
import com.intellij.platform.syntax.parser.WhitespacesAndCommentsBinder.TokenTextGetter
import com.intellij.platform.syntax.parser.WhitespacesBinders

import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_ATTRIBUTE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_ATTRIBUTE_RSIDE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_BEGINS_WITH
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_BRACKETED_LIST
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_CHARSET
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_CHARSET_SYM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_CLASS
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_COLON
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_COMMA
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_CONTAINS
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_COUNTER_STYLE_RULE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_COUNTER_STYLE_SYM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_CUSTOM_PROPERTY_AT_RULE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_CUSTOM_PROPERTY_AT_RULE_SYM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_DASHMATCH
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_DOCUMENT_RULE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_DOCUMENT_SYM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_ENDS_WITH
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_EQ
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_EXPRESSION
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_EXPRESSION_PARAMETER
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_FONTFACE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_FONTFACE_SYM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_FONT_PALETTE_VALUES
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_FONT_PALETTE_VALUES_SYM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_FUNCTION
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_FUNCTION_TOKEN
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_HASH
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_ID_SELECTOR
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_IDENT
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_IMPORT
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_IMPORTANT
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_IMPORT_LAYER
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_IMPORT_PREFIX
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_IMPORT_SOURCE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_IMPORT_SYM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_IMPORT_THEME
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_INCLUDES
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_KEYFRAMES_SELECTOR
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_LBRACKET
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_LPAREN
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_MEDIA
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_MEDIA_EXPRESSION_LIST
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_MEDIA_QUERY
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_MEDIA_SYM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_MEDIUM_LIST
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_NAMESPACE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_NAMESPACE_SYM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_NUMBER
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_NUMBER_TERM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_PAGE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_PAGE_MARGIN_RULE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_PAGE_MARGIN_SYM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_PAGE_SYM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_PERCENT
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_PERIOD
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_PIPE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_PSEUDO_CLASS
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_PSEUDO_ELEMENT
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_PSEUDO_PAGE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_RBRACE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_RBRACKET
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_REGION_RULE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_REGION_SYM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_RPAREN
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_RULESET
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_SCOPE_RULE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_SCOPE_SYM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_SELECTOR
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_SELECTOR_LIST
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_SELECTOR_SUFFIX_LIST
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_SIMPLE_SELECTOR
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_SLASH
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_STARTING_STYLE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_STARTING_STYLE_SYM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_STRING
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_STRING_TOKEN
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_SUPPORTS
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_SUPPORTS_CONDITION
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_SUPPORTS_CONDITION_AND_LIST
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_SUPPORTS_CONDITION_OR_LIST
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_SUPPORTS_CONDITION_UNKNOWN_LIST
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_SUPPORTS_SYM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_TERM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_TERM_LIST
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_URI
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_URI_START
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_URL
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_VIEWPORT
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_VIEWPORT_SYM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_VIEW_TRANSITION
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_VIEW_TRANSITION_SYM
import fleet.com.intellij.lang.css.syntax.CssSyntaxBundle
import fleet.com.intellij.lang.css.syntax.parsing.CssParser.Companion.SELECTORS_HIERARCHY_TOKENS
import fleet.com.intellij.lang.css.syntax.parsing.isCssExpressionType
import fleet.com.intellij.lang.css.syntax.parsing.isSupportsClause

import org.jetbrains.annotations.Contract
import org.jetbrains.annotations.Nls

abstract class IndentPreprocessorParser(baseBuilder: SyntaxTreeBuilder) : AbstractIndentParser(baseBuilder) {

  /**
   * Receives the at-keyword token type to match and the element type to close; parseStartingStyle
   * and parseViewTransition delegate to it.
   */
  protected abstract fun parseGenericAtRule(atKeywordElementType: SyntaxElementType, atRuleElementType: SyntaxElementType): Boolean

  /**
   * Used by parseImportSupportsCondition and parseSupportsConditionsInParens as the fallback when
   * the text inside the parentheses is not a supports condition.
   */
  protected abstract fun parseDeclaration(): Boolean

  /**
   * Called once for the first entry and once after each comma by parseParameterList; a false
   * result makes the caller skip to the next comma or ')' inside an error element.
   */
  protected abstract fun parseParameter(): Boolean

  /**
   * Called by parseArgumentList with the same contract as parseParameter: false leads to an error
   * element that covers the tokens up to the next comma or ')'.
   */
  protected abstract fun parseArgument(): Boolean

  /**
   * Called repeatedly by parseSelectorSuffixList until it returns false or whitespace, a new line
   * or the end of input follows.
   */
  protected abstract fun parseSelectorSuffix(): Boolean

  /**
   * parentIndent is the indent read before the at-keyword or selector was consumed, so the block
   * can tell which of the following lines belong to the rule.
   */
  protected abstract fun parseDeclarationBlock(parentIndent: Int)

  /**
   * parseIdentOrInterpolation falls back to this when the token is not an identifier, and
   * parseString calls it on every pass to join interpolated pieces to the string.
   */
  abstract fun parseInterpolation(): Boolean

  /**
   * Every call in this class ignores the returned value; it is invoked right after an identifier,
   * interpolation, id or class name has been consumed.
   */
  abstract fun parseInterpolationAfterIdent(): Boolean

  /**
   * Lets parseTagSimpleSelector start a tag selector on an interpolation as well as on a
   * CSS_IDENT.
   */
  protected abstract val isInterpolation: Boolean

  /**
   * parseTagSimpleSelector checks the raw token after an identifier against this, so an identifier
   * glued to an interpolation is not rejected as "to" or "from".
   */
  protected abstract val interpolationPrefixToken: SyntaxElementType

  /**
   * Compared with the raw token before an identifier in parseTagSimpleSelector, for the same
   * "to"/"from" check as interpolationPrefixToken.
   */
  protected abstract val interpolationSuffixToken: SyntaxElementType

  /**
   * parseTagSimpleSelector accepts this token as a complete tag selector, and followed directly by
   * CSS_PIPE as a namespace prefix.
   */
  protected abstract val multiplyToken: SyntaxElementType

  /**
   * Last alternative of parseUriStringOrIdentifier, so every parseTerm call that is not a URI or
   * bracket list ends up here.
   */
  protected abstract fun parseExpression(): Boolean

  /**
   * Tokens that parseSelectorPrefix accepts at the start of a selector.
   */
  protected abstract val selectorPrefixTokenTypes: SyntaxElementTypeSet

  /**
   * Must contain the end-of-line type for commentsAndIndentBeforeBinder and whitespacesAfterBinder
   * to notice line breaks, because both stop scanning at the first token outside this set.
   */
  protected abstract val whitespaces: SyntaxElementTypeSet

  /**
   * Read by commentsBeforeBinder and by isTermListFinished, where a comment ends a term list.
   */
  protected abstract val comments: SyntaxElementTypeSet

  protected abstract val tokenTypeProvider: PreprocessorTokenTypeProvider

  // Binds everything up to the first comment to the element
  @Suppress("PropertyName")
  protected val commentsBeforeBinder: WhitespacesAndCommentsBinder =
    object : WhitespacesAndCommentsBinder {
      // Returns the index of the first comment, or tokens.size when the list holds none; e.g. [WS,
      // EOL, COMMENT, WS] gives 2.
      override fun getEdgePosition(tokens: List<SyntaxElementType>, atStreamEdge: Boolean, getter: TokenTextGetter): Int {
        var i = 0
        while (i < tokens.size && !comments.contains(tokens[i])) i++
        return i
      }
    }

  // Binds leading whitespace right after the last line break
  @Suppress("PropertyName")
  protected val commentsAndIndentBeforeBinder: WhitespacesAndCommentsBinder =
    object : WhitespacesAndCommentsBinder {
      // Scans only the leading run of whitespace tokens and returns the index just past the last
      // line break in it, or 0 when the run has none; e.g. [EOL, WS, EOL, WS, COMMENT] gives 3.
      override fun getEdgePosition(tokens: List<SyntaxElementType>, atStreamEdge: Boolean, getter: TokenTextGetter): Int {
        var i = 0
        var lastEolIndex = -1
        while (i < tokens.size && whitespaces.contains(tokens[i])) {
          if (tokens[i] == getEolElementType()) {
            lastEolIndex = i
          }
          i ++
        }
        return lastEolIndex + 1
      }
    }

  // Binds trailing whitespace up to the second line break
  @Suppress("PropertyName")
  protected val whitespacesAfterBinder: WhitespacesAndCommentsBinder =
    object : WhitespacesAndCommentsBinder {
      override fun getEdgePosition(tokens: List<SyntaxElementType>, atStreamEdge: Boolean, getter: TokenTextGetter): Int {
        var lastEolIndex = -1
        var i = 0
        while (i < tokens.size) {
          val token = tokens[i]
          if (!whitespaces.contains(token)) break
          if (token == getEolElementType()) {
            // A second line break ends the scan at its own index; e.g. [EOL, WS, EOL] gives 2.
            if (lastEolIndex != -1) return i
            lastEolIndex = i
          }
          i++
        }
        // With no line break, every leading whitespace token counts; e.g. [WS, WS, IDENT] gives 2.
        // With one, the edge is at it; e.g. [WS, EOL, WS] gives 1.
        return if (lastEolIndex == -1) i else lastEolIndex
      }
    }

  /**
   * Does nothing unless the current token is one of the six match operators; once the operator is
   * consumed, a CSS_ATTRIBUTE_RSIDE is always produced, empty apart from an error when neither an
   * identifier, an interpolation nor a string follows.
   */
  protected fun parseAttributeRSide() {
    if (!currentTokenIn(CSS_EQ,
                        CSS_BEGINS_WITH,
                        CSS_ENDS_WITH,
                        CSS_CONTAINS,
                        CSS_INCLUDES,
                        CSS_DASHMATCH)) return
    advance()

    val attribute = mark()
    if (parseIdentOrInterpolation()) {
      this.parseInterpolationAfterIdent()
    }
    else if (!parseString(true)) {
      error(CssSyntaxBundle.message("parsing.error.expected.string.or.identifier"))
    }
    attribute.done(CSS_ATTRIBUTE_RSIDE)
  }

  protected fun parseRulesetMedia(): Boolean {
    if (tokenType != CSS_MEDIA_SYM) {
      return false
    }

    // Read before advance(), so the value belongs to the at-keyword, not to the token after it.
    val indent = currentIndent
    val media = mark()

    advance()
    if (tokenType == CSS_FUNCTION_TOKEN) {
      parsePseudoFunction()
    }
    else {
      parseMediumList()
    }
    parseDeclarationBlock(indent)
    media.done(CSS_MEDIA)
    return true
  }

  /**
   * The name after the at-keyword goes through parseIdent, whose failure is not reported; the
   * element is still closed and the body parsed.
   */
  protected fun parseRulesetCustomProperty(): Boolean {
    if (tokenType != CSS_CUSTOM_PROPERTY_AT_RULE_SYM) {
      return false
    }
    val indent = currentIndent
    val property = mark()

    advance()
    parseIdent()
    parseDeclarationBlock(indent)
    property.done(CSS_CUSTOM_PROPERTY_AT_RULE)
    return true
  }

  /**
   * Joins a string token with the interpolations and further string tokens that follow it with no
   * whitespace, new line or end of input in between into one CSS_STRING; e.g. STRING,
   * interpolation, STRING gives one element, and a space before the second STRING ends it after
   * the interpolation.
   */
  protected fun parseString(withInterpolation: Boolean): Boolean {
    if (currentTokenIn(CSS_STRING_TOKEN)) {
      val stringMarker = mark()
      advance()
      while (!eof() && !isNewLine && !hasWhitespaceBefore()) {
        // This marker wraps only the interpolation, so when interpolation is not allowed the error
        // covers just that piece, which is still consumed and kept in the string.
        val possibleError = mark()
        if (parseInterpolation()) {
          if (!withInterpolation) {
            possibleError.error(CssSyntaxBundle.message("parsing.error.unexpected.interpolation"))
          }
          else {
            possibleError.drop()
          }
          continue
        }
        possibleError.drop()

        if (!currentTokenIn(CSS_STRING_TOKEN)) {
          break
        }
        advance()
      }
      done(stringMarker, CSS_STRING)
      return true
    }
    else {
      return false
    }
  }

  /**
   * The term list is strict and stops at ')', so unexpected tokens are reported and skipped up to
   * ')' or the end of the line before the closing parenthesis is expected.
   */
  protected fun parseParenthesis(): Boolean {
    if (tokenType == CSS_LPAREN) {
      advance()
      parseTermList(true, CSS_RPAREN)
      parseRightParenthesis()
      return true
    }
    return false
  }

  /**
   * Only a line that starts deeper than parentIndent can begin a nested ruleset; e.g. parentIndent
   * 0 and currentIndent 2 tries a selector list, while 2 and 2 returns false.
   */
  protected fun parseRuleset(parentIndent: Int): Boolean {
    if (isNewLine) {
      if (parentIndent < currentIndent) {
        val rulesetMarker = mark()
        val indent = currentIndent
        if (parseSelectorList(indent)) {
          parseDeclarationBlock(indent)
          done(rulesetMarker, CSS_RULESET)
          return true
        }
        else {
          drop(rulesetMarker)
          return false
        }
      }
    }
    return false
  }

  /**
   * When true, tryParseSelectors keeps reading selectors after the previous one ended at a line
   * break.
   */
  protected abstract fun selectorsCouldBeInANewLine(lineIndent: Int): Boolean

  protected fun parseSelfSufficientHierarchySelector(): Boolean = false

  protected open fun parseIdentMergedToAmpersand(): Boolean = false

  /**
   * An identifier or interpolation counts only while still on the header line.
   */
  protected fun parseMediaQueryTerm(): Boolean {
    if (!isNewLine && parseIdentOrInterpolation()) {
      this.parseInterpolationAfterIdent()
      return true
    }
    else {
      return false
    }
  }

  /**
   * Consumes a combinator before each selector and stops when parseSelector fails or consumed
   * nothing; the offset check keeps the loop from spinning when a selector matches without
   * advancing.
   */
  protected fun tryParseSelectors(indent: Int): Boolean {
    var result = false
    // This local shadows the isNewLine property and holds its value after the last parsed
    // selector; it starts false so the first pass always runs.
    var isNewLine = false
    while (selectorsCouldBeInANewLine(indent) || !isNewLine) {
      val offset = currentOffset
      if (parseSelfSufficientHierarchySelector()) {
        result = true
      }
      else if (currentTokenIn(SELECTORS_HIERARCHY_TOKENS)) {
        advance()
      }
      if (!parseSelector() || offset == currentOffset) break
      isNewLine = this.isNewLine
      result = true
    }
    return result
  }

  /**
   * The result depends only on the first comma group: if it fails, its marker is rolled back and
   * the list marker dropped, even when later groups after commas are parsed.
   */
  protected fun parseSelectorList(indent: Int, expectEolAfterSelectorList: Boolean = true, silent: Boolean = false): Boolean {
    var result: Boolean
    val selectorListMarker = mark()
    var selectorMarker = mark(true)

    // A failed first group is rolled back so its partial tokens are not left inside CSS_SELECTOR.
    result = tryParseSelectors(indent)
    if (result) {
      done(selectorMarker, CSS_SELECTOR)
    }
    else {
      rollbackTo(selectorMarker)
    }

    while (tokenType == CSS_COMMA) {
      advance()
      selectorMarker = mark()

      if (tryParseSelectors(indent)) {
        done(selectorMarker, CSS_SELECTOR)
      }
      else {
        // silent only suppresses the message; the empty marker for the missing selector is dropped
        // either way.
        if (!silent) {
          error(CssSyntaxBundle.message("parsing.error.selector.expected"))
        }
        drop(selectorMarker)
      }
    }

    if (result) {
      done(selectorListMarker, CSS_SELECTOR_LIST)
      // parseParenthesisedSelectorList and parseSupportsFunction pass false because their list
      // ends at ')' rather than at the end of the line.
      if (expectEolAfterSelectorList && !ruleCouldContainBraces()) {
        expectEolOrEof()
      }
    }
    else {
      drop(selectorListMarker)
    }
    return result
  }

  /**
   * Consumes exactly one token when it is in possibleIdentifiers and reports nothing on failure.
   */
  protected fun parseIdent(): Boolean {
    if (this.currentTokenIn(possibleIdentifiers)) {
      advance()
      return true
    }
    else {
      return false
    }
  }

  protected abstract fun ruleCouldContainBraces(): Boolean

  /**
   * Also used by parseMediaQuery, parseAttribute and parseSupportsCondition to decide whether the
   * next token is a word, so widening it in a subclass changes those checks too.
   */
  protected open val possibleIdentifiers: SyntaxElementTypeSet = syntaxElementTypeSetOf(CSS_IDENT)

  protected fun parseIdentOrInterpolation(): Boolean = parseIdent() || parseInterpolation()

  /**
   * A unit is joined only when the raw token before it is the number itself, which rules out
   * whitespace in between; e.g. NUMBER PERCENT forms one CSS_NUMBER_TERM, while NUMBER WS IDENT
   * leaves the identifier outside.
   */
  protected fun parseNumber(): Boolean {
    if (tokenType == CSS_NUMBER) {
      val numberMarker = mark()
      advance()
      if (!isNewLine) {
        if (currentTokenIn(CSS_PERCENT, CSS_IDENT)
            && rawLookup(-1) == CSS_NUMBER
        ) {
          advance()
        }
      }
      done(numberMarker, CSS_NUMBER_TERM)
      return true
    }
    return false
  }

  /**
   * Once a prefix token is consumed this returns true; when the raw next token is whitespace, a
   * combinator or a comma the prefix stands alone, otherwise the rest of the line up to whitespace
   * is read as merged identifier and suffixes.
   */
  protected fun parseSelectorPrefix(): Boolean {
    if (tokenType in selectorPrefixTokenTypes) {
      val nextToken = rawLookup(1)
      if (nextToken in whitespaces ||
          nextToken in SELECTORS_HIERARCHY_TOKENS ||
          nextToken == CSS_COMMA) {
        advance()
      }
      else {
        advance()
        if (!isNewLine) {
          val possibleError = mark()
          var somethingParsed = parseIdentMergedToAmpersand()
          // The suffix list call comes first in this expression so it still runs when
          // parseIdentMergedToAmpersand already succeeded, unless that ended the line.
          somethingParsed = (!isNewLine && parseSelectorSuffixList()) || somethingParsed
          if (somethingParsed) {
            possibleError.drop()
          }
          else {
            // When nothing follows the prefix on the line the error marker is empty, so the
            // message sits right where the suffix was expected.
            possibleError.error(CssSyntaxBundle.message("parsing.error.selector.suffix.expected"))
          }
        }
      }

      return true
    }
    return false
  }

  /**
   * Reads a prefix or a tag name, then, if nothing matched yet or the line continues, a suffix
   * list when the current token starts an id, an attribute, a class, a '%' or a pseudo; e.g.
   * a:hover gives tag plus suffixes, while a colon followed by whitespace is not taken.
   */
  protected fun parseSelector(): Boolean {
    val marker = mark(true)
    var result = parseSelectorPrefix()

    if (!result) {
      result = parseTagSimpleSelector()
    }

    if (!result || !isNewLine) {
      // rawLookup is used so that whitespace after '.' or ':' is seen and the token is not taken
      // as a class or pseudo start.
      val nextToken = rawLookup(1)

      when {
        // In each branch result becomes true whatever parseSelectorSuffixList returns, because the
        // starting token has been recognised.
        this.isIdSelectorStart -> {
          parseSelectorSuffixList()
          result = true
        }

        currentTokenIn(CSS_LBRACKET) -> {
          parseSelectorSuffixList()
          result = true
        }

        currentTokenIn(CSS_PERIOD) && !(nextToken in whitespaces) -> {
          parseSelectorSuffixList()
          result = true
        }

        currentTokenIn(CSS_PERCENT) -> {
          parseSelectorSuffixList()
          result = true
        }

        currentTokenIn(CSS_COLON) && nextToken !in whitespaces -> {
          parseSelectorSuffixList()
          result = true
        }

        else -> Unit
      }
    }

    if (result) {
      done(marker, CSS_SIMPLE_SELECTOR)
    }
    else {
      // Nothing matched, so the marker is rolled back and no CSS_SIMPLE_SELECTOR is left behind.
      rollbackTo(marker)
    }

    return result
  }

  /**
   * Once the start token is seen a CSS_URI is always produced: a URL token directly before ')' is
   * taken as it is, any other content must be a term, and otherwise an error covers the tokens up
   * to ')'.
   */
  protected fun parseUri(): Boolean {
    if (tokenType == CSS_URI_START) {
      val uriMarker = mark()
      advance()
      expect(CSS_LPAREN, CssSyntaxBundle.message("parsing.error.opening.parenthesis.expected"))
      if (tokenType == CSS_URL && lookAhead(1) == CSS_RPAREN) {
        advance()
      }
      else if (!parseTerm()) {
        errorUntil(syntaxElementTypeSetOf(CSS_RPAREN), CssSyntaxBundle.message("parsing.error.url.or.string.expected"))
      }
      expect(CSS_RPAREN, CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
      done(uriMarker, CSS_URI)
      return true
    }
    else return false
  }

  protected fun parseUriStringOrIdentifier(): Boolean = parseUri() || parseExpression()

  /**
   * First tries a namespace prefix, * followed by a pipe or a name glued to a pipe, then reads the
   * tag name; e.g. svg|rect consumes svg and the pipe, then rect as the tag.
   */
  protected fun parseTagSimpleSelector(): Boolean {
    if (currentTokenIn(multiplyToken) && rawLookup(1) == CSS_PIPE) {
      advance()
      advance()
    }
    else {
      // A plain "to" or "from" not touching an interpolation is refused as a tag, leaving it to
      // callers such as parseKeyframesSelector.
      if (currentTokenIn(CSS_IDENT) && rawLookup(-1) != interpolationSuffixToken && rawLookup(1) != interpolationPrefixToken) {
        if ("to" == this.tokenText || "from" == this.tokenText) {
          return false
        }
      }

      if (currentTokenIn(CSS_IDENT) || isInterpolation) {
        // A name not followed on the same line by a glued pipe is rolled back, so the same tokens
        // are read again below as the tag name.
        val toReturn = mark(true)
        if (isInterpolation) {
          parseInterpolation()
          if (!isNewLine && !hasWhitespaceBefore()) {
            this.parseInterpolationAfterIdent()
          }
        }
        else {
          parseIdent()
          this.parseInterpolationAfterIdent()
        }

        if (!isNewLine && !hasWhitespaceBefore()) {
          if (currentTokenIn(CSS_PIPE)) {
            toReturn.drop()
            advance()
          }
          else {
            rollbackTo(toReturn)
          }
        }
        else {
          rollbackTo(toReturn)
        }
      }
    }

    if (currentTokenIn(multiplyToken)) {
      advance()
      return true
    }
    else if (currentTokenIn(CSS_IDENT) || isInterpolation) {
      val toReturn = mark(true)
      parseIdentOrInterpolation()
      this.parseInterpolationAfterIdent()
      if (!isNewLine) {
        // A name followed on the same line by ':' and then whitespace is rolled back and rejected,
        // which leaves text shaped like name: value to other parsers.
        if (currentTokenIn(CSS_COLON) && rawLookup(1) in whitespaces) {
          rollbackTo(toReturn)
          return false
        }
      }
      toReturn.drop()
      return true
    }

    return false
  }

  /**
   * Import destinations take no interpolation, so parseString gets false.
   */
  protected fun parseImportDestination(): Boolean {
    return parseUri() || parseString(false)
  }

  /**
   * After the comma-separated destinations it tries, in this order and each only while the line
   * and input continue, the parseTailwindCssFunctions calls, layer, the parseTailwindCssFunctions
   * calls again, a supports condition and a medium list; a missing destination is reported but
   * CSS_IMPORT is still closed.
   */
  protected fun parseImport(): Boolean {
    if (tokenType == CSS_IMPORT_SYM) {
      val marker = mark()
      advance()
      if (!parseImportDestination()) {
        error(CssSyntaxBundle.message("parsing.error.url.or.string.expected"))
      }
      while (!isNewLine && tokenType == CSS_COMMA) {
        advance()
        if (!parseImportDestination()) {
          error(CssSyntaxBundle.message("parsing.error.url.or.string.expected"))
          break
        }
      }
      if (!isNewLine && !eof()) parseTailwindCssFunctions()
      if (!isNewLine && !eof()) parseImportLayer()
      if (!isNewLine && !eof()) parseTailwindCssFunctions()
      if (!isNewLine && !eof()) parseImportSupportsCondition()
      if (!isNewLine && !eof()) parseMediumList()
      parseOptionalSemicolon()
      done(marker, CSS_IMPORT)
      return true
    }
    return false
  }

  /**
   * Accepts either a bare layer identifier or a layer function token followed by a raw '(' with a
   * dotted name and ')' on the same line; anything else consumes nothing.
   */
  private fun parseImportLayer() {
    if (tokenType == CSS_IDENT && "layer" == tokenText) {
      val layer = mark()
      advance()
      layer.done(CSS_IMPORT_LAYER)
      return
    }
    if (tokenType == CSS_FUNCTION_TOKEN && "layer" == tokenText && rawLookup(1) == CSS_LPAREN) {
      val layer = mark()
      advance()
      advance()
      parseImportLayerArg()
      if (!isNewLine) {
        if (currentTokenIn(CSS_RPAREN)) {
          advance()
        } else {
          error(CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
        }
      } else {
        error(CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
      }
      layer.done(CSS_IMPORT_LAYER)
    }
  }

  /**
   * Accepts one identifier or a dotted chain such as a.b.c; a dot not followed by an identifier on
   * the same line reports an error and stops.
   */
  private fun parseImportLayerArg() {
    if (!isNewLine && parseIdent()) {
      while (!isNewLine && tokenType == CSS_PERIOD) {
        advance()
        if (isNewLine || !parseIdent()) {
          error(CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
          return
        }
      }
    } else {
      error(CssSyntaxBundle.message("parsing.error.identifier.expected"))
    }
  }

  /**
   * The loop body is empty because each condition call consumes one matching function; source,
   * prefix and theme may appear in any order and any number of times.
   */
  private fun parseTailwindCssFunctions() {
    while (!isNewLine && !eof() &&
      ((parseTailwindCssFunction("source", CSS_IMPORT_SOURCE) ||
        parseTailwindCssFunction("prefix", CSS_IMPORT_PREFIX) ||
        parseTailwindCssFunction("theme", CSS_IMPORT_THEME)))
    ) {
    }
  }

  /**
   * Matches a function token with exactly this text followed by a raw '('; identifiers, commas,
   * periods and strings are consumed as arguments until another token stops them, and ')' must
   * then be on the same line.
   */
  private fun parseTailwindCssFunction(functionName: String, functionElementType: SyntaxElementType): Boolean {
    if (tokenType != CSS_FUNCTION_TOKEN) return false
    if (functionName != tokenText) return false
    if (rawLookup(1) != CSS_LPAREN) return false

    val function = mark()
    advance()
    advance()

    while (!isNewLine) {
      if (currentTokenIn(CSS_IDENT, CSS_COMMA, CSS_PERIOD)) {
        advance()
      } else if (tokenType == CSS_STRING_TOKEN) {
        parseString(false)
      } else break
    }

    if (!isNewLine) {
      if (currentTokenIn(CSS_RPAREN)) {
        advance()
      } else {
        error(CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
      }
    } else {
      error(CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
    }

    function.done(functionElementType)
    return true
  }

  protected fun parseOptionalSemicolon() {}

  /**
   * Always closes a CSS_MEDIUM_LIST, even when the first query is empty; only the queries after
   * commas are checked for and reported.
   */
  protected fun parseMediumList() {
    val mediumListMarker = mark()
    parseMediaQuery()
    while ((mediumListAllowLineBreaks() || !isNewLine) && tokenType == CSS_COMMA) {
      advance()
      // This reads as (!mediumListAllowLineBreaks() && isNewLine) || !parseMediaQuery(), so no
      // query is tried once the line has ended while breaks are not allowed.
      if (!mediumListAllowLineBreaks() && isNewLine || !parseMediaQuery()) {
        error(CssSyntaxBundle.message("parsing.error.media.query.expected"))
        break
      }
    }
    done(mediumListMarker, CSS_MEDIUM_LIST)
  }

  protected fun mediumListAllowLineBreaks(): Boolean = false

  /**
   * Takes an optional not or only, then a term optionally followed by and and an expression list,
   * or an expression list alone; e.g. only X and Y consumes only, X, and, then Y as the list.
   */
  private fun parseMediaQuery(): Boolean {
    var result = false
    val mediaQuery = mark()
    val provider = tokenTypeProvider
    if (currentTokenIn(provider.notKeyword, provider.onlyKeyword)) {
      advance()
    }
    if (parseMediaQueryTerm()) {
      // Any word after the term is consumed; if it is not the and keyword it is wrapped in an
      // error and parsing continues as if it were.
      if (!isNewLine && currentTokenIn(possibleIdentifiers)) {
        if (currentTokenIn(provider.andKeyword)) {
          advance()
        }
        else {
          val error = mark()
          advance()
          error.error(CssSyntaxBundle.message("parsing.error.and.expected"))
        }
        if (isNewLine || !parseMediaExpressionList()) {
          error(CssSyntaxBundle.message("parsing.error.expression.list.expected"))
          mediaQuery.done(CSS_MEDIA_QUERY)
          return false
        }
      }
      mediaQuery.done(CSS_MEDIA_QUERY)
      return true
    }
    if (!isNewLine && parseMediaExpressionList()) {
      result = true
    }
    mediaQuery.done(CSS_MEDIA_QUERY)
    return result
  }

  /**
   * The first expression is required; further ones must each follow an and keyword on the same
   * line, and a missing expression after and is reported before the loop checks for the next and.
   */
  private fun parseMediaExpressionList(): Boolean {
    var result = false
    val expressionList = mark()
    if (parseMediaExpression()) {
      while (!eof() && !isNewLine) {
        if (!currentTokenIn(tokenTypeProvider.andKeyword)) {
          break
        }
        advance()
        if (!isNewLine && parseMediaExpression()) {
          continue
        }
        error(CssSyntaxBundle.message("parsing.error.media.expression.expected"))
      }
      result = true
    }
    expressionList.done(CSS_MEDIA_EXPRESSION_LIST)
    return result
  }

  protected abstract fun parseMediaExpression(): Boolean

  /**
   * Either wraps a URI, string or expression in CSS_TERM, or reads a bracketed list [ ... ] as
   * CSS_BRACKETED_LIST, where an empty [] is allowed and a missing ']' is reported with the
   * element still closed.
   */
  protected fun parseTerm(): Boolean {
    val marker = mark()
    if (parseUriStringOrIdentifier()) {
      done(marker, CSS_TERM)
      return true
    }
    if (tokenType == CSS_LBRACKET) {
      advance()
      if (tokenType != CSS_RBRACKET) {
        parseTermList(true, CSS_RBRACKET)
      }
      if (tokenType == CSS_RBRACKET) {
        advance()
      }
      else {
        error(CssSyntaxBundle.message("parsing.error.closing.bracket.expected"))
      }
      marker.done(CSS_BRACKETED_LIST)
      return true
    }
    drop(marker)
    return false
  }

  /**
   * Consumes the id token and any glued interpolation as one CSS_ID_SELECTOR.
   */
  protected fun parseIdSelector(): Boolean {
    if (isIdSelectorStart) {
      val idSelector = mark()
      advance()
      this.parseInterpolationAfterIdent()
      idSelector.done(CSS_ID_SELECTOR)
      return true
    }
    return false
  }

  protected open val isIdSelectorStart: Boolean
    get() = currentTokenIn(CSS_HASH)

  /**
   * The name is read only when the raw token before it is the period, so ". foo" yields a
   * CSS_CLASS holding only the period.
   */
  protected fun parseClass(): Boolean {
    if (currentTokenIn(CSS_PERIOD)) {
      val cssClass = mark()
      advance()
      if (!isNewLine && rawLookup(-1) == CSS_PERIOD) {
        parseIdentOrInterpolation()
        this.parseInterpolationAfterIdent()
      }
      cssClass.done(CSS_CLASS)
      return true
    }
    return false
  }

  /**
   * The do-while runs at least one suffix attempt and then continues only while the next token
   * touches the previous one on the same line; a BAD_CHARACTER is consumed as an error and ends
   * the list.
   */
  protected fun parseSelectorSuffixList(): Boolean {
    var result = false
    val selectorSuffixList = mark()
    do {
      if (!parseSelectorSuffix()) {
        if (tokenType == SyntaxTokenTypes.BAD_CHARACTER) {
          val element = mark()
          advance()
          element.error(CssSyntaxBundle.message("parsing.error.unexpected.token"))
        }
        break
      }
      result = true
    }
    while (!hasWhitespaceBefore() && !currentTokenIn(whitespaces) && !isNewLine && !eof())
    selectorSuffixList.done(CSS_SELECTOR_SUFFIX_LIST)
    // After the list is closed its left edge is given the greedy binder from WhitespacesBinders,
    // and the right edge keeps the default binder.
    selectorSuffixList.setCustomEdgeTokenBinders(WhitespacesBinders.greedyLeftBinder(), null)
    return result
  }

  /**
   * Reads '[', an optional leading pipe, a name through parseTagSimpleSelector so ns|name also
   * works, an optional operator and value, an optional i flag and a ']' that must be on the same
   * line.
   */
  protected fun parseAttribute(): Boolean {
    if (currentTokenIn(CSS_LBRACKET)) {
      val attribute = mark()
      advance()
      if (currentTokenIn(CSS_PIPE)) {
        advance()
      }
      if (!parseTagSimpleSelector()) {
        error(CssSyntaxBundle.message("parsing.error.identifier.expected"))
      }
      parseAttributeRSide()
      if (!isNewLine && currentTokenIn(possibleIdentifiers) && "i" == tokenText) {
        advance()
      }
      if (!isNewLine) {
        if (!currentTokenIn(CSS_RBRACKET)) {
          error(CssSyntaxBundle.message("parsing.error.closing.bracket.expected"))
        }
      }
      else {
        error(CssSyntaxBundle.message("parsing.error.closing.bracket.expected"))
      }
      if (!isNewLine && currentTokenIn(CSS_RBRACKET)) advance()
      attribute.done(CSS_ATTRIBUTE)
      return true
    }
    return false
  }

  /**
   * Continues while on the same line, or onto the next line right after a comma; comma, slash and
   * period are separators unless listed in stopElements, and a failing term either ends the list
   * in strict mode after skipping to a stop token, rolls the list back, or skips one token and
   * continues with result false.
   */
  protected open fun parseTermList(strict: Boolean, rollbackOnError: Boolean, vararg stopElements: SyntaxElementType): Boolean {
    val termListMarker = mark(true)
    var result = parseTerm()
    if (!result) {
      drop(termListMarker)
    } else {
      var wasComma = false
      // wasComma lets a list such as 1px, followed by a line break and 2px go on to the next line.
      while (!isNewLine || wasComma) {
        val offset = currentOffset
        wasComma = false
        if (currentTokenIn(CSS_COMMA, CSS_SLASH, CSS_PERIOD) && !currentTokenIn(*stopElements)) {
          wasComma = currentTokenIn(CSS_COMMA)
          advance()
        }
        else if (currentTokenIn(*stopElements) || !parseTerm()) {
          if (!currentTokenIn(*stopElements) && !isTermListFinished) {
            // In strict mode this break comes first, so rollbackOnError has no effect when strict
            // is true.
            if (strict) {
              error(CssSyntaxBundle.message("parsing.error.unexpected.term"))
              while (!currentTokenIn(*stopElements) && !isTermListFinished) {
                advance()
              }
              break
            }
            if (rollbackOnError) {
              rollbackTo(termListMarker)
              return false
            }
            advance()
            result = false
            continue
          }
          else {
            break
          }
        }
        // A pass that consumed nothing closes the list here to avoid looping on the same token.
        if (offset == currentOffset) {
          done(termListMarker, CSS_TERM_LIST)
          return result
        }
      }
      done(termListMarker, CSS_TERM_LIST)
    }
    return result
  }

  /**
   * strict defaults to true here, and rollbackOnError is true in both short overloads.
   */
  protected fun parseTermList(vararg stopElements: SyntaxElementType): Boolean = parseTermList(true, *stopElements)

  protected fun parseTermList(strict: Boolean, vararg stopElements: SyntaxElementType): Boolean {
    return parseTermList(strict, true, *stopElements)
  }

  /**
   * A term list ends at a line break, the end of input, a comment, a closing brace, parenthesis or
   * bracket, or the important token.
   */
  protected open val isTermListFinished: Boolean
    get() = isNewLine || eof() || currentTokenIn(comments) ||
            currentTokenIn(CSS_RBRACE, CSS_RPAREN, CSS_IMPORTANT, CSS_RBRACKET)

  /**
   * Unlike parseTermList this loop does not check for line breaks; it stops when a pseudo term
   * fails, and any tokens left before isTermListFinished becomes true are reported once and
   * skipped.
   */
  protected fun parsePseudoTermList(): Boolean {
    val propertyValueMarker = mark()
    val result = parsePseudoTerm()
    if (!result) {
      drop(propertyValueMarker)
      return result
    }
    else {
      while (true) {
        if (currentTokenIn(CSS_COMMA, CSS_SLASH)) advance()
        else if (!parsePseudoTerm()) {
          break
        }
      }
      if (!isTermListFinished) {
        error(CssSyntaxBundle.message("parsing.error.unexpected.term"))
        while (!isTermListFinished) {
          advance()
        }
      }
      done(propertyValueMarker, CSS_TERM_LIST)
    }
    return result
  }

  /**
   * Tries class, id, pseudo and attribute in that order, each wrapped in CSS_TERM, and otherwise
   * falls back to parseTerm, which opens its own CSS_TERM marker.
   */
  protected fun parsePseudoTerm(): Boolean {
    val marker = mark()
    if (parseClass()) {
      done(marker, CSS_TERM)
      return true
    }
    if (parseIdSelector()) {
      done(marker, CSS_TERM)
      return true
    }
    if (parsePseudo()) {
      done(marker, CSS_TERM)
      return true
    }
    if (parseAttribute()) {
      done(marker, CSS_TERM)
      return true
    }
    drop(marker)
    return parseTerm()
  }

  /**
   * Returns false, with the CSS_FUNCTION still closed and an error reported, when the line ends
   * after '(' or inside the argument list.
   */
  protected fun parsePseudoFunction(): Boolean {
    if (tokenType == CSS_FUNCTION_TOKEN && lookAhead(1) == CSS_LPAREN) {
      val functionInvocationMarker = mark()
      advance()
      expect(CSS_LPAREN, CssSyntaxBundle.message("parsing.error.opening.parenthesis.expected"))
      if (isNewLine) {
        error(CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
        done(functionInvocationMarker, CSS_FUNCTION)
        return false
      }
      parsePseudoTermList()
      if (isNewLine) {
        error(CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
        done(functionInvocationMarker, CSS_FUNCTION)
        return false
      }
      parseRightParenthesis()
      done(functionInvocationMarker, CSS_FUNCTION)
      return true
    }
    return false
  }

  protected fun parseRightParenthesis(): Boolean = expect(CSS_RPAREN, CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))

  /**
   * One colon gives a pseudo-class and two a pseudo-element; a function token is parsed by
   * parsePseudoFunction, a name glued to '(' is wrapped as CSS_FUNCTION by hand, and once a colon
   * is consumed this always returns true.
   */
  protected fun parsePseudo(): Boolean {
    if (tokenType != CSS_COLON) return false
    val pseudo = mark()
    advance()
    val pseudoType: SyntaxElementType
    if (!isNewLine && tokenType == CSS_COLON) {
      advance()
      pseudoType = CSS_PSEUDO_ELEMENT
    }
    else {
      pseudoType = CSS_PSEUDO_CLASS
    }

    // Opened after the colons, so a hand-built CSS_FUNCTION covers only the name and its
    // parentheses, not the colons.
    val possibleFunction = mark()
    if (!isNewLine && currentTokenIn(CSS_FUNCTION_TOKEN)) {
      drop(possibleFunction)
      parsePseudoFunction()
      pseudo.done(pseudoType)
      return true
    }

    if (!isNewLine && parseIdentOrInterpolation()) {
      this.parseInterpolationAfterIdent()
      if (!isNewLine) {
        if (currentTokenIn(CSS_LPAREN)) {
          advance()
          if (isNewLine) error(CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
          parsePseudoTermList()
          if (isNewLine) error(CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
          parseRightParenthesis()
          done(possibleFunction, CSS_FUNCTION)
        }
        else {
          drop(possibleFunction)
        }
      }
      else {
        drop(possibleFunction)
      }
    }
    else {
      drop(possibleFunction)
      errorUntilEol(CssSyntaxBundle.message("parsing.error.pseudo.element.or.pseudo.class.expected"))
    }

    pseudo.done(pseudoType)
    return true
  }

  /**
   * The CSS_TERM_LIST marker is only opened when the list is not empty; each invalid argument
   * becomes an error element over the tokens up to the next comma or ')', and a comma directly
   * before ')' is accepted only when isTrailingCommaInParamsAllowed is true.
   */
  protected fun parseArgumentList(): Boolean {
    if (tokenType == CSS_LPAREN) {
      advance()
      if (tokenType != CSS_RPAREN) {
        val termListMarker = mark()
        if (!parseArgument()) {
          val argumentError = mark()
          advanceUntil(syntaxElementTypeSetOf(CSS_COMMA, CSS_RPAREN))
          argumentError.error(CssSyntaxBundle.message("parsing.error.invalid.argument"))
        }
        while (tokenType == CSS_COMMA) {
          advance()
          if (!parseArgument() && (!isTrailingCommaInParamsAllowed || tokenType != CSS_RPAREN)) {
            val argumentError = mark()
            advanceUntil(syntaxElementTypeSetOf(CSS_COMMA, CSS_RPAREN))
            argumentError.error(CssSyntaxBundle.message("parsing.error.invalid.argument"))
          }
        }
        done(termListMarker, CSS_TERM_LIST)
      }
      expect(CSS_RPAREN, CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
      return true
    }
    return false
  }

  /**
   * Shared by parseArgumentList and parseParameterList.
   */
  protected open val isTrailingCommaInParamsAllowed: Boolean get() = false

  /**
   * When null, parseParameterList drops its marker and no element wraps the parameters.
   */
  protected open val parameterListElementType: SyntaxElementType? = null

  /**
   * The parameter marker starts after '(' and before the first parameter, so the parentheses stay
   * outside the parameter list element.
   */
  protected fun parseParameterList(): Boolean {
    if (tokenType == CSS_LPAREN) {
      advance()
      val parameterList = mark()
      if (tokenType != CSS_RPAREN) {
        if (!parseParameter()) {
          val parameterError = mark()
          advanceUntil(syntaxElementTypeSetOf(CSS_COMMA, CSS_RPAREN))
          parameterError.error(CssSyntaxBundle.message("parsing.error.invalid.parameter"))
        }
        while (tokenType == CSS_COMMA) {
          advance()
          if (!parseParameter() && (!isTrailingCommaInParamsAllowed || tokenType != CSS_RPAREN)) {
            val parameterError = mark()
            advanceUntil(syntaxElementTypeSetOf(CSS_COMMA, CSS_RPAREN))
            parameterError.error(CssSyntaxBundle.message("parsing.error.invalid.parameter"))
          }
        }
      }
      // Copied into a local because an open property cannot be smart-cast to non-null.
      val parameterListElementType = parameterListElementType
      if (parameterListElementType != null) {
        done(parameterList, parameterListElementType)
      }
      else {
        drop(parameterList)
      }
      expect(CSS_RPAREN, CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
      return true
    }

    return false
  }

  protected fun parseFontFace(): Boolean = parseSimpleAtRule(CSS_FONTFACE_SYM, CSS_FONTFACE)

  /**
   * For at-rules that take no prelude: the keyword must be followed directly by the end of the
   * line before the body is parsed.
   */
  protected fun parseSimpleAtRule(atRuleSym: SyntaxElementType, resultElementType: SyntaxElementType): Boolean {
    if (tokenType == atRuleSym) {
      val indent = currentIndent
      val marker = mark()

      advance()
      expectEolOrEof()
      parseDeclarationBlock(indent)
      marker.done(resultElementType)
      return true
    }
    return false
  }

  /**
   * The eof, new line and indent checks come before parseKeyframesSelectorList so that nothing is
   * consumed on a line that is not deeper than the parent.
   */
  protected fun parseKeyframesRuleset(parentIndent: Int): Boolean {
    val ruleset = mark()
    val rulesetIndent = currentIndent
    if (!eof() && isNewLine && rulesetIndent > parentIndent && this.parseKeyframesSelectorList()) {
      // A keyframes body must start on the next line; other tokens on the selector line are
      // reported up to the end of the line and the ruleset is still closed.
      if (!eof() && isDeclarationBlock()) {
        parseDeclarationBlock(rulesetIndent)
      }
      else {
        errorUntilEol(CssSyntaxBundle.message("parsing.error.unexpected.token"))
      }
      ruleset.done(CSS_RULESET)
      return true
    }
    else {
      ruleset.drop()
      return false
    }
  }

  protected fun isDeclarationBlock(): Boolean = isNewLine

  @Contract(mutates = "this")
  protected fun parseKeyframesSelectorList(): Boolean {
    val selectorList = mark()
    val result = this.parseKeyframesSelector()

    while (!eof() && !isNewLine && tokenType == CSS_COMMA) {
      advance()
      if (!eof() && !this.parseKeyframesSelector()) {
        error(CssSyntaxBundle.message("parsing.error.keyframes.selector.expected"))
        break
      }
    }

    if (result) {
      selectorList.done(CSS_SELECTOR_LIST)
      return true
    }
    else {
      selectorList.drop()
      return false
    }
  }

  /**
   * Accepts a number followed by '%', or an identifier with any glued interpolation, each wrapped
   * as CSS_KEYFRAMES_SELECTOR inside CSS_SELECTOR; a number without '%' gets an error but still
   * counts.
   */
  private fun parseKeyframesSelector(): Boolean {
    val selector = mark()
    val simpleSelector = mark()
    if (tokenType == CSS_NUMBER) {
      advance()
      expect(CSS_PERCENT, "'%'")
    }
    else if (!parseIdent()) {
      simpleSelector.drop()
      selector.drop()
      return false
    }
    else {
      this.parseInterpolationAfterIdent()
    }
    simpleSelector.done(CSS_KEYFRAMES_SELECTOR)
    selector.done(CSS_SELECTOR)
    return true
  }

  /**
   * Only matches when the keyword begins a line; the prefix name is optional, and the namespace
   * value goes through parseUriStringOrIdentifier.
   */
  protected fun parseNamespace(): Boolean {
    if (isNewLine && tokenType == CSS_NAMESPACE_SYM) {
      val namespace = mark()
      advance()
      parseIdent()
      if (!parseUriStringOrIdentifier()) error(CssSyntaxBundle.message("parsing.error.url.or.string.expected"))
      namespace.done(CSS_NAMESPACE)
      return true
    }
    return false
  }

  protected fun parseViewPort(): Boolean = parseSimpleAtRule(CSS_VIEWPORT_SYM, CSS_VIEWPORT)

  protected fun parsePageMarginRules(): Boolean = parseSimpleAtRule(CSS_PAGE_MARGIN_SYM, CSS_PAGE_MARGIN_RULE)

  /**
   * The counter style name must follow the keyword on the same line; otherwise the rest of the
   * line is reported before the end of the line is expected.
   */
  protected fun parseCounterStyle(): Boolean {
    if (tokenType == CSS_COUNTER_STYLE_SYM) {
      val indent = currentIndent
      val counterStyle = mark()
      advance()

      if (isNewLine || !parseIdent()) {
        errorUntilEol(CssSyntaxBundle.message("parsing.error.counter.style.name.expected"))
      }
      expectEolOrEof()

      parseDeclarationBlock(indent)
      counterStyle.done(CSS_COUNTER_STYLE_RULE)
      return true
    }
    return false
  }

  protected fun parseStartingStyle(): Boolean = parseGenericAtRule(CSS_STARTING_STYLE_SYM, CSS_STARTING_STYLE)

  protected fun parseViewTransition(): Boolean = parseGenericAtRule(CSS_VIEW_TRANSITION_SYM, CSS_VIEW_TRANSITION)

  /**
   * Page selectors are optional; whatever follows them on the header line must be the end of the
   * line.
   */
  protected fun parsePage(): Boolean {
    if (tokenType == CSS_PAGE_SYM) {
      val indent = currentIndent
      val page = mark()
      advance()
      parsePageSelectors()
      expectEolOrEof()
      parseDeclarationBlock(indent)
      page.done(CSS_PAGE)
      return true
    }
    return false
  }

  protected fun parsePageSelectors() {
    if (!isNewLine && parsePageSelector()) {
      while (tokenType == CSS_COMMA) {
        advance()
        if (!parsePageSelector()) {
          error(CssSyntaxBundle.message("parsing.error.page.selector.expected"))
        }
      }
    }
  }

  /**
   * Reads an optional name and then pseudo pages; once a name was read each colon must touch it,
   * so foo:first gives both parts, foo :first stops after foo, and :left alone is accepted.
   */
  protected fun parsePageSelector(): Boolean {
    var result = false
    if (parseIdentOrInterpolation()) {
      this.parseInterpolationAfterIdent()
      result = true
    }
    while (!isNewLine && (!result || !hasWhitespaceBefore()) && tokenType == CSS_COLON) {
      val pseudoPage = mark()
      advance()
      if (!hasWhitespaceBefore() && parseIdent()) result = true
      else errorUntilEol(CssSyntaxBundle.message("parsing.error.identifier.expected"))
      pseudoPage.done(CSS_PSEUDO_PAGE)
    }
    return result
  }

  /**
   * Takes exactly one selector from the header line; a line break right after the keyword is
   * reported instead.
   */
  protected fun parseRegion(): Boolean {
    if (currentTokenIn(CSS_REGION_SYM)) {
      val indent = currentIndent
      val marker = mark()
      advance()
      if (!isNewLine) {
        parseSelector()
      }
      else {
        errorUntilEol(CssSyntaxBundle.message("parsing.error.region.selector.expected"))
      }

      parseDeclarationBlock(indent)
      marker.done(CSS_REGION_RULE)
      return true
    }
    return false
  }

  /**
   * Handles a parenthesised scope start, a to clause with a parenthesised end, or both; a prelude
   * that starts with neither '(' nor to is reported and then read as a plain selector list.
   */
  protected fun parseScopeRule(): Boolean {
    if (currentTokenIn(CSS_SCOPE_SYM)) {
      val indent = currentIndent
      val marker = mark()
      advance()
      if (!isNewLine) {
        if (tokenType != CSS_LPAREN && "to" != tokenText) {
          error(CssSyntaxBundle.message("parsing.error.opening.parenthesis.expected"))
          parseSelectorList(indent)
        }
        if (tokenType == CSS_LPAREN) {
          parseParenthesisedSelectorList()
        }
        // The to keyword is compared by its text, not by a token type.
        if ("to" == tokenText) {
          advance()
          parseParenthesisedSelectorList()
          expectEolOrEof()
        }
      }
      else {
        errorUntilEol(CssSyntaxBundle.message("parsing.error.region.selector.expected"))
      }

      parseDeclarationBlock(indent)
      marker.done(CSS_SCOPE_RULE)
      return true
    }
    return false
  }

  /**
   * Passes false for expectEolAfterSelectorList because the list is closed by ')' rather than by
   * the end of the line.
   */
  private fun parseParenthesisedSelectorList() {
    expect(CSS_LPAREN, CssSyntaxBundle.message("parsing.error.opening.parenthesis.expected"))
    parseSelectorList(currentIndent, false, false)
    expect(CSS_RPAREN, CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
  }

  /**
   * The header after the keyword is not parsed into elements; its tokens are skipped and only the
   * body is parsed.
   */
  protected fun parseDocument(): Boolean {
    if (currentTokenIn(CSS_DOCUMENT_SYM)) {
      val indent = currentIndent
      val marker = mark()
      advance()
      if (isNewLine) {
        errorUntilEol(CssSyntaxBundle.message("parsing.error.function.expected"))
      }
      var lastToken: SyntaxElementType? = null
      // Skip the rule header; it may continue on the next line after a trailing comma
      while (!eof() && (currentIndent <= indent || tokenType != null && isNewLine && lastToken == CSS_COMMA)) {
        if (isNewLine) {
          val type = tokenType
          // Whitespace does not update lastToken, so spaces after a trailing comma still leave the
          // comma as the last token seen.
          lastToken = if (whitespaces.containsNullable(type)) lastToken else type
          advance()
        }
        while (!isNewLine && !eof()) {
          val type = tokenType
          lastToken = if (whitespaces.containsNullable(type)) lastToken else type
          advance()
        }
      }

      parseDeclarationBlock(indent)
      marker.done(CSS_DOCUMENT_RULE)
      return true
    }
    return false
  }

  /**
   * Wraps everything between the parentheses as a single CSS_EXPRESSION_PARAMETER, then expects
   * the closing parenthesis.
   */
  protected fun parseCssExpression(): Boolean {
    if (tokenType != CSS_EXPRESSION) return false
    val expression = mark()
    advance()
    expect(CSS_LPAREN, CssSyntaxBundle.message("parsing.error.opening.parenthesis.expected"))

    val expressionParameter = mark()
    this.parseExpressionTokenList()
    expressionParameter.done(CSS_EXPRESSION_PARAMETER)

    parseRightParenthesis()
    expression.done(CSS_EXPRESSION)
    return true
  }

  /**
   * Counts nested parentheses and consumes every other token; it stops at a line break, reporting
   * when parentheses are still open, or at a ')' at depth zero, which is left for the caller; e.g.
   * a(b)c) stops at the last ')'.
   */
  private fun parseExpressionTokenList() {
    var openedParentheses = 0
    while (this.tokenType != null) {
      if (isNewLine) {
        if (openedParentheses > 0) error(CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
        return
      }
      var type = this.tokenType
      if (isCssExpressionType(type)) {
        advance()
        continue
      }
      if (parseIdentOrInterpolation()) {
        this.parseInterpolationAfterIdent()
        continue
      }
      type = this.tokenType
      if (type == CSS_LPAREN) {
        ++openedParentheses
        advance()
        continue
      }
      if (type != CSS_RPAREN) {
        this.advance()
        continue
      }
      if (openedParentheses == 0) break
      if (openedParentheses > 0) {
        --openedParentheses
        this.advance()
      }
    }
  }

  /**
   * Reads the charset string and then reports and consumes every further token on the line, one
   * error per token.
   */
  protected fun parseCharset(): Boolean {
    if (tokenType != CSS_CHARSET_SYM) return false
    val charset = mark()

    advance()
    parseString(true)
    while (!eof() && !isNewLine) {
      error(CssSyntaxBundle.message("parsing.error.end.of.line.expected"))
      advance()
    }

    done(charset, CSS_CHARSET)
    return true
  }

  /**
   * Needs a supports clause recognised by isSupportsClause followed by a raw '('; it then consumes
   * both tokens and requires a condition or declaration and a ')' on the same line.
   */
  protected fun parseImportSupportsCondition(): Boolean {
    if (isSupportsClause(tokenType, tokenText) && rawLookup(1) == CSS_LPAREN) {
      val supports = mark()
      advance()
      advance()

      if (!isNewLine && (parseSupportsCondition() || parseDeclaration())) {
        if (!isNewLine) {
          if (currentTokenIn(CSS_RPAREN)) advance()
          else error(CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
        }
        else error(CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
      }
      else {
        errorUntilEol(CssSyntaxBundle.message("parsing.error.supports.condition.or.declaration.expected"))
      }
      done(supports, CSS_SUPPORTS)
      return true
    }
    return false
  }

  /**
   * A missing condition is reported up to the end of the line, after which the body is still
   * parsed against the keyword's indent.
   */
  protected fun parseSupports(): Boolean {
    if (tokenType == CSS_SUPPORTS_SYM) {
      val indent = currentIndent

      val supports = mark()
      advance()

      if (!parseSupportsTopLevelCondition()) {
        errorUntilEol(CssSyntaxBundle.message("parsing.error.supports.condition.expected"))
      }

      parseDeclarationBlock(indent)

      done(supports, CSS_SUPPORTS)
      return true
    }
    return false
  }

  /**
   * A missing name is reported but parsing continues; the end of the line is only expected when
   * the line has not already ended.
   */
  protected fun parseFontPaletteValues(): Boolean {
    if (tokenType != CSS_FONT_PALETTE_VALUES_SYM) return false
    val indent = currentIndent
    val marker = mark()
    advance()
    if (!parseIdent()) {
      error(CssSyntaxBundle.message("parsing.error.identifier.expected"))
    }
    if (!isNewLine) expectEolOrEof()

    parseDeclarationBlock(indent)
    marker.done(CSS_FONT_PALETTE_VALUES)
    return true
  }

  protected fun parseSupportsTopLevelCondition(): Boolean {
    return parseSupportsCondition()
  }

  /**
   * A negation or a single parenthesised group becomes CSS_SUPPORTS_CONDITION; when a word follows
   * the group the element is an AND, OR or UNKNOWN list chosen by that first word; e.g. (a) and
   * (b) gives an AND list, and with nothing matched the marker is rolled back.
   */
  private fun parseSupportsCondition(): Boolean {
    val conditionList = mark(true)

    val condition = mark()
    if (parseSupportsNegation()) {
      done(condition, CSS_SUPPORTS_CONDITION)
      drop(conditionList)
      return true
    }

    if (parseSupportsConditionsInParens()) {
      var listType: SyntaxElementType?

      if (!currentTokenIn(possibleIdentifiers)) {
        if (!currentTokenIn(tokenTypeProvider.andKeyword, tokenTypeProvider.orKeyword)) {
          done(condition, CSS_SUPPORTS_CONDITION)
          drop(conditionList)
          return true
        }
      }

      if (currentTokenIn(tokenTypeProvider.andKeyword)) {
        listType = CSS_SUPPORTS_CONDITION_AND_LIST
        parseSupportsMultiConditions(tokenTypeProvider.andKeyword, CssSyntaxBundle.message("parsing.error.and.expected"))
      }
      else if (currentTokenIn(tokenTypeProvider.orKeyword)) {
        listType = CSS_SUPPORTS_CONDITION_OR_LIST
        parseSupportsMultiConditions(tokenTypeProvider.orKeyword, CssSyntaxBundle.message("parsing.error.or.expected"))
      }
      else {
        listType = CSS_SUPPORTS_CONDITION_UNKNOWN_LIST
        parseSupportsMultiConditions(null, CssSyntaxBundle.message("parsing.error.and.or.or.expected"))
      }

      // For a list the single-condition marker is dropped so that the list element wraps all
      // groups directly.
      drop(condition)
      done(conditionList, listType)

      return true
    }

    rollbackTo(conditionList)

    return false
  }

  /**
   * The loop ends quietly when the next token is neither an identifier on the same line nor
   * and/or; a connector other than the expected one, and every connector when expected is null, is
   * wrapped in an error, and a missing group after a connector is reported up to the end of the
   * line.
   */
  private fun parseSupportsMultiConditions(expectedElementType: SyntaxElementType?, errorMessage: @Nls String) {
      while (true) {
          // and/or keywords continue the list even after a line break, since only the identifier
          // check looks at isNewLine.
          if ((!currentTokenIn(tokenTypeProvider.identifier) || isNewLine) &&
              !currentTokenIn(tokenTypeProvider.orKeyword, tokenTypeProvider.andKeyword)) {
              return
          }
          if (expectedElementType == null || !currentTokenIn(expectedElementType)) {
              val error = mark()
              advance()
              error.error(errorMessage)
          } else {
              advance()
          }
          if (!parseSupportsConditionsInParens()) {
              break
          }
      }
    errorUntilEol(CssSyntaxBundle.message("parsing.error.supports.condition.expected"))
  }

  /**
   * Returns true as soon as not is consumed, even when the parenthesised group after it is missing
   * and an error is reported.
   */
  private fun parseSupportsNegation(): Boolean {
    if (currentTokenIn(tokenTypeProvider.notKeyword)) {
      advance()
      if (!parseSupportsConditionsInParens()) {
        errorUntilEol(CssSyntaxBundle.message("parsing.error.supports.condition.expected"))
      }
    }
    else {
      return false
    }
    return true
  }

  /**
   * Tries a function, then (any) or (unused), then a '(' holding a condition or declaration, with
   * an error over tokens up to ')' when neither matches.
   */
  private fun parseSupportsConditionsInParens(): Boolean {
    if (parseSupportsFunction()) {
      return true
    }

    if (parseSupportsGeneralEnclosed()) {
      return true
    }

    if (tokenType == CSS_LPAREN) {
      advance()

      if (!parseSupportsCondition() && !parseDeclaration()) {
        errorUntil(syntaxElementTypeSetOf(CSS_RPAREN), CssSyntaxBundle.message("parsing.error.supports.condition.expected"))
      }
      parseRightParenthesis()

      return true
    }

    return false
  }

  /**
   * Consumes the function name and the token after it; for selector( the contents are parsed as a
   * selector list, and for other names, or an empty selector(), they are skipped up to ')'.
   */
  protected fun parseSupportsFunction(): Boolean {

    if (tokenType != CSS_FUNCTION_TOKEN) return false

    val functionName = tokenText
    val function = mark()
    advance()
    advance()

    if ("selector" == functionName && tokenType != CSS_RPAREN) {
      parseSelectorList(currentIndent, false, false)
      if (tokenType != CSS_RPAREN) {
        error(CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
        advanceUntil(syntaxElementTypeSetOf(CSS_RPAREN))
      }
    }
    else {
      advanceUntil(syntaxElementTypeSetOf(CSS_RPAREN))
    }
    expect(CSS_RPAREN, CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))

    function.done(CSS_FUNCTION)
    return true
  }

  /**
   * Matches only an any or unused identifier, in any letter case, after the opening token, and
   * rolls back everything otherwise so that parseSupportsConditionsInParens can try the next form.
   */
  private fun parseSupportsGeneralEnclosed(): Boolean {
    val initialToken = tokenType
    if (initialToken == CSS_FUNCTION_TOKEN ||
        initialToken == CSS_LPAREN) {
      val markerToRollback = mark(true)
      advance()

      val tokenText = tokenText
      if (currentTokenIn(tokenTypeProvider.identifier) &&
          ("any".equals(tokenText, ignoreCase = true) || "unused".equals(tokenText, ignoreCase = true))) {
        advance()
        parseRightParenthesis()
        drop(markerToRollback)
        return true
      }

      rollbackTo(markerToRollback)
    }
    return false
  }

  /**
   * Looks at the raw token before the current one, so whitespace skipped by the builder still
   * counts here.
   */
  fun hasWhitespaceBefore(): Boolean {
    return whitespaces.containsNullable(rawLookup(-1))
  }
}
