/*
 * Parses the indentation-based Sass syntax into a syntax tree through SyntaxTreeBuilder markers.
 * parseRoot is the entry: for a whole file it builds the stylesheet and ruleset list, while for a
 * DECLARATION_BLOCK or FUNCTION_BODY root it reparses one block that an earlier pass collapsed
 * into a lazy leaf. Blocks are found by indentation: each construct saves currentIndent and keeps
 * consuming while later lines are indented deeper. Statements are chosen by trying ordered
 * alternatives, many of which mark, try and roll back. Expressions go through
 * OperationParserHelper with OPERATOR_PRIORITY, and calc arguments go through SassMathParser.
 */
package fleet.com.intellij.lang.sass.syntax.parsing

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.SyntaxElementTypeSet
import com.intellij.platform.syntax.emptySyntaxElementTypeSet
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder
import com.intellij.platform.syntax.parser.WhitespacesAndCommentsBinder
import com.intellij.platform.syntax.parser.WhitespacesBinders
import com.intellij.platform.syntax.syntaxElementTypeSetOf

import fleet.com.intellij.lang.css.syntax.CssElementTypes
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_AMPERSAND
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_ASTERISK
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_ATKEYWORD
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_COLON
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_COMMA
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_CONTAINER
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_CONTAINER_SYM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_EQ
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_FUNCTION
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_FUNCTION_TOKEN
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_GE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_GENERIC_AT_RULE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_GT
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_HASH
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_IDENT
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_IMPORTANT
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_KEYFRAMES_RULE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_KEYFRAMES_SYM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_LAYER
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_LAYER_SYM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_LE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_LPAREN
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_LT
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_MEDIA_EXPRESSION
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_MEDIA_FEATURE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_MINUS
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_NAMESPACE_LIST
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_NUMBER
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_PERCENT
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_PERIOD
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_RPAREN
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_RULESET
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_RULESET_LIST
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_TERM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_TERM_LIST
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_UNICODE_RANGE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_URL
import fleet.com.intellij.lang.css.syntax.CssSyntaxBundle
import fleet.com.intellij.lang.css.syntax.parsing.CssParserBase
import fleet.com.intellij.lang.css.syntax.parsing.OperationParserHelper
import fleet.com.intellij.lang.css.syntax.util.table.CssVendorSpecificPropertyUtil
import fleet.com.intellij.lang.sass.syntax.SassElementTypes
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.AT_ROOT
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.AT_ROOT_QUERY
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.CONTENT_STATEMENT
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.DECLARATION
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.DECLARATION_BLOCK
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.EXTEND
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.FUNCTION_BODY
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.IF_STATEMENT
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.INTERPOLATION
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.MAP
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.MAP_ENTRY
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.PROPERTY_RULESET
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.RETURN_STATEMENT
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.SASS_FORWARD_AT_RULE
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.SASS_LAZY_STYLESHEET
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.SASS_MIXIN_DECLARATION
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.SASS_STYLESHEET
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.SASS_USE_AS
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.SASS_USE_AT_RULE
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.SASS_USE_WITH
import fleet.com.intellij.lang.sass.syntax.SassElementTypes.TERM_LIST
import fleet.com.intellij.lang.sass.syntax.SassPreprocessorTokenTypeProvider
import fleet.com.intellij.lang.sass.syntax.SassSyntaxBundle
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.AND
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.AT_ROOT_TOKEN
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.COLON
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.CONTENT
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.DEBUG
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.DEFAULT
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.DIVIDE
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.DYNAMIC
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.ELSE
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.EQQ
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.EQUALS
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.ERROR
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.EXTEND_TOKEN
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.FOR
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.FUNCTION_KEYWORD
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.FUNCTION_TOKEN
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.GLOBAL
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.IDENTIFIER
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.IF
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.IMPORTANT
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.INTERPOLATION_PREFIX
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.INTERPOLATION_SUFFIX
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.MINUS
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.MIXIN
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.MULTIPLY
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.NEQ
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.NOT
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.ONLY
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.OR
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.PLUS
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.RETURN
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.WARN
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes.WHILE
import fleet.com.intellij.lang.scss.syntax.ScssElementTypes.SCSS_FUNCTION_DECLARATION
import fleet.com.intellij.lang.scss.syntax.ScssElementTypes.SCSS_OPERATION
import fleet.com.intellij.lang.scss.syntax.ScssElementTypes.SCSS_PARAMETER
import fleet.com.intellij.lang.scss.syntax.ScssElementTypes.SCSS_PARAMETER_LIST
import fleet.com.intellij.lang.scss.syntax.ScssElementTypes.SCSS_PLACEHOLDER_SELECTOR
import fleet.com.intellij.lang.scss.syntax.ScssElementTypes.SCSS_VARIABLE
import fleet.com.intellij.lang.scss.syntax.ScssElementTypes.SCSS_VARIABLE_DECLARATION
import fleet.com.intellij.lang.scss.syntax.lexing.ScssTokenTypes
import fleet.com.intellij.lang.scss.syntax.lexing.ScssTokenTypes.FORWARD
import fleet.com.intellij.lang.scss.syntax.lexing.ScssTokenTypes.OPTIONAL
import fleet.com.intellij.lang.scss.syntax.lexing.ScssTokenTypes.USE
import fleet.com.intellij.lang.utils.AbstractIndentParser
import fleet.com.intellij.lang.utils.IndentPreprocessorParser
import fleet.com.intellij.lang.utils.PreprocessorTokenTypeProvider

/**
 * Picks how leading whitespace and comments attach to the stylesheet node: the default left binder
 * when the file has only comments and whitespace, otherwise the greedy left binder, which binds
 * all of them to the node.
 */
private fun getStylesheetLeftBinder(hasCommentsAndWhitespacesOnly: Boolean): WhitespacesAndCommentsBinder {
  return if (hasCommentsAndWhitespacesOnly) WhitespacesBinders.defaultLeftBinder() else WhitespacesBinders.greedyLeftBinder()
}

/**
 * The skip flags and allowImportantInTermList are mutable state read by many parse methods, so
 * their values depend on which root and which nesting level is being parsed.
 */
class SassParser(builder: SyntaxTreeBuilder) : IndentPreprocessorParser(builder), OperationParserHelper.BinaryOperationParser, CssParserBase {
  /**
   * Shares this parser's builder; parseFunction hands calc arguments to it.
   */
  private val mathParser = SassMathParser(this)
  /**
   * Lets parseSimpleExpression accept an !important token as a term. Only parseVariableValue turns
   * it on, and it saves and restores the previous value so nested calls unwind correctly.
   */
  private var allowImportantInTermList: Boolean = false
  /**
   * While true, parseDeclarationBlock collapses each indented block into one lazy
   * DECLARATION_BLOCK leaf instead of parsing it; parseRoot clears it only when the root itself is
   * such a block.
   */
  private var skipDeclarationBlock: Boolean = true
  /**
   * Same role for FUNCTION_BODY blocks in parseFunctionBody; parseRoot clears it only for a
   * FUNCTION_BODY root.
   */
  private var skipFunctionBody: Boolean = true
  /**
   * Also counts IDENTIFIER, ONLY, AND, OR and ampersand tokens as identifiers.
   */
  override val possibleIdentifiers: SyntaxElementTypeSet get() = POSSIBLE_IDENTIFIERS
  override val selectorPrefixTokenTypes: SyntaxElementTypeSet = syntaxElementTypeSetOf(CSS_AMPERSAND)
  override val comments: SyntaxElementTypeSet get() = SassTokenTypes.COMMENTS
  override val parameterListElementType: SyntaxElementType get() = SCSS_PARAMETER_LIST
  override val indentElementType: SyntaxElementType get() = SassTokenTypes.INDENT
  override val eolElementType: SyntaxElementType get() = SassTokenTypes.EOL
  override val isTrailingCommaInParamsAllowed: Boolean = true
  override val tokenTypeProvider: PreprocessorTokenTypeProvider get() = SassPreprocessorTokenTypeProvider
  override val whitespaces: SyntaxElementTypeSet get() = SassTokenTypes.WHITESPACE_TOKENS
  /**
   * There are no prefix or postfix operators: every Sass operator goes through the
   * binary-operation levels, and the prefix and postfix element types below stay null.
   */
  override val prefixOperators = emptySyntaxElementTypeSet()
  override val postfixOperators = emptySyntaxElementTypeSet()
  /**
   * Rows of OPERATOR_PRIORITY, from MULTIPLY and DIVIDE at index 0 to the logical operators and
   * CSS_PERCENT at index 3.
   */
  override val operatorsByPriority = OPERATOR_PRIORITY
  /**
   * Blocks come from indentation, so rules never contain braces.
   */
  override fun ruleCouldContainBraces(): Boolean = false
  override val prefixExpressionElementType: SyntaxElementType? = null
  override val postfixExpressionElementType: SyntaxElementType? = null
  override val operationElementTypes = OPERATOR_ELEMENT_TYPES
  override val multiplyToken: SyntaxElementType get() = SassTokenTypes.MULTIPLY
  override val interpolationPrefixToken: SyntaxElementType get() = SassTokenTypes.INTERPOLATION_PREFIX
  override val interpolationSuffixToken: SyntaxElementType get() = SassTokenTypes.INTERPOLATION_SUFFIX

  /**
   * First match wins, so an interpolation such as #{$x} is taken before the placeholder, class,
   * id, pseudo and attribute forms are tried.
   */
  override fun parseSelectorSuffix(): Boolean =
    parseInterpolation() ||
    parsePlaceholderSelector() ||
    parseClass() ||
    parseIdSelector() ||
    parsePseudo() ||
    parseAttribute()

  /**
   * Consumes the run of identifiers (each with its glued interpolation pieces), minus signs and
   * numbers that follow with no whitespace before them. The loop ends at the first token preceded
   * by whitespace or of any other kind. The base rule runs only when this loop consumed nothing.
   */
  override fun parseIdentMergedToAmpersand(): Boolean {
    var result = false
    while (!hasWhitespaceBefore()) {
      when {
        isIdent() && addIdentOrError() -> result = true
        currentTokenIn(CSS_MINUS, CSS_NUMBER) -> {
          addSingleToken()
          result = true
        }
        else -> break
      }
    }
    return result || super.parseIdentMergedToAmpersand()
  }

  /**
   * Parses a placeholder selector starting at '%'. A node is produced even for a lone '%'; the
   * name is read only when it is on the same line and glued directly to the percent sign.
   */
  private fun parsePlaceholderSelector(): Boolean {
    return if (currentTokenIn(CSS_PERCENT)) {
      val placeholderSelector = mark()
      advance()
      // After advance, rawLookup(-1) is the percent sign only when nothing, not even whitespace,
      // separates it from the current token.
      if (!isNewLine() && rawLookup(-1) == CSS_PERCENT) {
        parseIdentOrInterpolation()
        parseInterpolationAfterIdent()
      }
      done(placeholderSelector, SCSS_PLACEHOLDER_SELECTOR)
      true
    } else {
      false
    }
  }

  /**
   * Handles a keyframes at-rule. The name comes on the same line, either as an identifier or
   * interpolation with glued pieces or else as a string. An indented block follows, whose items
   * are keyframe rulesets or Sass constructs.
   */
  private fun parseKeyframes(): Boolean {
    if (tokenType != CSS_KEYFRAMES_SYM) return false

    val parentIndent = currentIndent
    val keyframes = mark()
    advance()
    when {
      !isNewLine() && parseIdentOrInterpolation() -> parseInterpolationAfterIdent()
      parseString(false) -> {}
      else -> errorUntilEol(SassSyntaxBundle.message("parsing.error.keyframes.name.expected"))
    }
    // A block exists only when the following content is indented deeper than the at-rule's line;
    // otherwise an error is reported and the loop below exits at once.
    if (parentIndent >= currentIndent) {
      error(SassSyntaxBundle.message("parsing.error.keyframes.block.expected"))
    }
    // Stops at end of file, at the first line not deeper than the at-rule, or at an item neither
    // parser accepts. The loop body is empty because the calls in the condition do the consuming.
    while (!eof() && parentIndent < currentIndent &&
           (parseKeyframesRuleset(parentIndent) || parseSassConstructionsDeclarations())) {
    }
    done(keyframes, CSS_KEYFRAMES_RULE)
    return true
  }

  /**
   * Parses #{...}. Once the prefix is seen it returns true on every path, even for unclosed or
   * invalid content, so callers can treat the prefix as consumed. The content is a term list
   * stopped by the suffix; if that fails, tokens up to the suffix are skipped and wrapped in an
   * error.
   */
  override fun parseInterpolation(): Boolean {
    if (currentTokenIn(INTERPOLATION_PREFIX)) {
      val interpolation = mark()
      advance()
      val possibleError = mark()
      if (!parseTermList(false, INTERPOLATION_SUFFIX)) {
        advanceUntil(syntaxElementTypeSetOf(INTERPOLATION_SUFFIX))
        possibleError.error(SassSyntaxBundle.message("error.text.invalid.term"))
      } else {
        drop(possibleError)
      }
      // The suffix must be on the same line; otherwise the node is closed without it and the rest
      // of the line becomes an error.
      if (!isNewLine() && currentTokenIn(INTERPOLATION_SUFFIX)) {
        advance()
        done(interpolation, INTERPOLATION)
        return true
      }
      done(interpolation, INTERPOLATION)
      errorUntilEol(SassSyntaxBundle.message("parsing.error.unclosed.interpolation"))
      return true
    }
    return false
  }

  private fun parsePropertyRuleset(): Boolean {
    // nested properties: a declaration followed by an indented declaration block
    val rulesetMarker = mark(true)
    // Indent of the property line, compared after parsing to see whether the next line is nested
    // under it.
    val indent = currentIndent
    var result = parseDeclaration(true, true, true)
    // && binds tighter than ||. The first case is a declaration with a value whose next line is
    // deeper. The second, tried only when the first parse failed, is a declaration with no value
    // required. A complete declaration with no deeper line is rolled back and left for the plain
    // declaration parser.
    if (result && indent < currentIndent || !result && parseDeclaration(false, true, true)) {
      parseDeclarationBlock(indent)
      done(rulesetMarker, PROPERTY_RULESET)
      result = true
    }
    else {
      rollbackTo(rulesetMarker)
      result = false
    }
    return result
  }

  /**
   * Parses $name: value, then any DEFAULT, GLOBAL or DYNAMIC tokens on the same line, then
   * requires end of line. It matches only when the colon is the next token, so a lone variable is
   * left to other parsers.
   */
  private fun parseVariableDeclaration(): Boolean {
    if (currentTokenIn(SassTokenTypes.VARIABLE) && lookAhead(1) == COLON) {
      val variableDeclaration = mark()
      val variableNameMarker = mark()
      advance()
      done(variableNameMarker, SassElementTypes.VARIABLE)
      advance()
      // A missing value is reported, but the node is still completed.
      if (!parseVariableValue(true)) {
        error(SassSyntaxBundle.message("parsing.error.variable.value.expected"))
      }
      // These tokens end the term list (see isTermListFinished), so they are consumed here in any
      // order and number.
      while (!isNewLine() && currentTokenIn(DEFAULT, GLOBAL, DYNAMIC)) {
        advance()
      }
      expectEolOrEof()
      done(variableDeclaration, SCSS_VARIABLE_DECLARATION)
      return true
    }
    return false
  }

  /**
   * Wraps a bare $name in a declaration node; parseEach and parseFor use it for their loop
   * variables.
   */
  private fun parseVariableDeclarationWithoutValue(): Boolean {
    if (currentTokenIn(SassTokenTypes.VARIABLE)) {
      val variableDeclaration = mark()
      val variableNameMarker = mark()
      advance()
      done(variableNameMarker, SassElementTypes.VARIABLE)
      done(variableDeclaration, SCSS_VARIABLE_DECLARATION)
      return true
    }
    return false
  }

  /**
   * Parses a value with !important allowed as a term. It restores the previous flag afterwards, so
   * a nested call made while the flag is on leaves it on.
   */
  private fun parseVariableValue(strict: Boolean, vararg stopElements: SyntaxElementType): Boolean {
    val oldValue = allowImportantInTermList
    allowImportantInTermList = true
    val result = parseTermList(strict, *stopElements)
    allowImportantInTermList = oldValue
    return result
  }

  /**
   * Parses an include: the mixin name, an optional .member after it, arguments on the same line
   * and an optional 'using' parameter list. If the following lines are indented deeper, the
   * include and that block are wrapped together in a CSS_RULESET.
   */
  private fun parseInclude(): Boolean {
    if (tokenType == SassTokenTypes.INCLUDE) {
      val includeIndent = currentIndent
      // Opened before the include marker so that, when a block follows, the ruleset encloses both
      // the include node and the block; it is dropped otherwise.
      val possibleRuleset = mark()
      val marker = mark()
      advance()
      when {
        currentTokenIn(IDENTIFIER, FUNCTION_TOKEN) -> {
          advance()
          // A period after the name makes the name a namespace and requires a member identifier
          // after it on the same line.
          if (!isNewLine() && tokenType == CSS_PERIOD) {
            advance()
            when {
              !isNewLine() && (tokenType == CSS_IDENT || tokenType == CSS_FUNCTION_TOKEN) -> advance()
              else -> error(CssSyntaxBundle.message("parsing.error.identifier.expected"))
            }
          }
          if (!isNewLine()) {
            parseArgumentList()
          }
          // 'using' is recognised by its text on an identifier or function token, not by a keyword
          // token.
          if ((tokenType == CSS_IDENT || tokenType == CSS_FUNCTION_TOKEN)
              && tokenText == "using") {
            addToken()
            parseParameterList()
          }
        }
        else -> error(SassSyntaxBundle.message("parsing.error.mixin.name.expected"))
      }
      done(marker, SassElementTypes.INCLUDE)
      expectEolOrEof()
      // A deeper next line means the include carries a content block.
      if (!eof() && currentIndent > includeIndent) {
        parseDeclarationBlock(includeIndent)
        done(possibleRuleset, CSS_RULESET)
      }
      else {
        drop(possibleRuleset)
      }
      return true
    }
    return false
  }

  /**
   * The public form: a value is required, the line need not end afterwards, and the selector
   * rollback does not apply.
   */
  override fun parseDeclaration(): Boolean {
    return parseDeclaration(true, false, false)
  }

  /**
   * requirePropertyValue makes a missing value an error. requireNewLineAfterDeclaration forces the
   * line to end after the value, with only !important allowed to follow. couldBeSelector rolls
   * back unless the colon is followed by whitespace. require keeps the node for a name without a
   * usable value instead of rolling back. Returns true only for a completed declaration.
   */
  private fun parseDeclaration(requirePropertyValue: Boolean,
                                 requireNewLineAfterDeclaration: Boolean,
                                 couldBeSelector: Boolean,
                                 elementType: SyntaxElementType = DECLARATION,
                                 require: Boolean = false): Boolean {
    val declarationMarker = mark(true)
    // A leading '*' is skipped when a property follows on the same line; a '*' alone on its line
    // is not a declaration.
    if (currentTokenIn(MULTIPLY)) {
      advance()
      if (isNewLine()) {
        rollbackTo(declarationMarker)
        return false
      }
    }

    // Names ending in 'filter' split their value at commas below; an interpolation glued to the
    // name cancels this.
    var filterProperty = tokenType == CSS_IDENT && tokenText.endsWith("filter")
    var colonMissed: Boolean = false
    if (parseIdentOrInterpolation()) {
      if (parseInterpolationAfterIdent()) filterProperty = false
      // A property colon must be followed by whitespace. With couldBeSelector, a:hover is rolled
      // back because ':' is followed by 'hover', which leaves it to the selector-based ruleset
      // parser.
      if (!isNewLine() && currentTokenIn(COLON) && SassTokenTypes.WHITESPACE_TOKENS.containsNullable(rawLookup(1))) {
        advance()
      }
      else {
        if (couldBeSelector) {
          rollbackTo(declarationMarker)
          return false
        }
        // colonMissed stays false when a colon is present but not followed by whitespace, so such
        // a value is still parsed.
        colonMissed = !currentTokenIn(COLON)
      }
      // Values are parsed only when a colon was found and input remains; when a value is required,
      // it must also start on the same line.
      if ((!requirePropertyValue || !isNewLine()) && !eof() && !colonMissed) {
        // Each comma-separated group becomes a CSS_TERM, and each run of comma-joined groups
        // becomes a CSS_TERM_LIST. If the first group has no comma, both markers are dropped and
        // its tokens stay ungrouped.
        if (filterProperty) {
          while (!isNewLine() && !eof()) {
            val termList = createCompositeElement()
            var term = createCompositeElement()
            parseTermList(false, false, CSS_COMMA)
            if (!currentTokenIn(CSS_COMMA)) {
              term.drop()
              termList.drop()
              break
            }
            term.done(CSS_TERM)
            while (currentTokenIn(CSS_COMMA)) {
              advance()
              term = createCompositeElement()
              parseTermList(false, false, CSS_COMMA)
              term.done(CSS_TERM)
            }
            termList.done(CSS_TERM_LIST)
          }
          // For tokens left on the line: when the line must end, only !important is accepted and
          // anything else is an error; otherwise an !important is consumed if present.
          if (!isNewLine() && !eof()) {
            if (requireNewLineAfterDeclaration) {
              this.expect(IMPORTANT, CssSyntaxBundle.message("parsing.error.unexpected.term"))
            } else if (currentTokenIn(IMPORTANT)) {
              advance()
            }
          }
        } else if (parseTermList()) {
          if (!isNewLine() && !eof()) {
            if (requireNewLineAfterDeclaration) {
              this.expect(IMPORTANT, CssSyntaxBundle.message("parsing.error.unexpected.term"))
            } else if (currentTokenIn(IMPORTANT)) {
              advance()
            }
          }
        } else if (requirePropertyValue) {
          // No value where one is required: the error is placed, and the tokens up to the end of
          // the term list are wrapped in TERM_LIST.
          val termListMarker = mark()
          error(SassSyntaxBundle.message("parsing.error.value.expected"))
          while (!isTermListFinished) {
            advance()
          }
          done(termListMarker, TERM_LIST)
        }
        done(declarationMarker, elementType)
        if (requireNewLineAfterDeclaration) {
          expectEolOrEof()
        }
        return true
      }
      // In require mode a name without a usable value still gets its node, and the call returns
      // false. An error is added unless the colon was missing and no value was required.
      if (require) {
        if (requirePropertyValue || !colonMissed) {
          this.error(SassSyntaxBundle.message("parsing.error.property.value.expected"))
        }
        done(declarationMarker, elementType)
        return false
      }
    }
    rollbackTo(declarationMarker)
    return false
  }

  /**
   * Selector lists end at the end of their line.
   */
  override fun selectorsCouldBeInANewLine(lineIndent: Int): Boolean = false

  /**
   * Handles a parenthesised media condition or a bare interpolation. Inside parentheses, three
   * cases go straight to media-feature parsing: empty contents, an identifier followed by ':', ')'
   * or ',', and a term that ends its line. Other content is first tried as term lists joined by
   * ':', then rolled back and parsed as a feature on failure. For (min-width: 10px), min-width is
   * an identifier followed by ':', so it becomes a CSS_MEDIA_FEATURE.
   */
  override fun parseMediaExpression(): Boolean {
    var result = false
    when {
      tokenType == CSS_LPAREN -> {
        val mediaExpression = mark()
        this.expect(CSS_LPAREN, "\'(\'")
        val tempMarker = mark(true)
        when {
          isTermListFinished -> {}
          isIdent() && AbstractIndentParser.tokenIn(lookAhead(1), CSS_COLON, CSS_RPAREN, CSS_COMMA) -> {}
          isLastLineElement() -> {}
          else -> result = parseCustomMediaExpression()
        }
        if (!result) {
          rollbackTo(tempMarker)
          result = true
          when {
            isNewLine() -> error(CssSyntaxBundle.message("parsing.error.media.feature.expected"))
            currentTokenIn(CSS_RPAREN) -> error(CssSyntaxBundle.message("parsing.error.media.feature.expected"))
          }
          // require mode keeps the feature node even without a value; the errors above mark a
          // feature missing at line end or before ')'.
          parseDeclaration(false, false, false, CSS_MEDIA_FEATURE, true)
        }
        else {
          drop(tempMarker)
        }
        parseRightParenthesis()
        done(mediaExpression, CSS_MEDIA_EXPRESSION)
      }
      isInterpolation -> {
        val mediaExpression = mark()
        parseInterpolation()
        done(mediaExpression, CSS_MEDIA_EXPRESSION)
        result = true
      }
    }
    return result
  }

  /**
   * Succeeds whenever the first term list parses. A ':' may join a second term list, and a ':'
   * with nothing valid after it is reported but still counts as success.
   */
  private fun parseCustomMediaExpression(): Boolean {
    return if (parseTermList(true, CSS_COLON, CSS_RPAREN)) {
      if (tokenType == CSS_COLON) {
        addSingleToken()
        if (!parseTermList(true, CSS_RPAREN))
          error(CssSyntaxBundle.message("parsing.error.term.expected"))
      }
      true
    }
    else false
  }

  override val isInterpolation: Boolean get() = currentTokenIn(INTERPOLATION_PREFIX)

  /**
   * Besides the base rule, a HASH_SIGN token raw-adjacent to an interpolation prefix starts an id
   * selector, which covers an id whose name is interpolated.
   */
  override val isIdSelectorStart: Boolean get() {
    if (!super.isIdSelectorStart && !(currentTokenIn(SassTokenTypes.HASH_SIGN) && rawLookup(1) == INTERPOLATION_PREFIX)) return false
    return true
  }

  /**
   * DEFAULT, DYNAMIC and GLOBAL end a term list, so a variable's trailing flags are left for
   * parseVariableDeclaration.
   */
  override val isTermListFinished: Boolean get() = currentTokenIn(DEFAULT, DYNAMIC, GLOBAL) || super.isTermListFinished

  /**
   * In skip mode the indented block becomes one lazy FUNCTION_BODY leaf. Otherwise, when a
   * FUNCTION_BODY root is reparsed, each line must be a variable declaration, a control directive
   * or a return, and any other line is an error up to its end. skipFunctionBody is set while
   * parsing, so the blocks of nested control directives are collapsed again, and anything left at
   * a shallower indent becomes an error to end of file.
   */
  private fun parseFunctionBody(parentIndent: Int) {
    if (skipFunctionBody) {
      skipBlock(parentIndent, FUNCTION_BODY)
    } else {
      skipFunctionBody = true
      while (!eof() && currentIndent > parentIndent) {
        // Control directives get withDeclarations=false, so their inner blocks go through
        // parseFunctionBody and not parseDeclarationBlock.
        if (!parseVariableDeclaration() && !parseControlDirectives(false) && !parseReturnStatement()) {
          // At least one token is consumed before skipping to end of line, so a line no rule
          // accepts still makes progress.
          val errorMarker = mark()
          advance()
          advanceUntilEol()
          errorMarker.error(SassSyntaxBundle.message("error.text.functions.can.only.contain.variable.declarations"))
        }
      }
      if (!eof()) {
        errorUntilEof()
      }
      skipFunctionBody = false
    }
  }

  /**
   * In skip mode the block becomes a lazy DECLARATION_BLOCK leaf. Otherwise the whole remaining
   * input is parsed with parentIndent -1, so every line belongs to the block whatever parentIndent
   * is. The flag is set meanwhile so nested blocks collapse lazily, and any unread input becomes
   * an error.
   */
  override fun parseDeclarationBlock(parentIndent: Int) {
    if (skipDeclarationBlock) {
      skipBlock(parentIndent, DECLARATION_BLOCK)
    } else {
      skipDeclarationBlock = true
      parseRootDeclarationBlock(-1)
      if (!eof()) {
        errorUntilEof()
      }
      skipDeclarationBlock = false
    }
  }

  /**
   * Consumes every token while lines are indented deeper than parentIndent and collapses them into
   * a single leaf of the lazy element type; when no deeper line follows, no node is made. For
   * parentIndent 0, lines at indent 2 and 4 are taken, and a following line at indent 0 stops the
   * loop. A type without a lazy parser makes require throw IllegalArgumentException.
   */
  private fun skipBlock(parentIndent: Int, elementType: SyntaxElementType) {
    require(elementType.isLazyParseable()) { "The element type $elementType is not lazy parseable." }
    val declarationBlockMarker = mark()
    if (!eof() && parentIndent < currentIndent) {
      while (!eof() && parentIndent < currentIndent) {
        advance()
      }
      declarationBlockMarker.collapse(elementType)
      // Custom binders decide which surrounding comments, indentation and whitespace belong to the
      // collapsed leaf.
      declarationBlockMarker.setCustomEdgeTokenBinders(commentsAndIndentBeforeBinder, whitespacesAfterBinder)
    }
    else {
      drop(declarationBlockMarker)
    }
  }
  /**
   * Parses statements until end of input or a line not deeper than parentIndent. Each iteration
   * first tries a statement and, on failure, rolls back and tries a keyframes ruleset. If that
   * also fails, it reruns the statement parser and keeps its error recovery, which consumes at
   * least one token, so the loop always progresses.
   */
  private fun parseRootDeclarationBlock(parentIndent: Int) {
    var toRollback: SyntaxTreeBuilder.Marker
    while (!eof() && (currentIndent > parentIndent)) {
      toRollback = mark(true)
      if (parseSmthInBlock(parentIndent)) {
        drop(toRollback)
        continue
      }
      else {
        rollbackTo(toRollback)
      }
      toRollback = mark(true)
      if (!parseKeyframesRuleset(parentIndent)) {
        rollbackTo(toRollback)
        parseSmthInBlock(parentIndent)
      }
      else {
        drop(toRollback)
      }
    }
  }

  /**
   * Returns true for a style statement or a Sass construct. A stray variable or any other token is
   * consumed and marked with an error, and false is returned so the caller can roll back and try
   * other parsers.
   */
  private fun parseSmthInBlock(parentIndent: Int): Boolean {
    when {
      parseStyleDeclarations(parentIndent)          -> { }
      parseSassConstructionsDeclarations()          -> { }
      parseVariable()                               -> {
        error(SassSyntaxBundle.message("parsing.error.unexpected.variable"))
        return false
      }
      else                                          -> {
        val errorMarker = mark()
        advance()
        errorMarker.error(CssSyntaxBundle.message("parsing.error.unexpected.token"))
        return false
      }
    }
    return true
  }

  /**
   * Order matters: specific directives are tried before the generic at-rule and content, which
   * come last.
   */
  private fun parseSassConstructionsDeclarations(): Boolean =
    parseVariableDeclaration() ||
    parseMixin() ||
    parseControlDirectives(true) ||
    parseFunctionDeclaration() ||
    parseInclude() ||
    parseImport() ||
    parseUseAtRule() ||
    parseForwardAtRule() ||
    parseGenericAtRule() ||
    parseContent()

  /**
   * Parses a use rule: the destination, then an optional 'as' with a name or '*', then optional
   * 'with' arguments, all on the same line. 'as' and 'with' are recognised by identifier text.
   */
  private fun parseUseAtRule(): Boolean {
    if (tokenType != USE) return false
    val useAtRule = builder.mark()
    addToken()
    if (!parseImportDestination()) {
      error(SassSyntaxBundle.message("parsing.error.string.expected"))
    }
    if (!isNewLine() && tokenType == CSS_IDENT && tokenText == "as") {
      val useAs = builder.mark()
      addToken()
      when {
        isNewLine() -> error(CssSyntaxBundle.message("parsing.error.identifier.expected"))
        tokenType == CSS_ASTERISK -> addToken()
        else -> addIdentOrError()
      }
      useAs.done(SASS_USE_AS)
    }
    if (!isNewLine() && tokenType == CSS_IDENT && tokenText == "with") {
      val useWith = builder.mark()
      addToken()
      parseArgumentList()
      useWith.done(SASS_USE_WITH)
    }
    useAtRule.done(SASS_USE_AT_RULE)
    expectEolOrEof()
    return true
  }

  /**
   * Works like parseUseAtRule, but 'as' takes a prefix that must be followed by '*'. An optional
   * show or hide list of identifiers and variables separated by commas follows, and it stops with
   * an error at the first missing item.
   */
  private fun parseForwardAtRule(): Boolean {
    if (tokenType != FORWARD) return false
    val forwardAtRule = builder.mark()
    addToken()
    if (!parseImportDestination()) {
      error(SassSyntaxBundle.message("parsing.error.string.expected"))
    }
    if (!isNewLine() && tokenType == CSS_IDENT && tokenText == "as") {
      addToken()
      when {
        isNewLine() -> error(CssSyntaxBundle.message("parsing.error.identifier.expected"))
        // After the prefix, a '*' is required on the same line.
        addIdentOrError() -> when {
          !isNewLine() && tokenType == CSS_ASTERISK -> addToken()
          else -> error(SassSyntaxBundle.message("parsing.error.asterisk.expected"))
        }
      }
    }
    if (!isNewLine() && tokenType == CSS_IDENT && (tokenText == "show" || tokenText == "hide")) {
      addToken()
      if (!isNewLine() && (tokenType == CSS_IDENT || tokenType == ScssTokenTypes.VARIABLE)) {
        addToken()
        while (!isNewLine() && tokenType == CSS_COMMA) {
          addToken()
          if (isNewLine() || tokenType != CSS_IDENT && tokenType != ScssTokenTypes.VARIABLE) {
            error(CssSyntaxBundle.message("parsing.error.identifier.expected"))
            break
          }
          addToken()
        }
      }
      else {
        error(CssSyntaxBundle.message("parsing.error.identifier.expected"))
      }
    }
    if (!isNewLine() && tokenType == CSS_IDENT && tokenText == "with") {
      val useWith = builder.mark()
      addToken()
      parseArgumentList()
      useWith.done(SASS_USE_WITH)
    }
    forwardAtRule.done(SASS_FORWARD_AT_RULE)
    expectEolOrEof()
    return true
  }

  private fun parseGenericAtRule(): Boolean =
    parseGenericAtRule(CSS_ATKEYWORD, CSS_GENERIC_AT_RULE)

  private fun parseContainer(): Boolean =
    parseGenericAtRule(CSS_CONTAINER_SYM, CSS_CONTAINER)

  private fun parseLayer(): Boolean =
    parseGenericAtRule(CSS_LAYER_SYM, CSS_LAYER)

  /**
   * Shared by generic, container and layer rules, which differ only in the keyword token and node
   * type.
   */
  override fun parseGenericAtRule(atKeywordElementType: SyntaxElementType, atRuleElementType: SyntaxElementType): Boolean {
    // the at-keyword and the rest of its line, followed by an indented block
    if (tokenType != atKeywordElementType) return false
    // Captured before the keyword is consumed, so the block must be deeper than the keyword's
    // line.
    val indent = currentIndent
    val atRule = mark(true)
    addToken()
    while (!isNewLine() && !eof()) {
      addToken()
    }
    // Called even when no nested lines follow; in skip mode skipBlock then makes no node and the
    // rule ends here.
    parseDeclarationBlock(indent)
    atRule.done(atRuleElementType)
    return true
  }

  /**
   * Order matters. Namespaces are taken only at line start. A property ruleset comes before a
   * plain declaration so nested properties keep their block. Declarations come before rulesets, so
   * a line without a whitespace-followed colon falls through to the selector-based ruleset.
   */
  private fun parseStyleDeclarations(parentIndent: Int): Boolean =
    parseNamespaceList(parentIndent)  ||
    parseCharset()                    ||
    parsePropertyRuleset()            ||
    parseDeclaration(true, true, true) ||
    parseRuleset(parentIndent)        ||
    parseRulesetCustomProperty()      ||
    parsePage()                       ||
    parseCounterStyle()               ||
    parseDocument()                   ||
    parseRegion()                     ||
    parseScopeRule()                  ||
    parseKeyframes()                  ||
    parseSupports()                   ||
    parseStartingStyle()              ||
    parseViewTransition()             ||
    parseFontPaletteValues()          ||
    parseFontFace()                   ||
    parseViewPort()                   ||
    parseExtend()                     ||
    parseAtRoot()                     ||
    parsePageMarginRules()            ||
    parseRulesetMedia()               ||
    parseContainer()                  ||
    parseLayer()

  /**
   * Parses the returned value with !important allowed; a missing value adds no error here.
   */
  private fun parseReturnStatement(): Boolean {
    if (tokenType != RETURN) return false
    val returnStatement = mark()
    advance()
    parseVariableValue(true)
    done(returnStatement, RETURN_STATEMENT)
    return true
  }

  /**
   * Arguments are parsed only when '(' comes next, and the statement must end its line.
   */
  private fun parseContent(): Boolean {
    if (tokenType == CONTENT) {
      val atRule = mark()
      advance()
      if (tokenType == CSS_LPAREN) {
        parseArgumentList()
      }
      done(atRule, CONTENT_STATEMENT)
      expectEolOrEof()
      return true
    }
    return false
  }

  /**
   * Only when the current token starts a line, consumes consecutive namespace rules while they
   * stay deeper than parentIndent. The list node exists only if at least one was parsed.
   */
  private fun parseNamespaceList(parentIndent: Int): Boolean {
    val importList = mark()
    var result = false
    if (isNewLine()) {
      while (parentIndent < currentIndent && parseNamespace()) {
        result = true
      }
    }
    if (result) {
      done(importList, CSS_NAMESPACE_LIST)
    } else {
      drop(importList)
    }
    return result
  }

  /**
   * Parses an extend: a selector list, then an optional OPTIONAL token. A '!' followed by anything
   * else is consumed together with any glued identifier and marked as an error.
   */
  private fun parseExtend(): Boolean {
    if (tokenType != EXTEND_TOKEN) return false

    var isDone = false
    val marker = mark()
    advance()
    if (!parseSelectorList(currentIndent, false, false)) {
      error(CssSyntaxBundle.message("parsing.error.selector.expected"))
    }
    when {
      !isNewLine() && currentTokenIn(OPTIONAL) -> {
        addToken()
        done(marker, EXTEND)
        expectEolOrEof()
        isDone = true
      }
      // A '!' not followed by the optional token is reported as an error. isDone here only prevents
      // the EXTEND marker from being closed twice.
      !isNewLine() && tokenText == "!" -> {
        addSingleToken()
        val error = mark()
        when {
          !isNewLine() && isIdent() && !hasWhitespaceBefore() -> addToken()
        }
        error.error(SassSyntaxBundle.message("parsing.error.excl.optional.expected"))
      }
    }
    if (!isDone) {
      done(marker, EXTEND)
      expectEolOrEof()
    }
    return true
  }

  /**
   * Parses an at-root rule with a parenthesised query, a selector on the same line, or nothing,
   * followed by an indented block. The query must read with or without, then ':' and identifiers;
   * for example (without: media) gives AT_ROOT_QUERY with value media. Other words are kept but
   * marked as an error.
   */
  private fun parseAtRoot(): Boolean {
    if (tokenType != AT_ROOT_TOKEN) return false

    val indent = currentIndent
    val atRoot = mark()
    advance()
    when {
      currentTokenIn(CSS_LPAREN)  -> {
        addToken()
        val atRootQuery = mark()
        if (isIdent()) {
          val text = tokenText
          val possibleError = mark()
          addIdentOrError()
          if (text != "without" && text != "with") {
            possibleError.error(SassSyntaxBundle.message("parsing.error.with.or.without.query.expected"))
          } else {
            possibleError.drop()
          }
          when {
            isNewLine() -> errorUntilEol(SassSyntaxBundle.message("parsing.error.colon.expected"))
            currentTokenIn(CSS_COLON) -> {
              addToken()
              val queryValue = mark()
              while (isIdent()) {
                addIdentOrError()
              }
              done(queryValue, SassElementTypes.AT_ROOT_QUERY_VALUE)
            }
            else -> errorUntilEol(SassSyntaxBundle.message("parsing.error.colon.expected"))
          }
        } else {
          error(SassSyntaxBundle.message("parsing.error.with.or.without.query.expected"))
        }
        done(atRootQuery, AT_ROOT_QUERY)
        when {
          isNewLine() -> errorUntilEol(CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
          currentTokenIn(CSS_RPAREN) -> addToken()
          else -> errorUntilEol(CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
        }
        expectEolOrEof()
      }
      // Bare rule: only the indented block follows.
      isNewLine() -> { }
      !parseSelectorList(currentIndent) -> {
        error(CssSyntaxBundle.message("parsing.error.selector.expected"))
        expectEolOrEof()
      }
    }
    parseDeclarationBlock(indent)
    done(atRoot, AT_ROOT)
    expectEolOrEof()
    return true
  }

  /**
   * Parses one parameter: a variable, then an optional default after ':' up to the next comma,
   * then '...' only when no default was given. Both markers are dropped if no variable starts
   * here, so nothing is consumed.
   */
  override fun parseParameter(): Boolean {
    val parameter = mark()
    val declaration = mark()
    when {
      parseVariable() -> {
        var defaultValueParsed = false
        when {
          isNewLine()  -> { }
          currentTokenIn(COLON)  -> {
            defaultValueParsed = true
            advance()
            when {
              isNewLine() -> error(SassSyntaxBundle.message("parsing.error.variable.value.expected"))
              !parseVariableValue(true, CSS_COMMA) -> error(SassSyntaxBundle.message("parsing.error.variable.value.expected"))
            }
          }
        }
        done(declaration, SCSS_VARIABLE_DECLARATION)
        if (!defaultValueParsed) parseThreeDots()
        done(parameter, SCSS_PARAMETER)
        return true
      }
      else -> {
        drop(declaration)
        drop(parameter)
      }
    }
    return false
  }

  /**
   * There are three forms. The first is name.function( when the name does not itself follow a
   * period. The second is calc, checked after getElementNameWithoutVendorPrefix and ignoring case,
   * whose arguments go to mathParser. The third is any other function token directly followed by
   * '('. Anything else is not a function here.
   */
  private fun parseFunction(): Boolean {
    return if (rawLookup(-1) != CSS_PERIOD && tokenType == CSS_IDENT && lookAhead(1) == CSS_PERIOD && lookAhead(2) == CSS_FUNCTION_TOKEN) {
      // '.' as a separator example: Sass.rgba(0,0,0,0.5)
      val function = createCompositeElement()
      addToken()
      addToken()
      addToken()
      if (!parseArgumentList()) {
        error(CssSyntaxBundle.message("parsing.error.opening.parenthesis.expected"))
      }
      function.done(CSS_FUNCTION)
      true
    }
    else if (tokenType == CSS_FUNCTION_TOKEN) {
      if (lookAhead(1) == CSS_LPAREN) {
        val functionName = CssVendorSpecificPropertyUtil.getElementNameWithoutVendorPrefix(tokenText)
        return if (functionName.equals("calc", true)) {
          val functionInvocationMarker = mark()
          advance()
          advance()
          val termList = mark()
          val result = mathParser.parse()
          termList.done(CSS_TERM_LIST)
          parseRightParenthesis()
          done(functionInvocationMarker, CSS_FUNCTION)
          // For calc the result comes from the math parser, though the function node is closed
          // either way.
          result
        }
        else {
          val functionInvocationMarker = mark()
          advance()
          if (!parseArgumentList()) {
            error(CssSyntaxBundle.message("parsing.error.opening.parenthesis.expected"))
            // If the line ends where arguments were expected, the node is closed and false
            // returned; otherwise the missing-parenthesis error stays and true is returned.
            if (isNewLine()) {
              error(CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
              done(functionInvocationMarker, CSS_FUNCTION)
              return false
            }
          }
          done(functionInvocationMarker, CSS_FUNCTION)
          true
        }
      }
      else {
        false
      }
    }
    else {
      false
    }
  }

  /**
   * Tries a Sass map, ( key: value, ... ). If the first entry is not key: value, the whole attempt
   * rolls back, which also discards errors placed meanwhile, so (1 + 2) is left to
   * parseParenthesis. A line break before ')' is reported instead of parsing the closing
   * parenthesis.
   */
  private fun parseMap(): Boolean {
    if (tokenType != CSS_LPAREN) return false
    val possibleMap = mark(true)
    advance()
    return if (parseMapEntry()) {
      while (!isNewLine() && currentTokenIn(CSS_COMMA)) {
        addSingleToken()
        if (isNewLine() || !parseMapEntry()) break
      }
      if (isNewLine()) {
        error(CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
      } else {
        parseRightParenthesis()
      }
      done(possibleMap, MAP)
      true
    }
    else {
      rollbackTo(possibleMap)
      false
    }
  }

  /**
   * An entry is terms up to ':' or ',', then ':' and terms up to ','. Without the colon an error
   * is placed, the entry marker is dropped and false is returned. An empty value after ':' is
   * reported but still accepted.
   */
  private fun parseMapEntry(): Boolean {
    if (tokenType == CSS_RPAREN) return false
    val mapEntry = createCompositeElement()
    if (parseTermList(true, CSS_COLON, CSS_COMMA)) {
      if (tokenType == CSS_COLON) {
        addSingleToken()
        if (!parseTermList(true, CSS_COMMA)) {
          error(CssSyntaxBundle.message("parsing.error.term.expected"))
        }
        mapEntry.done(MAP_ENTRY)
        return true
      }
      error(SassSyntaxBundle.message("parsing.error.colon.expected"))
    }
    drop(mapEntry)
    return false
  }

  /**
   * There are three argument forms. $name: value is a keyword argument up to the next comma, with
   * an optional DEFAULT token. $name directly followed by a period is a rest argument such as
   * $args.... Anything else is a value up to the next comma.
   */
  override fun parseArgument(): Boolean {
    if (tokenType == SassTokenTypes.VARIABLE && lookAhead(1) == COLON) {
      val declarationMarker = mark()
      parseVariable()
      if (currentTokenIn(COLON)) {
        advance()
        when {
          isNewLine() -> {}
          else        -> parseVariableValue(true, CSS_COMMA)
        }
      }
      if (currentTokenIn(DEFAULT)) {
        advance()
      }
      done(declarationMarker, SCSS_VARIABLE_DECLARATION)
      return true
    }
    else if (tokenType == SassTokenTypes.VARIABLE && rawLookup(1) == CSS_PERIOD) {
      // parse $var...
      val term = mark()
      parseVariable()
      parseThreeDots()
      done(term, CSS_TERM)
      return true
    }

    return parseVariableValue(false, CSS_COMMA)
  }

  /**
   * Parses a mixin declaration started by MIXIN or EQUALS: a name, parameters on the same line and
   * an indented block. Without a name only an error is added and no block is parsed.
   */
  private fun parseMixin(): Boolean {
    if (!currentTokenIn(MIXIN, EQUALS)) return false

    val indent = currentIndent
    val marker = mark()
    advance()
    when {
      currentTokenIn(IDENTIFIER, FUNCTION_TOKEN) -> {
        advance()
        when {
          isNewLine() -> {}
          else        -> parseParameterList()
        }
        expectEolOrEof()
        parseDeclarationBlock(indent)
      }
      !currentTokenIn(IDENTIFIER, FUNCTION_TOKEN) -> error(SassSyntaxBundle.message("parsing.error.mixin.name.expected"))
    }
    done(marker, SASS_MIXIN_DECLARATION)
    return true
  }

  /**
   * With a FUNCTION_TOKEN name, parameters are required and the indented body goes to
   * parseFunctionBody. A plain identifier name is followed only by an expected '(' and no body is
   * parsed.
   */
  private fun parseFunctionDeclaration(): Boolean {
    if (tokenType != FUNCTION_KEYWORD) return false
    val indent = currentIndent
    val marker = mark()
    advance()
    when {
      tokenType == FUNCTION_TOKEN -> {
        advance()
        when {
          !parseParameterList() -> error(SassSyntaxBundle.message("parsing.error.function.arguments.expected"))
        }
        expectEolOrEof()
        parseFunctionBody(indent)
      }
      parseIdent() -> expect(CSS_LPAREN, CssSyntaxBundle.message("parsing.error.opening.parenthesis.expected"))
      else         -> error(SassSyntaxBundle.message("parsing.error.function.name.expected"))
    }
    done(marker, SCSS_FUNCTION_DECLARATION)
    return true
  }

  /**
   * A DECLARATION_BLOCK or FUNCTION_BODY root is the text of one collapsed block and is parsed
   * fully with its skip flag cleared; any other root parses a whole stylesheet with its blocks
   * left lazy.
   */
  override fun parseRoot(root: SyntaxElementType) {
    when (root) {
      SassElementTypes.DECLARATION_BLOCK -> {
        val declarationBlockMarker = mark()
        recalculateCurrentIndent()
        skipDeclarationBlock = false
        // parentIndent is one less than the first line's indent, so every line at that indent or
        // deeper belongs to the block; a block starting at indent 4 is parsed with parentIndent 3.
        parseDeclarationBlock(currentIndent - 1)
        done(declarationBlockMarker, SassElementTypes.DECLARATION_BLOCK)
      }
      SassElementTypes.FUNCTION_BODY -> {
        val declarationBlockMarker = mark()
        recalculateCurrentIndent()
        skipFunctionBody = false
        parseFunctionBody(currentIndent - 1)
        done(declarationBlockMarker, SassElementTypes.FUNCTION_BODY)
      }
      else -> {
        // Nested blocks of a full parse stay lazy until their own root is parsed.
        skipDeclarationBlock = true
        val rootMarker = mark()
        // The builder skips comments and whitespace, so a null token here means the file holds
        // nothing else.
        val hasCommentsAndWhitespacesOnly = tokenType == null
        val stylesheetMarker = mark()
        parseCharset()
        val rulesetListMarker = mark()
        // -1 is below any indent, so every line of the file is read.
        parseRootDeclarationBlock(-1)
        done(rulesetListMarker, CSS_RULESET_LIST)
        // Comments before the first rule attach to the ruleset list, and trailing whitespace is
        // taken greedily.
        rulesetListMarker.setCustomEdgeTokenBinders(commentsBeforeBinder, WhitespacesBinders.greedyRightBinder())
        val stylesheetLeftBinder: WhitespacesAndCommentsBinder = getStylesheetLeftBinder(hasCommentsAndWhitespacesOnly)
        // For a SASS_LAZY_STYLESHEET root the stylesheet is built in full; for other roots it is
        // collapsed into a SASS_LAZY_STYLESHEET leaf that is reparsed on demand.
        if (root == SASS_LAZY_STYLESHEET) {
          done(stylesheetMarker, SASS_STYLESHEET)
          stylesheetMarker.setCustomEdgeTokenBinders(stylesheetLeftBinder, WhitespacesBinders.greedyRightBinder())
          done(rootMarker, root)
          rootMarker.setCustomEdgeTokenBinders(stylesheetLeftBinder, WhitespacesBinders.greedyRightBinder())
        } else {
          stylesheetMarker.collapse(SASS_LAZY_STYLESHEET)
          stylesheetMarker.setCustomEdgeTokenBinders(stylesheetLeftBinder, WhitespacesBinders.greedyRightBinder())
          done(rootMarker, root)
        }
      }
    }
  }

  /**
   * Enters at the loosest row: OPERATOR_PRIORITY has 4 rows, so index 3 (AND, OR, NOT, '%').
   */
  override fun parseExpression(): Boolean = OperationParserHelper.callParsingBinaryOperation(this, OPERATOR_PRIORITY.size - 1)

  /**
   * Handles name=value terms such as opacity=50. An identifier or hash followed by '=' becomes a
   * CSS_TERM, the '=' is consumed and one term follows, all on one line. Any other start, or a
   * line break before the value, rolls back to the base term-list rule.
   */
  override fun parseTermList(strict: Boolean, rollbackOnError: Boolean, vararg stopElements: SyntaxElementType): Boolean {
    val toRollback = mark(true)
    if (!isIdent() && !currentTokenIn(CSS_HASH)) {
      rollbackTo(toRollback)
      return super<IndentPreprocessorParser>.parseTermList(strict, rollbackOnError, *stopElements)
    }
    if (lookAhead(1) == CSS_EQ) {
      val innerTerm = createCompositeElement()
      advance()
      innerTerm.done(CSS_TERM)
      if (!isNewLine()) {
        advance()
        if (!isNewLine()) {
          parseTerm()
          drop(toRollback)
          return true
        }
      }
    }
    rollbackTo(toRollback)
    return super<IndentPreprocessorParser>.parseTermList(strict, rollbackOnError, *stopElements)
  }

  /**
   * Parses $name, or module.$name as one SCSS_VARIABLE node; otherwise returns false and consumes
   * nothing.
   */
  fun parseVariable(): Boolean {
    when {
      tokenType == SassTokenTypes.VARIABLE -> {
        val marker = mark()
        advance()
        done(marker, SassElementTypes.VARIABLE)
        return true
      }
      tokenType == CSS_IDENT && lookAhead(1) == CSS_PERIOD && lookAhead(2) == ScssTokenTypes.VARIABLE -> {
        val variable = createCompositeElement()
        addToken()
        addToken()
        addToken()
        variable.done(SCSS_VARIABLE)
        return true
      }
    }
    return false
  }

  /**
   * Consumes interpolations, identifiers and TOKENS_AFTER_INTERPOLATION_OR_IDENT tokens that are
   * glued to the previous token on the same line. It enters only when the first such token is in
   * that set, and returns whether it entered.
   */
  override fun parseInterpolationAfterIdent(): Boolean {
    return if (!eof() && !isNewLine() && !hasWhitespaceBefore() && currentTokenIn(SassTokenTypes.TOKENS_AFTER_INTERPOLATION_OR_IDENT)) {
      while (!eof() && !isNewLine() && !hasWhitespaceBefore()) {
        if (!parseInterpolation() && !parseIdent()) {
          if (!currentTokenIn(SassTokenTypes.TOKENS_AFTER_INTERPOLATION_OR_IDENT)) {
            break
          } else {
            advance()
          }
        }
      }
      true
    } else false
  }

  /**
   * Consumes '...' only when the three periods are raw-adjacent; otherwise nothing is consumed.
   */
  private fun parseThreeDots() {
    if (tokenType == CSS_PERIOD && rawLookup(1) == CSS_PERIOD && rawLookup(2) == CSS_PERIOD) {
      advance()
      advance()
      advance()
    }
  }

  /**
   * withDeclarations picks the inner block parser: declaration blocks at statement level, function
   * bodies inside functions.
   */
  private fun parseControlDirectives(withDeclarations: Boolean): Boolean =
    parseIf(withDeclarations) ||
    parseEach(withDeclarations) ||
    parseWhile(withDeclarations) ||
    parseFor(withDeclarations) ||
    parseWarn() ||
    parseDebug() ||
    parseError()

  /**
   * Parses the if line and its block, then each else token that starts a line. A bare else takes a
   * block indented from the else line, and else if repeats the condition parsing. Anything else
   * after else is an error to end of line.
   */
  private fun parseIf(withDeclarations: Boolean): Boolean {
    if (currentTokenIn(IF)) {
      val ifStatement = mark()
      parseSingleIfTokens(withDeclarations, currentIndent)
      while (isNewLine() && currentTokenIn(ELSE)) {
         val indentBeforeElse = currentIndent
         advance()
         val indent = currentIndent
         when {
           isNewLine() -> parseInnerBlock(indentBeforeElse, withDeclarations)
           !currentTokenIn(IF) -> errorUntilEol(SassSyntaxBundle.message("parsing.error.if.statement.or.new.line.expected"))
           else -> parseSingleIfTokens(withDeclarations, indent)
         }
      }
      done(ifStatement, IF_STATEMENT)
      return true
    }
    return false
  }

  /**
   * Consumes the IF token. The condition must be on the same line, and the block is measured
   * against indent.
   */
  private fun parseSingleIfTokens(withDeclarations: Boolean, indent: Int) {
    advance()
    if (isNewLine() || !parseExpression()) {
      errorUntilEol(SassSyntaxBundle.message("parsing.error.condition.expected"))
    }
    expectEolOrEof()
    parseInnerBlock(indent, withDeclarations)
  }

  /**
   * Parses each: one or more comma-separated loop variables, 'in' matched by its text, then one or
   * more comma-separated list expressions, all on one line, followed by the block.
   */
  private fun parseEach(withDeclarations: Boolean): Boolean {
    if (currentTokenIn(SassTokenTypes.EACH)) {
      val indent = currentIndent
      val eachStatement = mark()
      advance()
      when {
        isNewLine() || !parseVariableDeclarationWithoutValue() -> errorUntilEol(CssSyntaxBundle.message("parsing.error.variable.expected"))
      }
      while (!isNewLine() && currentTokenIn(CSS_COMMA)) {
        addToken()
        when {
          isNewLine() || !parseVariableDeclarationWithoutValue() -> {
            errorUntilEol(CssSyntaxBundle.message("parsing.error.variable.expected"))
            break
          }
        }
      }
      when {
        isNewLine() || tokenText != "in" -> errorUntilEol(SassSyntaxBundle.message("parsing.error.in.expected"))
        else -> advance()
      }
      when {
        isNewLine() || !parseExpression() -> errorUntilEol(SassSyntaxBundle.message("parsing.error.list.expected"))
      }
      while (!isNewLine() && currentTokenIn(CSS_COMMA)) {
        advance()
        parseExpression()
      }
      expectEolOrEof()
      parseInnerBlock(indent, withDeclarations)
      done(eachStatement, SassElementTypes.EACH_STATEMENT)
      return true
    }
    return false
  }


  private fun parseWhile(withDeclarations: Boolean): Boolean {
    if (currentTokenIn(WHILE)) {
      val indent = currentIndent
      val whileStatement = mark()
      advance()
      if (isNewLine() || !parseExpression()) {
        errorUntilEol(SassSyntaxBundle.message("parsing.error.condition.expected"))
      }
      expectEolOrEof()
      parseInnerBlock(indent, withDeclarations)
      done(whileStatement, SassElementTypes.WHILE_STATEMENT)
      return true
    }
    return false
  }

  /**
   * Parses for: a variable, 'from', a start expression, 'through' or 'to', and an end expression,
   * with the words matched by text on the same line. Each missing part is an error to end of line,
   * and parsing moves on to the next part.
   */
  private fun parseFor(withDeclarations: Boolean): Boolean {
    if (currentTokenIn(FOR)) {
      val indent = currentIndent
      val forStatement = mark()
      advance()
      when {
        isNewLine() || !parseVariableDeclarationWithoutValue() -> errorUntilEol(CssSyntaxBundle.message("parsing.error.variable.expected"))
      }
      when {
        isNewLine() || tokenText != "from" -> errorUntilEol(CssSyntaxBundle.message("parsing.error.from.expected"))
        else -> advance()
      }
      when {
        isNewLine() || !parseExpression() -> errorUntilEol(CssSyntaxBundle.message("parsing.error.expression.expected"))
      }
      when {
        isNewLine() || (tokenText != "through" && tokenText != "to") -> errorUntilEol(SassSyntaxBundle.message("parsing.error.through.or.to.expected"))
        else -> advance()
      }
      when {
        isNewLine() || !parseExpression() -> errorUntilEol(CssSyntaxBundle.message("parsing.error.expression.expected"))
      }
      expectEolOrEof()
      parseInnerBlock(indent, withDeclarations)
      done(forStatement, SassElementTypes.FOR_STATEMENT)
      return true
    }
    return false
  }

  private fun parseInnerBlock(parentIndent: Int, withDeclarations: Boolean) {
    if (withDeclarations) parseDeclarationBlock(parentIndent)
    else              parseFunctionBody(parentIndent)
  }

  private fun parseDebug(): Boolean {
    return parseLoggingStatement(DEBUG, SassElementTypes.DEBUG_STATEMENT)
  }

  private fun parseWarn(): Boolean {
    return parseLoggingStatement(WARN, SassElementTypes.WARN_STATEMENT)
  }

  private fun parseError(): Boolean {
    return parseLoggingStatement(ERROR, SassElementTypes.ERROR_STATEMENT)
  }

  /**
   * Shared by debug, warn and error statements. Inside this function, the parameter tokenType
   * shadows the parser's current-token property. The subject is a value with !important allowed,
   * and a missing subject is an error to end of line.
   */
  private fun parseLoggingStatement(tokenType: SyntaxElementType, elementType: SyntaxElementType): Boolean {
    if (currentTokenIn(tokenType)) {
      val loggingStatement = mark()
      advance()
      when {
        !parseVariableValue(false) -> errorUntilEol(SassSyntaxBundle.message("parsing.error.subject.expected"))
      }
      done(loggingStatement, elementType)
      return true
    }
    return false
  }

  /**
   * True when the raw tokens after the current one are whitespace up to an EOL, meaning the
   * current token ends its line; a non-whitespace token met first gives false.
   */
  private fun isLastLineElement(): Boolean {
    var i = 1
    while (whitespaces.containsNullable(rawLookup(i))) {
      if (eolElementType == rawLookup(i)) return true
      i++
    }
    return false
  }

  /**
   * Parses one operand for the operation parser; an operand never starts a line. An interpolation
   * glued to a following operand forms an SCSS_OPERATION, as in #{$a}px, while an interpolation
   * followed by whitespace or a line end stands alone. Otherwise the alternatives below are tried
   * in order.
   */
  override fun parseSimpleExpression(): Boolean {
    var result = false
    if (!isNewLine()) {
      result = true
      // parse "hello#{$var}n#{$guava}" expression
      if (currentTokenIn(ScssTokenTypes.INTERPOLATION_PREFIX)) {
        val concatOperation = mark(true)
        when {
          parseInterpolation() -> {
            when {
              eof() || isNewLine() || hasWhitespaceBefore() -> {
                drop(concatOperation)
                return true
              }
              parseSimpleExpression() -> {
                concatOperation.done(SCSS_OPERATION)
                return true
              }
            }
          }
        }
        // Reached when no glued operand follows; the interpolation is parsed again by the
        // alternatives below.
        rollbackTo(concatOperation)
      }
      when {
        parseFunction()    -> { }
        // The map is tried before the parenthesis, so (a: b) becomes a map and other parenthesised
        // content is left to parseParenthesis.
        parseMap()         -> { }
        parseParenthesis() -> { }
        parseVariable()    -> { }
        parseNumber()      -> { }
        parseCssExpression() -> { }
        parseIdentOrInterpolation()  -> parseInterpolationAfterIdent()
        currentTokenIn(CSS_UNICODE_RANGE, CSS_HASH, CSS_URL) -> advance()
        // !important counts as an operand only while parseVariableValue has set the flag.
        allowImportantInTermList && currentTokenIn(CSS_IMPORTANT) -> advance()
        parseString(true) -> { }
        else              -> result = false
      }
    }
    return result
  }

  /**
   * Uses POSSIBLE_IDENTIFIERS, so AND, OR, ONLY and '&' count as identifiers.
   */
  override fun isIdent(): Boolean = currentTokenIn(possibleIdentifiers)

  override fun advanceUntil(vararg types: SyntaxElementType): Unit = advanceUntil(syntaxElementTypeSetOf(*types))

  /**
   * Parses an identifier or interpolation plus any glued continuation, and returns whether the
   * first part parsed.
   */
  override fun addIdentOrError(): Boolean = parseIdentOrInterpolation().also { if (it) parseInterpolationAfterIdent() }

  override fun parseFunction(strict: Boolean): Boolean = parseFunction()

  /**
   * Both token adders simply advance one token.
   */
  override fun addToken(): Unit = advance()
  override fun addSingleToken(): Unit = advance()

  override fun createCompositeElement(): SyntaxTreeBuilder.Marker = mark()

  companion object {
    // The row index is the priority level, and parseExpression enters at the last row; '%' shares
    // that row with the logical operators.
    private val OPERATOR_PRIORITY: Array<SyntaxElementTypeSet> = arrayOf(
      syntaxElementTypeSetOf(MULTIPLY, DIVIDE), // *, /
      syntaxElementTypeSetOf(PLUS, MINUS), // +,-
      syntaxElementTypeSetOf(CSS_GE, CSS_GT, CSS_LE, CSS_LT, EQQ, NEQ), // >=, >, <=, <, ==, !=
      syntaxElementTypeSetOf(AND, OR, NOT, CSS_PERCENT)
    )

    // One element type for each row of OPERATOR_PRIORITY; every level produces EXPRESSION nodes.
    private val OPERATOR_ELEMENT_TYPES: Array<SyntaxElementType> = arrayOf(
      SassElementTypes.EXPRESSION,
      SassElementTypes.EXPRESSION,
      SassElementTypes.EXPRESSION,
      SassElementTypes.EXPRESSION
    )

    private val POSSIBLE_IDENTIFIERS = syntaxElementTypeSetOf(
      CSS_IDENT,
      IDENTIFIER,
      ONLY,
      AND,
      OR,
      CSS_AMPERSAND
    )
  }
}
