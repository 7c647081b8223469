/*
 * Parses SCSS into a syntax tree by extending the CSS parser with variables, maps, interpolation,
 * module rules (`@use`, `@forward`), mixins, functions, control directives, placeholders and
 * nested properties. Statement-level methods try one SCSS construct after another and hand
 * anything unrecognised to the CSS parser. Expressions go down a fixed chain of binary-operator
 * levels to `parseTermInner`. Three private flags (`allowImportantInTermList`,
 * `areVariableDeclarationsProhibited`, `isInFilter`) are set around nested calls and restored
 * afterwards, so they change how terms parse only for the duration of that call.
 * `skipFunctionBody` makes function bodies collapse into lazily parsed nodes during a normal
 * parse; they are parsed in full only when `parse` is called with the function-body root.
 */
package fleet.com.intellij.lang.scss.syntax.parsing

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.SyntaxElementTypeSet
import com.intellij.platform.syntax.syntaxElementTypeSetOf
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder

import fleet.com.intellij.lang.css.syntax.CssElementTypes
import fleet.com.intellij.lang.css.syntax.CssSyntaxBundle
import fleet.com.intellij.lang.css.syntax.parsing.CssMathParser
import fleet.com.intellij.lang.css.syntax.parsing.CssParser
import fleet.com.intellij.lang.sass.syntax.SassElementTypes
import fleet.com.intellij.lang.sass.syntax.SassSyntaxBundle
import fleet.com.intellij.lang.scss.syntax.ScssElementTypes
import fleet.com.intellij.lang.scss.syntax.lexing.ScssTokenTypes

class ScssParser(builder: SyntaxTreeBuilder) : CssParser(builder) {

  override val mathParser: CssMathParser = ScssMathParser(this)

  override val declarationBlockElementType: SyntaxElementType = ScssElementTypes.SCSS_DECLARATION_BLOCK

  override val pageBlockElementType: SyntaxElementType = ScssElementTypes.SCSS_PAGE_BLOCK

  /**
   * Trailing commas in selector lists are accepted, e.g. `.a, .b, { }`.
   */
  override val isTrailingCommaInSelectorListAllowed: Boolean = true

  /**
   * When true, `parseTermInner` accepts `!important` as a term; only `parseVariableValue` turns it
   * on, and it restores the previous value afterwards.
   */
  private var allowImportantInTermList: Boolean = false

  /**
   * Starts true, so `parseFunctionBody` collapses bodies during a normal parse; `parse` clears it
   * when reparsing a function body on its own.
   */
  private var skipFunctionBody = true

  /**
   * While true, `_parseTerm` does not treat `$name:` as a variable declaration, so map keys and
   * media features such as `($key: value)` are read as plain terms.
   */
  private var areVariableDeclarationsProhibited = false

  /**
   * True only while `parseFilterTermList` runs; it stops `parseTermList` from rolling back a
   * failed non-strict parse.
   */
  private var isInFilter = false

  override val commentTokenTypes: SyntaxElementTypeSet = ScssTokenTypes.COMMENTS

  override val lazyStylesheetElementType: SyntaxElementType = ScssElementTypes.SCSS_LAZY_STYLESHEET

  override val stylesheetElementType: SyntaxElementType = ScssElementTypes.SCSS_STYLESHEET

  override val fileElementType: SyntaxElementType = ScssElementTypes.SCSS_FILE

  /**
   * For the function-body root, the flag is cleared first so that `parseFunctionBody` parses
   * statements instead of collapsing them; the whole result is wrapped in the root node.
   */
  override fun parse(root: SyntaxElementType) {
    if (root == ScssElementTypes.SCSS_FUNCTION_BODY) {
      val rootMarker = builder.mark()
      skipFunctionBody = false
      parseFunctionBody()
      rootMarker.done(root)
    }
    else {
      super.parse(root)
    }
  }

  /**
   * Identifiers are routed through `addIdentOrError`, so an identifier glued to interpolations,
   * such as `foo#{$x}`, is consumed as one piece.
   */
  override fun addToken() {
    if (isIdent()) {
      addIdentOrError()
    }
    else {
      super.addToken()
    }
  }

  /**
   * Accepts a comma-separated list of URIs or strings. Kotlin's `and` evaluates both sides, so
   * later items are still parsed after one fails, and the result is true only if every item
   * parsed.
   */
  override fun parseImportReference(): Boolean {
    var result = parseUri() || parseCssString(false)
    while (tokenType === CssElementTypes.CSS_COMMA) {
      advanceAndSkipWhitespace()
      result = result and (parseUri() || parseCssString(false))
    }
    return result
  }

  override fun canStartImportList(tokenType: SyntaxElementType?): Boolean {
    return super.canStartImportList(tokenType) || tokenType === ScssTokenTypes.USE || tokenType === ScssTokenTypes.FORWARD
  }

  override fun parseImport(): Boolean {
    if (super.parseImport()) return true
    if (tokenType === ScssTokenTypes.USE) {
      parseUseAtRule()
      return true
    }
    if (tokenType === ScssTokenTypes.FORWARD) {
      parseForwardAtRule()
      return true
    }
    return false
  }

  private fun parseUseAtRule() {
    require(tokenType === ScssTokenTypes.USE)
    val useAtRule = builder.mark()
    addToken()

    // Passing false makes any interpolation glued to the path string be marked as an error.
    if (!parseCssString(false)) {
      createErrorElement(SassSyntaxBundle.message("parsing.error.string.expected"))
    }

    if (tokenType === CssElementTypes.CSS_IDENT && "as" == tokenText) {
      val useAs = builder.mark()
      addToken()
      // `as *` or `as name` are both accepted.
      if (tokenType === CssElementTypes.CSS_ASTERISK || tokenType === CssElementTypes.CSS_IDENT) {
        addToken()
      }
      else {
        createErrorElement(CssSyntaxBundle.message("parsing.error.identifier.expected"))
      }
      useAs.done(ScssElementTypes.SCSS_USE_AS)
    }

    if (tokenType === CssElementTypes.CSS_IDENT && "with" == tokenText) {
      val useWith = builder.mark()
      addToken()
      parseArgumentList()
      useWith.done(ScssElementTypes.SCSS_USE_WITH)
    }

    addSemicolonOrError()
    useAtRule.done(ScssElementTypes.SCSS_USE_AT_RULE)
  }

  private fun parseForwardAtRule() {
    require(tokenType === ScssTokenTypes.FORWARD)
    val forwardAtRule = builder.mark()
    addToken()

    if (!parseCssString(false)) {
      createErrorElement(SassSyntaxBundle.message("parsing.error.string.expected"))
    }

    if (tokenType === CssElementTypes.CSS_IDENT && "as" == tokenText) {
      addToken()
      // The prefix must be an identifier followed directly by `*`; the asterisk is only checked
      // once the identifier is present.
      if (addTokenOrError(CssElementTypes.CSS_IDENT, CssSyntaxBundle.message("css.identifier"))) {
        addTokenOrError(CssElementTypes.CSS_ASTERISK, "'*'")
      }
    }

    if (tokenType === CssElementTypes.CSS_IDENT && ("show" == tokenText || "hide" == tokenText)) {
      addToken()
      if (tokenType === CssElementTypes.CSS_IDENT || tokenType === ScssTokenTypes.VARIABLE) {
        addToken()
        // Walks a comma-separated list of identifiers or variables, e.g. `show mixin-a, $var-b`.
        // It stops with an error at the first comma that is not followed by one.
        while (true) {
          if (tokenType !== CssElementTypes.CSS_COMMA) break
          addToken()
          if (tokenType !== CssElementTypes.CSS_IDENT && tokenType !== ScssTokenTypes.VARIABLE) {
            createErrorElement(CssSyntaxBundle.message("parsing.error.identifier.expected"))
            break
          }
          addToken()
        }
      }
      else {
        createErrorElement(CssSyntaxBundle.message("parsing.error.identifier.expected"))
      }
    }
    if (tokenType === CssElementTypes.CSS_IDENT && "with" == tokenText) {
      val useWith = builder.mark()
      addToken()
      parseArgumentList()
      useWith.done(ScssElementTypes.SCSS_USE_WITH)
    }

    addSemicolonOrError()
    forwardAtRule.done(ScssElementTypes.SCSS_FORWARD_AT_RULE)
  }

  /**
   * Inside keyframes, SCSS statements are accepted where CSS would expect a keyframe block. After
   * such a statement a semicolon is required unless it ended with a block, and a missing semicolon
   * right before `}` is not reported.
   */
  override fun parseKeyframesRuleset(): Boolean {
    var wasParsed = super.parseKeyframesRuleset()
    if (wasParsed) {
      blockDeclarationSeen = true
    }
    else if (parseScssConstructionsDeclarations()) {
      wasParsed = true
      if (isSemicolonRequired()) {
        if (tokenType === CssElementTypes.CSS_SEMICOLON) addToken()
        else if (tokenType !== CssElementTypes.CSS_RBRACE) createErrorElement(CssSyntaxBundle.message("parsing.error.semicolon.expected"))
      }
    }
    return wasParsed
  }

  /**
   * `&` starts a simple selector; any tokens glued to it with no whitespace (minus, identifier,
   * number), as in `&-active` or `&__item`, become part of that selector before the suffix list.
   */
  override fun parseSimpleSelector() {
    if (tokenType === CssElementTypes.CSS_AMPERSAND) {
      val simpleSelector = createCompositeElement()
      addSingleToken()
      if (!hasWhitespaceBefore()) {
        while (!hasWhitespaceBefore() &&
               (tokenType === CssElementTypes.CSS_MINUS || isIdent() || CssElementTypes.CSS_NUMBER === tokenType)) {
          addToken()
        }
      }
      parseSelectorSuffixList(true)
      simpleSelector.done(CssElementTypes.CSS_SIMPLE_SELECTOR)
    }
    else super.parseSimpleSelector()
  }

  /**
   * Identifiers include interpolation tokens, so every base-parser check that asks for an
   * identifier also accepts `#{...}`.
   */
  override fun isIdent(type: SyntaxElementType?): Boolean {
    return ScssTokenTypes.IDENT_AND_INTERPOLATION.containsNullable(type)
  }

  /**
   * Order matters: SCSS statements are tried before the CSS fallback, and each helper returns
   * false without consuming input when its leading token does not match.
   */
  override fun parseRulesetListItem(stopOnRBrace: Boolean): Boolean {
    return parseNamespaceList() || parseVariableDeclaration() || parseMixinDeclaration() || parseFunctionDeclaration() || parseInclude() || parseControlDirectivesAndLogging(true) ||
           parseExtend() || parseContent() || parseMedia() || parseAtRoot() || super.parseRulesetListItem(stopOnRBrace)
  }

  private fun parseIf(withDeclarations: Boolean): Boolean {
    if (tokenType !== ScssTokenTypes.IF) return false

    val ifStatement = createCompositeElement()
    parseSingleIfTokens(withDeclarations)
    while (tokenType === ScssTokenTypes.ELSE && builder.lookAhead(1) === ScssTokenTypes.IF) {
      addToken()
      parseSingleIfTokens(withDeclarations)
    }
    if (tokenType === ScssTokenTypes.ELSE) {
      addToken()
      // The final `@else` must be followed by `{`; otherwise an error is recorded and the
      // statement ends.
      if (tokenType === CssElementTypes.CSS_LBRACE) parseInnerBlock(withDeclarations)
      else createErrorElement(SassSyntaxBundle.message("parsing.error.block.declaration.or.if.expected"))
    }
    ifStatement.done(ScssElementTypes.SCSS_IF_STATEMENT)
    return true
  }

  /**
   * Consumes the IF token, then the condition and block. A missing condition or `{` is reported,
   * and parsing continues so the statement node still closes.
   */
  private fun parseSingleIfTokens(withDeclarations: Boolean) {
    addToken()
    if (!parseCondition(false, false)) createErrorElement(SassSyntaxBundle.message("parsing.error.condition.expected"))
    if (tokenType === CssElementTypes.CSS_LBRACE) parseInnerBlock(withDeclarations)
    else createErrorElement(SassSyntaxBundle.message("parsing.error.body.expected"))
  }

  private fun parseWhile(withDeclarations: Boolean): Boolean {
    if (tokenType !== ScssTokenTypes.WHILE) return false

    val whileStatement = createCompositeElement()
    addToken()
    if (!parseCondition(false, false)) createErrorElement(SassSyntaxBundle.message("parsing.error.condition.expected"))
    if (tokenType === CssElementTypes.CSS_LBRACE) parseInnerBlock(withDeclarations)
    else createErrorElement(SassSyntaxBundle.message("parsing.error.body.expected"))
    whileStatement.done(ScssElementTypes.SCSS_WHILE_STATEMENT)
    return true
  }

  /**
   * Always true, so any token may follow a declaration block.
   */
  override fun isExpectedTokenAfterDeclarationBlock(): Boolean = true

  private fun parseEach(withDeclarations: Boolean): Boolean {
    if (tokenType !== ScssTokenTypes.EACH) return false
    val eachStatement = createCompositeElement()
    addToken()

    // Each loop variable becomes a declaration without a value; a comma followed by a non-variable
    // is reported and ends the list.
    if (parseVariableDeclarationWithoutValue()) {
      while (true) {
        if (tokenType !== CssElementTypes.CSS_COMMA) break
        addToken()
        if (!parseVariableDeclarationWithoutValue()) {
          createErrorElement(CssSyntaxBundle.message("parsing.error.variable.expected"))
          break
        }
      }
    }
    // `in` is matched by its text, so it is compared as an identifier, not as a keyword token.
    if ("in" == tokenText) addToken()
    else createErrorElement(SassSyntaxBundle.message("parsing.error.in.expected"))

    if (!parseVariableValue(true, false, CssElementTypes.CSS_LBRACE)) {
      createErrorElement(CssSyntaxBundle.message("parsing.error.expression.list.expected"))
    }

    if (tokenType === CssElementTypes.CSS_LBRACE) parseInnerBlock(withDeclarations)
    else createErrorElement(SassSyntaxBundle.message("parsing.error.body.expected"))
    eachStatement.done(ScssElementTypes.SCSS_EACH_STATEMENT)
    return true
  }

  /**
   * Wraps just `$name` in a declaration node; it returns false without consuming anything if the
   * current token is not a variable.
   */
  private fun parseVariableDeclarationWithoutValue(): Boolean {
    if (tokenType !== ScssTokenTypes.VARIABLE) return false
    val variableDeclaration = createCompositeElement()
    parseVariable()
    variableDeclaration.done(ScssElementTypes.SCSS_VARIABLE_DECLARATION)
    return true
  }

  private fun parseInnerBlock(withDeclarations: Boolean) {
    if (withDeclarations) parseDeclarationBlock()
    else parseFunctionBody()
  }

  @Suppress("DuplicatedCode")
  override fun addCustomMediaQueryIdent(): Boolean {
    if (tokenType === ScssTokenTypes.INTERPOLATION_PREFIX) return parseInterpolation()

    areVariableDeclarationsProhibited = true

    addLParenOrError()
    // The name part stops at `:` or `)`; only when it ends at a colon is a value expected, e.g.
    // `(a: b)` needs `b`, while `(a)` does not.
    if (parseTermList(true, CssElementTypes.CSS_COLON, CssElementTypes.CSS_RPAREN) && tokenType === CssElementTypes.CSS_COLON) {
      addSingleToken()
      if (!parseTermList(true, CssElementTypes.CSS_RPAREN)) {
        createTermExpectedErrorElement()
        areVariableDeclarationsProhibited = false
        return false
      }
    }
    addRParenOrError()

    areVariableDeclarationsProhibited = false

    return true
  }

  /**
   * A parenthesis counts as a custom ident only inside a media expression when it opens range
   * syntax. In `(1600px <= width)` the first token is not an identifier, so it is a range; in
   * `(width: 100px)` the identifier is followed by `:`, so it is not. Outside parentheses only an
   * interpolation counts.
   */
  override fun isCustomMediaQueryIdent(insideMediaExpression: Boolean): Boolean {
    val lookAhead1 = lookAhead(1)
    if (tokenType === CssElementTypes.CSS_LPAREN) {
      // scss allows to use expression in media query inherit @range syntax: <@media (1600px <= width < calc(1900px + 100px * 2)) >
      val lookAhead2 = lookAhead(2)
      val isRangeToken = !isTermListFinished(lookAhead1) &&
                         (!isIdent(lookAhead1) || (lookAhead2 !== CssElementTypes.CSS_COLON &&
                                                   lookAhead2 !== CssElementTypes.CSS_RPAREN &&
                                                   lookAhead2 !== CssElementTypes.CSS_LBRACE))
      return insideMediaExpression && isRangeToken
    }

    return tokenType === ScssTokenTypes.INTERPOLATION_PREFIX
  }

  private fun parseFor(withDeclarations: Boolean): Boolean {
    if (tokenType !== ScssTokenTypes.FOR) return false

    val forStatement = createCompositeElement()
    addToken()
    parseVariableDeclaration()
    if ("from" == tokenText) {
      addToken()
    }
    else {
      createErrorElement(CssSyntaxBundle.message("parsing.error.from.expected"))
    }
    // A single term is parsed, not a full list, so the bound ends before the `through`/`to`
    // keyword.
    if (!_parseTerm(false, false)) {
      createErrorElement(CssSyntaxBundle.message("parsing.error.expression.expected"))
    }
    // The token text is read once into a local, which shadows the property, so both keyword
    // comparisons test the same value.
    val tokenText = tokenText
    if ("through" == tokenText || "to" == tokenText) {
      addToken()
    }
    else {
      createErrorElement(SassSyntaxBundle.message("parsing.error.through.or.to.expected"))
    }
    if (!_parseTerm(false, false)) {
      createErrorElement(CssSyntaxBundle.message("parsing.error.expression.expected"))
    }
    if (tokenType === CssElementTypes.CSS_LBRACE) parseInnerBlock(withDeclarations)
    else createErrorElement(SassSyntaxBundle.message("parsing.error.body.expected"))
    forStatement.done(ScssElementTypes.SCSS_FOR_STATEMENT)
    return true
  }

  private fun parseExtend(): Boolean {
    if (tokenType !== ScssTokenTypes.EXTEND) return false
    val extendStatement = createCompositeElement()
    addToken()
    parseSelectorList()

    if (tokenType === ScssTokenTypes.OPTIONAL) addToken()
    else if ("!" == tokenText) {
      addToken()
      val error = createCompositeElement()
      if (!hasWhitespaceBefore() && isIdent()) addToken()
      error.error(SassSyntaxBundle.message("parsing.error.optional.expected"))
    }

    extendStatement.done(ScssElementTypes.SCSS_EXTEND_STATEMENT)
    return true
  }

  private fun parseError(): Boolean {
    return parseLogStatement(ScssTokenTypes.ERROR, ScssElementTypes.SCSS_ERROR_STATEMENT)
  }

  private fun parseWarn(): Boolean {
    return parseLogStatement(ScssTokenTypes.WARN, ScssElementTypes.SCSS_WARN_STATEMENT)
  }

  private fun parseDebug(): Boolean {
    return parseLogStatement(ScssTokenTypes.DEBUG, ScssElementTypes.SCSS_DEBUG_STATEMENT)
  }

  private fun parseLogStatement(tokenType: SyntaxElementType, wrapperType: SyntaxElementType): Boolean {
    if (this.tokenType !== tokenType) return false

    val logStatement = createCompositeElement()
    addToken()
    // The message expression is non-strict; a missing subject is reported but the statement is
    // still closed.
    if (!parseVariableValue(false, false)) {
      createErrorElement(SassSyntaxBundle.message("parsing.error.subject.expected"))
    }
    logStatement.done(wrapperType)
    return true
  }

  override fun isSimpleSelectorStart(): Boolean = tokenType === CssElementTypes.CSS_AMPERSAND || super.isSimpleSelectorStart()

  private fun parseVariableDeclaration(): Boolean {
    if (tokenType !== ScssTokenTypes.VARIABLE) return false
    parseVariableDeclarationElement()

    return true
  }

  override fun isTermListFinished(type: SyntaxElementType?): Boolean {
    return type === ScssTokenTypes.GLOBAL || type === ScssTokenTypes.DEFAULT ||
           type === ScssTokenTypes.DYNAMIC || type === CssElementTypes.CSS_LBRACE || super.isTermListFinished(type)
  }

  /**
   * The flag is cleared only on normal return; it keeps `parseTermList` from rolling back while
   * the base parser reads filter values.
   */
  override fun parseFilterTermList() {
    isInFilter = true
    super.parseFilterTermList()
    isInFilter = false
  }
  /**
   * A marker is placed before the base parse. A failed non-strict parse outside filters is rolled
   * back, so a caller can try another form from the same position; in all other cases the consumed
   * tokens and any error nodes stay.
   */
  override fun parseTermList(strict: Boolean, nameValuePairSyntax: Boolean, vararg stopElements: SyntaxElementType): Boolean {
    val toRollback = createCompositeElement()
    val result = super.parseTermList(strict, nameValuePairSyntax, *stopElements)
    // scss allows filter="progid: DXImageTransform.Microsoft.gradient..." syntax
    if (!result && !strict && !isInFilter) {
      toRollback.rollbackTo()
    }
    else {
      toRollback.drop()
    }
    return result
  }

  /**
   * Parses one mixin or function parameter: `$x`, `$x: default` (the default stops at a comma), or
   * the rest form `$args...`. The rest dots are accepted only when there is no default.
   */
  private fun parseParameter(): Boolean {
    if (tokenType === ScssTokenTypes.VARIABLE) {
      val parameter = createCompositeElement()
      val declaration = createCompositeElement()
      parseVariable()
      var defaultValueParsed = false
      if (tokenType === CssElementTypes.CSS_COLON) {
        defaultValueParsed = true
        addToken()
        parseVariableValue(true, false, CssElementTypes.CSS_COMMA)
      }
      declaration.done(ScssElementTypes.SCSS_VARIABLE_DECLARATION)
      if (!defaultValueParsed) {
        parseThreeDots()
      }
      parameter.done(ScssElementTypes.SCSS_PARAMETER)
      return true
    }
    return false
  }

  /**
   * Consumes exactly one token, with no whitespace handling, and wraps it as a variable node;
   * callers check that the token is a variable first.
   */
  fun parseVariable() {
    val variableNameMarker = builder.mark()
    builder.advanceLexer()
    variableNameMarker.done(ScssElementTypes.SCSS_VARIABLE)
  }

  /**
   * Uses raw lookups, so the three periods must be adjacent with nothing between them: `...`
   * matches, `. . .` does not.
   */
  private fun parseThreeDots(): Boolean {
    if (tokenType === CssElementTypes.CSS_PERIOD &&
        builder.rawLookup(1) === CssElementTypes.CSS_PERIOD &&
        builder.rawLookup(2) === CssElementTypes.CSS_PERIOD) {
      addToken()
      addToken()
      addToken()
      return true
    }
    return false
  }

  /**
   * An argument is either `$rest...`, a keyword argument `$name: value` (optionally followed by
   * the default flag), or any value ending at a comma. The rest form is not wrapped in a
   * declaration, so its marker is dropped.
   */
  private fun parseArgument(): Boolean {
    if (tokenType === ScssTokenTypes.VARIABLE &&
        ((builder.rawLookup(1) === CssElementTypes.CSS_PERIOD &&
          builder.rawLookup(2) === CssElementTypes.CSS_PERIOD &&
          builder.rawLookup(3) === CssElementTypes.CSS_PERIOD) ||
         builder.lookAhead(1) === CssElementTypes.CSS_COLON)) {
      val declaration = createCompositeElement()
      parseVariable()
      if (parseThreeDots()) {
        declaration.drop()
      }
      else if (tokenType === CssElementTypes.CSS_COLON) {
        addToken()
        parseVariableValue(true, false, CssElementTypes.CSS_COMMA)
        if (tokenType === ScssTokenTypes.DEFAULT) {
          addToken()
        }
        declaration.done(ScssElementTypes.SCSS_VARIABLE_DECLARATION)
      }
      else declaration.drop()
      return true
    }
    return parseVariableValue(false, false, CssElementTypes.CSS_COMMA)
  }

  /**
   * Parses `$name: value` followed by flags. The value is strict, and it stops at `!global`,
   * `!default` and `!dynamic` because `isTermListFinished` treats them as ends of a term list.
   */
  private fun parseVariableDeclarationElement(): Boolean {
    val declaration = createCompositeElement()
    parseVariable()
    if (tokenType === CssElementTypes.CSS_COLON) {
      addToken()
      parseVariableValue(true, false)
    }
    var hasAtLeastOneFlag = false

    // Each known flag is consumed in turn, so `$x: 1 !default !global` takes both.
    var tokenType = tokenType
    while (true) {
      if (tokenType !== ScssTokenTypes.GLOBAL &&
          tokenType !== ScssTokenTypes.DEFAULT &&
          tokenType !== ScssTokenTypes.DYNAMIC) {
        break
      }
      hasAtLeastOneFlag = true
      addToken()
      tokenType = this.tokenType
    }
    // Only after at least one known flag are further `!word` tokens consumed as unknown-flag
    // errors; without a known flag they are left for the caller.
    if (hasAtLeastOneFlag) {
      //TODO error for known flags used several times
      while ("!" == tokenText) {
        val unknownFlag = createCompositeElement()
        addToken()
        if (!hasWhitespaceBefore() && isIdent()) addIdentOrError()
        unknownFlag.error(SassSyntaxBundle.message("error.text.unknown.flag"))
      }
    }
    declaration.done(ScssElementTypes.SCSS_VARIABLE_DECLARATION)
    return true
  }

  /**
   * Values may contain `!important`, so the flag is enabled for the nested parse and then restored
   * rather than cleared, which keeps an enclosing value's setting intact. An empty list `()` is
   * tried first.
   */
  private fun parseVariableValue(strict: Boolean, pairSyntax: Boolean, vararg stopElements: SyntaxElementType): Boolean {
    val oldValue = allowImportantInTermList
    allowImportantInTermList = true
    val result = parseEmptyList(*stopElements) || parseTermList(strict, pairSyntax, *stopElements)
    allowImportantInTermList = oldValue
    return result
  }

  override fun isOrToken(): Boolean {
    return tokenType === ScssTokenTypes.OR
  }

  override fun isAndToken(): Boolean {
    return tokenType === ScssTokenTypes.AND
  }

  override fun isNotToken(): Boolean {
    return tokenType === ScssTokenTypes.NOT
  }

  /**
   * Only `(` immediately followed by `)` qualifies; any other parenthesis is left for map or
   * grouped parsing in `parseTermInner`.
   */
  private fun parseEmptyList(vararg stopElements: SyntaxElementType): Boolean {
    if (tokenType === CssElementTypes.CSS_LPAREN && builder.lookAhead(1) === CssElementTypes.CSS_RPAREN) {
      return parseTermList(false, *stopElements)
    }
    return false
  }

  private fun parseMixinDeclaration(): Boolean {
    if (tokenType !== ScssTokenTypes.MIXIN) return false
    val declaration = createCompositeElement()
    addToken()
    if (tokenType === CssElementTypes.CSS_IDENT || tokenType === CssElementTypes.CSS_FUNCTION_TOKEN) {
      addToken()
      if (tokenType === CssElementTypes.CSS_LPAREN) {
        parseParameterList()
      }
    }
    else {
      createErrorElement(CssSyntaxBundle.message("parsing.error.identifier.expected"))
    }
    if (!parseDeclarationBlock()) {
      createErrorElement(SassSyntaxBundle.message("parsing.error.declaration.block.expected"))
    }
    declaration.done(ScssElementTypes.SCSS_MIXIN_DECLARATION)
    return true
  }

  /**
   * Wraps the parameters between the parentheses in a list node. A malformed parameter is skipped
   * up to the next comma or `)` and marked invalid. A trailing comma followed by `)` is accepted
   * without error.
   */
  private fun parseParameterList() {
    addLParenOrError()
    val parametersList = createCompositeElement()
    if (tokenType !== CssElementTypes.CSS_RPAREN) {
      var parseNext: Boolean
      if (parseParameter()) {
        parseNext = tokenType === CssElementTypes.CSS_COMMA
      }
      else {
        val parameterError = createCompositeElement()
        moveUntilToken(syntaxElementTypeSetOf(CssElementTypes.CSS_COMMA, CssElementTypes.CSS_RPAREN))
        parameterError.error(CssSyntaxBundle.message("parsing.error.invalid.parameter"))
        parseNext = tokenType === CssElementTypes.CSS_COMMA
      }
      while (parseNext) {
        addToken()
        if (!parseParameter() && tokenType !== CssElementTypes.CSS_RPAREN) {
          val parameterError = createCompositeElement()
          moveUntilToken(syntaxElementTypeSetOf(CssElementTypes.CSS_COMMA, CssElementTypes.CSS_RPAREN))
          parameterError.error(CssSyntaxBundle.message("parsing.error.invalid.parameter"))
        }
        parseNext = tokenType === CssElementTypes.CSS_COMMA
      }
    }
    parametersList.done(ScssElementTypes.SCSS_PARAMETER_LIST)
    addRParenOrError()
  }

  private fun parseFunctionDeclaration(): Boolean {
    if (tokenType !== ScssTokenTypes.FUNCTION_KEYWORD) return false
    val declaration = createCompositeElement()
    addToken()
    if (tokenType === CssElementTypes.CSS_FUNCTION_TOKEN) {
      addToken()
      parseParameterList()
    }
    else if (isIdent()) {
      addIdentOrError()
      parseParameterList()
    }
    else {
      createErrorElement(SassSyntaxBundle.message("parsing.error.function.name.expected"))
    }
    // The body may be collapsed rather than parsed here, depending on `skipFunctionBody`.
    if (!parseFunctionBody()) {
      createErrorElement(SassSyntaxBundle.message("parsing.error.function.body.expected"))
    }
    declaration.done(ScssElementTypes.SCSS_FUNCTION_DECLARATION)
    return true
  }

  /**
   * When `skipFunctionBody` is set, the braces are skipped and collapsed into a lazily parsed
   * node. Otherwise the flag is set for the duration, so a nested control-directive block inside
   * this body is collapsed rather than parsed. The flag is cleared when the full parse ends.
   */
  private fun parseFunctionBody(): Boolean {
    if (skipFunctionBody) return skipDeclarationBlockAndCollapse(ScssElementTypes.SCSS_FUNCTION_BODY)
    skipFunctionBody = true

    if (tokenType === CssElementTypes.CSS_LBRACE) {
      addToken()
    }

    // Each statement starts with no block seen, so the semicolon check afterwards applies only to
    // statements that did not end with a block.
    while (tokenType != null && tokenType !== CssElementTypes.CSS_RBRACE) {
      blockDeclarationSeen = false
      if (!parseVariableDeclaration() && !parseControlDirectivesAndLogging(false) && !parseReturnStatement()) {
        val possibleError = createCompositeElement()

        val offsetBeforeDeclarationParsing = builder.currentOffset
        // Any other statement is parsed as an ordinary declaration. If it consumed input it is
        // wrapped as a functions-only-variables error; if it consumed nothing, one token is taken
        // as unexpected and the loop stops, which prevents an endless loop.
        parseSingleDeclarationInBlock(false, false)
        if (offsetBeforeDeclarationParsing < builder.currentOffset) {
          possibleError.error(SassSyntaxBundle.message("error.text.functions.can.only.contain.variable.declarations"))
        }
        else {
          addToken()
          possibleError.error(CssSyntaxBundle.message("parsing.error.unexpected.token"))
          break
        }
      }

      if (isSemicolonRequired()) {
        if (tokenType === CssElementTypes.CSS_SEMICOLON) {
          addToken()
        }
        else if (tokenType !== CssElementTypes.CSS_RBRACE) {
          createErrorElement(CssSyntaxBundle.message("parsing.error.semicolon.expected"))
        }
      }
    }
    addTokenOrError(CssElementTypes.CSS_RBRACE, "'}'")

    // When the body is the root, every token after the closing brace is gathered into one error
    // node, so the root covers the whole input.
    if (!isDone()) {
      val error = createCompositeElement()
      while (!isDone()) {
        addToken()
      }
      error.error(CssSyntaxBundle.message("parsing.error.unexpected.terms"))
    }
    skipFunctionBody = false
    return true
  }

  /**
   * Stops at end of input as well as at any token in the set. It uses the base `addToken` so
   * identifiers are taken one token at a time.
   */
  private fun moveUntilToken(tokenSet: SyntaxElementTypeSet) {
    while (tokenType != null && !tokenSet.containsNullable(tokenType)) {
      super.addToken()
    }
  }

  override fun parseSingleDeclarationInBlock(withPageMarginRules: Boolean, parseInlineCss: Boolean, requirePropertyValue: Boolean, elementType: SyntaxElementType): Boolean {
    if (!isMediaFeature) {
      blockDeclarationSeen = false
      if (parseExtend()) return true
      if (parseScssConstructionsDeclarations()) return true
      if (parseNamespaceList()) return true
      if (parseNamespaceNesting() || parseAtRoot()) {
        onBlockDeclarationSeen()
        return true
      }
    }
    return super.parseSingleDeclarationInBlock(withPageMarginRules, parseInlineCss, requirePropertyValue, elementType)
  }

  override fun onBlockDeclarationSeen() {
    blockDeclarationSeen = true
  }

  private fun parseAtRoot(): Boolean {
    if (tokenType !== ScssTokenTypes.AT_ROOT_SYM) return false
    val atRoot = createCompositeElement()
    addToken()
    if (tokenType === CssElementTypes.CSS_LPAREN) {
      addLParenOrError()
      val atRootQuery = createCompositeElement()
      if (isIdent()) {
        val text = tokenText
        val possibleError = createCompositeElement()
        addIdentOrError()
        if ("without" != text && "with" != text) {
          possibleError.error(SassSyntaxBundle.message("parsing.error.with.or.without.query.expected"))
        }
        else {
          possibleError.drop()
        }
        if (addTokenOrError(CssElementTypes.CSS_COLON, "':'")) {
          val queryValue = createCompositeElement()
          // The query value is any run of identifiers after the colon, e.g. `without: media
          // supports`.
          while (isIdent()) {
            addIdentOrError()
          }
          queryValue.done(ScssElementTypes.SCSS_AT_ROOT_QUERY_VALUE)
        }
      }
      else {
        createErrorElement(SassSyntaxBundle.message("parsing.error.with.or.without.query.expected"))
      }
      atRootQuery.done(ScssElementTypes.SCSS_AT_ROOT_QUERY)
      addRParenOrError()
    }
    else if (tokenType !== CssElementTypes.CSS_LBRACE) {
      parseSelectorList()
    }
    if (!parseDeclarationBlock()) {
      createErrorElement(CssSyntaxBundle.message("parsing.error.opening.brace.expected"))
    }
    atRoot.done(ScssElementTypes.SCSS_AT_ROOT)
    return true
  }

  override fun shouldIgnoreLbraceAfterDeclaration(): Boolean = true

  private fun parseScssConstructionsDeclarations(): Boolean {
    blockDeclarationSeen = false
    if (parseContent() || parseVariableDeclaration() || parseControlDirectivesAndLogging(true)) return true
    if (parseInclude()) return true
    if (parseMixinDeclaration() || parseFunctionDeclaration() || parseImport()) {
      blockDeclarationSeen = true
      return true
    }
    return false
  }

  private fun parseContent(): Boolean {
    if (tokenType === ScssTokenTypes.CONTENT) {
      val atRule = createCompositeElement()
      addToken()
      if (tokenType === CssElementTypes.CSS_LPAREN) {
        parseArgumentList()
      }
      atRule.done(ScssElementTypes.SCSS_CONTENT_STATEMENT)
      return true
    }
    return false
  }

  private fun parseControlDirectivesAndLogging(withDeclarations: Boolean): Boolean {
    return parseControlDirectives(withDeclarations) || parseWarn() || parseDebug() || parseError()
  }

  /**
   * Every control directive ends with a block, so a successful one marks `blockDeclarationSeen`
   * and no semicolon is required after it.
   */
  private fun parseControlDirectives(withDeclarations: Boolean): Boolean {
    if (parseIf(withDeclarations) || parseWhile(withDeclarations) || parseEach(withDeclarations) || parseFor(withDeclarations)) {
      blockDeclarationSeen = true
      return true
    }
    return false
  }

  private fun parseReturnStatement(): Boolean {
    if (tokenType === ScssTokenTypes.RETURN) {
      val returnStatement = createCompositeElement()
      addToken()
      parseVariableValue(true, false)
      returnStatement.done(ScssElementTypes.SCSS_RETURN_STATEMENT)
      return true
    }
    return false
  }

  private fun parseInclude(): Boolean {
    if (tokenType !== ScssTokenTypes.INCLUDE) return false
    val possibleRuleset = createCompositeElement()
    val declaration = createCompositeElement()
    addToken()
    if (tokenType === CssElementTypes.CSS_IDENT || tokenType === CssElementTypes.CSS_FUNCTION_TOKEN) {
      addToken()
      // A period after the name means a module namespace, as in `ns.mixin`; the member name must
      // follow it.
      if (tokenType === CssElementTypes.CSS_PERIOD) {
        addToken()
        if (tokenType === CssElementTypes.CSS_IDENT || tokenType === CssElementTypes.CSS_FUNCTION_TOKEN) {
          addToken()
        }
        else {
          createErrorElement(CssSyntaxBundle.message("parsing.error.identifier.expected"))
        }
      }
      if (tokenType === CssElementTypes.CSS_LPAREN) {
        parseArgumentList()
      }
      // `using` is matched by text, and it introduces the parameters received by the content
      // block.
      if ((tokenType === CssElementTypes.CSS_IDENT || tokenType === CssElementTypes.CSS_FUNCTION_TOKEN) && "using" == tokenText) {
        addToken()
        parseParameterList()
      }
    }
    else {
      createErrorElement(CssSyntaxBundle.message("parsing.error.identifier.expected"))
    }
    declaration.done(ScssElementTypes.SCSS_INCLUDE)

    if (tokenType === CssElementTypes.CSS_LBRACE) {

      if (!parseDeclarationBlock()) {
        createErrorElement(SassSyntaxBundle.message("parsing.error.content.block.expected"))
      }
      possibleRuleset.done(CssElementTypes.CSS_RULESET)
      blockDeclarationSeen = true
    }
    else {
      blockDeclarationSeen = false
      possibleRuleset.drop()
    }
    return true
  }

  /**
   * Arguments between the parentheses are wrapped in a term-list node, with the same
   * skip-to-comma-or-paren recovery and trailing-comma tolerance as parameter lists.
   */
  private fun parseArgumentList() {
    addLParenOrError()
    val termListMarker = createCompositeElement()
    if (tokenType !== CssElementTypes.CSS_RPAREN) {
      var parseNext: Boolean
      if (parseArgument()) {
        parseNext = (tokenType === CssElementTypes.CSS_COMMA)
      }
      else {
        val argumentError = createCompositeElement()
        moveUntilToken(syntaxElementTypeSetOf(CssElementTypes.CSS_COMMA, CssElementTypes.CSS_RPAREN))
        argumentError.error(CssSyntaxBundle.message("parsing.error.invalid.argument"))
        parseNext = (tokenType === CssElementTypes.CSS_COMMA)
      }
      while (parseNext) {
        addToken()
        if (!parseArgument() && tokenType !== CssElementTypes.CSS_RPAREN) {
          val argumentError = createCompositeElement()
          moveUntilToken(syntaxElementTypeSetOf(CssElementTypes.CSS_COMMA, CssElementTypes.CSS_RPAREN))
          argumentError.error(CssSyntaxBundle.message("parsing.error.invalid.argument"))
        }
        parseNext = tokenType === CssElementTypes.CSS_COMMA
      }
    }
    termListMarker.done(SassElementTypes.TERM_LIST)
    addRParenOrError()
  }

  /**
   * `&`, `%placeholder`, interpolation and `#` followed directly by an interpolation can also
   * start a ruleset. The `&&` binds tighter than `||`, so the raw lookahead applies only to the
   * hash case. A semicolon never starts one.
   */
  override fun isRulesetStart(): Boolean = tokenType !== CssElementTypes.CSS_SEMICOLON && (super.isRulesetStart() ||
                                                                                            tokenType === CssElementTypes.CSS_AMPERSAND ||
                                                                                            tokenType === ScssTokenTypes.HASH_SIGN &&
                                                                                            builder.rawLookup(
                                                                                              1) === ScssTokenTypes.INTERPOLATION_PREFIX ||
                                                                                            tokenType === CssElementTypes.CSS_PERCENT ||
                                                                                            tokenType ===
                                                                                            ScssTokenTypes.INTERPOLATION_PREFIX)

  /**
   * Scans ahead speculatively to decide between a ruleset and something else. Each exit either
   * rolls back to the start and hands off to a real parse, or rolls back and returns false, so the
   * scan itself never leaves nodes behind.
   */
  override fun tryToParseRuleset(): Boolean {
    if (!isRulesetStart()) return false
    val position = builder.mark()
    var first = true
    var lastElement: SyntaxElementType? = null
    var interpolationBlock = false
    val tokenText = tokenText
    // An identifier ending in `filter` (case-sensitive) means a period does not force a ruleset,
    // so dotted values after such a property are not mistaken for class selectors.
    val filterProperty = tokenType === CssElementTypes.CSS_IDENT && tokenText != null && tokenText.endsWith("filter", false)
    while (!isDone()) {
      val tokenType = this.tokenType
      // The scan ends at the first token that cannot be part of a selector, unless it is the first
      // token, a bad character, or inside an interpolation.
      if ((tokenType == null ||
           !SELECTORS_HIERARCHY_TOKENS.contains(tokenType) &&
           tokenType !== CssElementTypes.CSS_HASH &&
           tokenType !== ScssTokenTypes.HASH_SIGN &&
           tokenType !== CssElementTypes.CSS_IDENT &&
           tokenType !== CssElementTypes.CSS_PERIOD &&
           tokenType !== CssElementTypes.CSS_COLON &&
           tokenType !== CssElementTypes.CSS_PIPE &&
           tokenType !== CssElementTypes.CSS_COMMA &&
           tokenType !== CssElementTypes.CSS_ASTERISK &&
           tokenType !== CssElementTypes.CSS_PERCENT &&
           tokenType !== CssElementTypes.CSS_AMPERSAND &&
           tokenType !== CssElementTypes.CSS_FUNCTION_TOKEN &&
           tokenType !== CssElementTypes.CSS_MINUS &&
           tokenType !== ScssTokenTypes.UNDERSCORE &&
           tokenType !== ScssTokenTypes.INTERPOLATION_PREFIX) &&
          !interpolationBlock && this.tokenType !== CssElementTypes.CSS_BAD_CHARACTER && !first) {
        break
      }
      if (isIdent()) {
        addIdentOrError()
        lastElement = CssElementTypes.CSS_IDENT
        first = false
        continue
      }
      if (this.tokenType === ScssTokenTypes.INTERPOLATION_PREFIX) interpolationBlock = true
      if (this.tokenType === ScssTokenTypes.INTERPOLATION_SUFFIX) interpolationBlock = false
      // skip :not(), :matches() and :-vendor-pseudo() function
      val rawLookup1 = builder.rawLookup(1)
      // A colon followed by an identifier, function, interpolation or second colon is tried as a
      // pseudo-class. If that succeeds on the first token, the input is a ruleset. A colon that is
      // not a valid pseudo-class means a declaration such as `color: red`, so the scan fails.
      if (this.tokenType === CssElementTypes.CSS_COLON) {
        if (rawLookup1 === CssElementTypes.CSS_FUNCTION_TOKEN ||
            rawLookup1 === CssElementTypes.CSS_IDENT ||
            rawLookup1 === ScssTokenTypes.INTERPOLATION_PREFIX ||
            rawLookup1 === CssElementTypes.CSS_COLON) {
          if (parsePseudo()) {
            if (first) {
              //this was a pseudo selector and we are in ruleset
              position.rollbackTo()
              return parseRuleset()
            }
            else {
              first = false
              continue
            }
          }
        }

        position.rollbackTo()
        return false
      }
      first = false
      // `&`, `%`, `[`, or a period outside filter properties cannot begin a declaration, so the
      // scan commits to a ruleset immediately.
      if (this.tokenType === CssElementTypes.CSS_AMPERSAND ||
          this.tokenType === CssElementTypes.CSS_PERCENT ||
          this.tokenType === CssElementTypes.CSS_LBRACKET ||
          this.tokenType === CssElementTypes.CSS_PERIOD && !filterProperty) {
        position.rollbackTo()
        return parseRuleset()
      }
      lastElement = this.tokenType
      advanceAndSkipWhitespace()
    }
    // Reaching `{` or `[` means a ruleset. If the last scanned token was a colon, as in `font: {`,
    // it is a nested-property block instead.
    if (tokenType === CssElementTypes.CSS_LBRACE || tokenType === CssElementTypes.CSS_LBRACKET) {
      position.rollbackTo()
      if (lastElement === CssElementTypes.CSS_COLON) return parseNamespaceNesting()
      return parseRuleset()
    }

    position.rollbackTo()
    return false
  }

  /**
   * Handles nested properties, e.g. `font: { family: serif; }` or `font: 12px { weight: bold; }`.
   * A first lookahead pass decides whether the identifier is followed by a colon and then
   * whitespace or `{`, and is then rolled back. Any failure rolls back the whole attempt and
   * returns false.
   */
  private fun parseNamespaceNesting(): Boolean {
    val ruleset = createCompositeElement()

    var isDeclaration = false
    var withoutValue = false
    if (isIdent()) {
      val isDeclarationMarker = createCompositeElement()
      addIdentOrError()
      val currentToken = tokenType
      val nextToken = builder.rawLookup(1)
      isDeclaration = currentToken === CssElementTypes.CSS_COLON && (CssElementTypes.WHITESPACES.containsNullable(nextToken) || nextToken === CssElementTypes.CSS_LBRACE)
      // `lookAhead` skips whitespace, so `font: {` counts as a declaration without a value even
      // with a space after the colon.
      withoutValue = builder.lookAhead(1) === CssElementTypes.CSS_LBRACE
      isDeclarationMarker.rollbackTo()
    }

    var declarationParsed = false
    if (isDeclaration) {
      if (withoutValue) {
        val declaration = createCompositeElement()
        addIdentOrError()
        addTokenOrError(CssElementTypes.CSS_COLON, "':'")
        declaration.done(CssElementTypes.CSS_DECLARATION)
        declarationParsed = true
      }
      else {
        declarationParsed = super.parseSingleDeclarationInBlock(false, false, true, CssElementTypes.CSS_DECLARATION)
      }
    }

    // A property ruleset needs both the declaration and a following block; a declaration alone is
    // rolled back so it can be reparsed as an ordinary declaration.
    if (declarationParsed && parseDeclarationBlock()) {
      ruleset.done(ScssElementTypes.SCSS_PROPERTY_RULESET)
      return true
    }

    ruleset.rollbackTo()
    return false
  }

  override fun isSemicolonRequired(): Boolean = !blockDeclarationSeen && super.isSemicolonRequired()

  /**
   * `$name:` inside a term is a declaration only in name-value-pair syntax. In other contexts it
   * returns false without consuming, so the caller can decide. Everything else goes into the
   * operator chain.
   */
  override fun _parseTerm(strict: Boolean, nameValuePairSyntax: Boolean): Boolean {
    if (!areVariableDeclarationsProhibited && tokenType === ScssTokenTypes.VARIABLE && builder.lookAhead(1) === CssElementTypes.CSS_COLON) {
      return nameValuePairSyntax && parseVariableDeclarationElement()
    }
    return parseCondition(strict, nameValuePairSyntax)
  }

  /**
   * Entry to the operator chain, from lowest to highest binding: comparisons, `==`, `or`, `and`,
   * `+`/`-`, `*`/`/`, `%`, then single terms. An operator handled at a deeper level groups first,
   * so `a + b * c` builds `b * c` inside the addition.
   */
  private fun parseCondition(strict: Boolean, nameValuePairSyntax: Boolean): Boolean =
    parseBinaryOp(::parseEqEq, COMPARING_OPS, strict, nameValuePairSyntax)

  internal fun parseEqEq(strict: Boolean, nameValuePairSyntax: Boolean): Boolean =
    parseBinaryOp(::parseOr, EQEQ_OPS, strict, nameValuePairSyntax)

  internal fun parseOr(strict: Boolean, nameValuePairSyntax: Boolean): Boolean =
    parseBinaryOp(::parseAnd, OR_OPS, strict, nameValuePairSyntax)

  internal fun parseAnd(strict: Boolean, nameValuePairSyntax: Boolean): Boolean =
    parseBinaryOp(::parseAdd, AND_OPS, strict, nameValuePairSyntax)

  internal fun parseAdd(strict: Boolean, nameValuePairSyntax: Boolean): Boolean =
    parseBinaryOp(::parseMult, ADD_OPS, strict, nameValuePairSyntax)

  internal fun parseMult(strict: Boolean, nameValuePairSyntax: Boolean): Boolean =
    parseBinaryOp(::parseModulo, MULT_OPS, strict, nameValuePairSyntax)

  internal fun parseModulo(strict: Boolean, nameValuePairSyntax: Boolean): Boolean =
    parseBinaryOp(::parseTermInner, MODULO_OPS, strict, nameValuePairSyntax)

  /**
   * Parses one `key: value` entry of a map. It returns false at `)`, which ends the entry loop
   * after a trailing comma as in `(a: 1,)`. The key stops at `:` or `,`, and declarations are
   * prohibited so that a `$var` key is read as a term. A key without a colon is reported and the
   * entry is dropped.
   */
  private fun parseMapEntry(): Boolean {
    if (tokenType === CssElementTypes.CSS_RPAREN) return false

    areVariableDeclarationsProhibited = true

    val mapEntry = createCompositeElement()
    if (parseTermList(true, CssElementTypes.CSS_COLON, CssElementTypes.CSS_COMMA)) {
      if (tokenType === CssElementTypes.CSS_COLON) {
        addSingleToken()
        if (!parseVariableValue(true, false, CssElementTypes.CSS_COMMA)) {
          createTermExpectedErrorElement()
        }
        mapEntry.done(ScssElementTypes.MAP_ENTRY)

        areVariableDeclarationsProhibited = false

        return true
      }
      else {
        createErrorElement(SassSyntaxBundle.message("parsing.error.colon.expected"))
      }
    }

    areVariableDeclarationsProhibited = false

    mapEntry.drop()
    return false
  }

  @Suppress("DuplicatedCode")
  internal fun parseTermInner(strict: Boolean, nameValuePairSyntax: Boolean): Boolean {
    if (tokenType === ScssTokenTypes.INTERPOLATION_PREFIX) {
      val concatOperation = createCompositeElement()
      val term = createCompositeElement()
      val interpolationParsed = parseInterpolation()
      term.done(CssElementTypes.CSS_TERM)
      if (interpolationParsed) {
        // An interpolation followed with no whitespace by another term forms a concatenation node;
        // when nothing is glued, the wrapper is dropped and only the term node stays.
        if (!hasWhitespaceBefore() && parseTermInner(strict, nameValuePairSyntax)) {
          concatOperation.done(ScssElementTypes.SCSS_OPERATION)
        }
        else concatOperation.drop()
        return true
      }
      else concatOperation.rollbackTo()
    }
    if (tokenType === ScssTokenTypes.NOT || tokenType === CssElementTypes.CSS_MINUS) {
      val notOrMinus = createCompositeElement()
      addToken()
      // The operand of a unary operator is parsed recursively and its result is not checked, so
      // `-` alone still gives an operation node.
      parseTermInner(strict, nameValuePairSyntax)
      notOrMinus.done(ScssElementTypes.SCSS_OPERATION)
      return true
    }

    val tokenType = tokenType
    if (tokenType === CssElementTypes.CSS_LPAREN) {
      // A parenthesis is first tried as a map. If no entry parses, as in `(1 + 2)`, it rolls back
      // and is parsed as a grouped expression. In name-value-pair syntax the map attempt is
      // skipped.
      if (!nameValuePairSyntax) {
        // map
        val possibleMap = createCompositeElement()
        addToken()
        if (parseMapEntry()) {
          while (this.tokenType === CssElementTypes.CSS_COMMA) {
            addSingleToken()
            if (!parseMapEntry()) {
              break
            }
          }

          addRParenOrError()

          possibleMap.done(ScssElementTypes.MAP)
          return true
        }

        possibleMap.rollbackTo()
      }

      // parenthesized
      val parens = createCompositeElement()
      addToken()
      parseVariableValue(strict, nameValuePairSyntax, CssElementTypes.CSS_RPAREN)
      addRParenOrError()
      parens.done(ScssElementTypes.SCSS_PARENTHESIS_EXPRESSION)
      return true
    }

    if (tokenType === ScssTokenTypes.VARIABLE) {
      val term = createCompositeElement()
      val variable = createCompositeElement()
      addToken()
      variable.done(ScssElementTypes.SCSS_VARIABLE)
      term.done(CssElementTypes.CSS_TERM)
      return true
    }

    // `ns.$var` is three tokens (identifier, period, variable), consumed together into one
    // variable node.
    if (tokenType === CssElementTypes.CSS_IDENT && lookAhead(1) === CssElementTypes.CSS_PERIOD && lookAhead(
        2) === ScssTokenTypes.VARIABLE) {
      val term = createCompositeElement()

      val variable = createCompositeElement()
      addToken()
      addToken()
      addToken()
      variable.done(ScssElementTypes.SCSS_VARIABLE)
      term.done(CssElementTypes.CSS_TERM)
      return true
    }
    // sass special case.
    if (this.tokenType === CssElementTypes.CSS_URL) {
      advanceAndSkipWhitespace()
      return true
    }
    if (allowImportantInTermList && this.tokenType === CssElementTypes.CSS_IMPORTANT) {
      advanceAndSkipWhitespace()
      return true
    }
    return super._parseTerm(strict, nameValuePairSyntax)
  }

  private fun advanceAndSkipWhitespace() {
    builder.advanceLexer()
  }

  /**
   * Builds left-associative operation nodes. For `1 + 2 - 3`, `1 + 2` is closed first, then
   * `precede` opens a marker before it, so the final node wraps `(1 + 2) - 3`. The returned value
   * is the result of the last operand, so a missing right operand makes it false even though an
   * error node and the operator were added.
   */
  private fun parseBinaryOp(parseOperandFunc: (Boolean, Boolean) -> Boolean,
                            operators: SyntaxElementTypeSet,
                            strict: Boolean,
                            nameValuePairSyntax: Boolean): Boolean {
    var operation = createCompositeElement()
    var operand = parseOperandFunc(strict, nameValuePairSyntax)
    if (!operand) {
      operation.drop()
      return false
    }
    while (operators.containsNullable(tokenType)) {
      // The base `addToken` consumes the operator as a single token.
      super.addToken()
      operand = parseOperandFunc(strict, nameValuePairSyntax)
      if (!operand) createErrorElement(CssSyntaxBundle.message("parsing.error.operand.expected"))
      operation.done(ScssElementTypes.SCSS_OPERATION)
      // The unused marker left by the last `precede` is dropped after the loop.
      operation = operation.precede()
    }
    operation.drop()
    return operand
  }

  /**
   * Handles namespaced calls such as `math.div(a, b)`, but only when the token before the
   * identifier is not a period. Plain calls go to the math-expression and `attr()` parsers first,
   * and otherwise use SCSS argument lists.
   */
  override fun parseFunction(strict: Boolean): Boolean {
    if (rawLookup(-1) !== CssElementTypes.CSS_PERIOD &&
        tokenType === CssElementTypes.CSS_IDENT &&
        lookAhead(1) === CssElementTypes.CSS_PERIOD &&
        lookAhead(2) === CssElementTypes.CSS_FUNCTION_TOKEN) {
      val function = createCompositeElement()
      addToken()
      addToken()
      addToken()
      parseArgumentList()
      function.done(CssElementTypes.CSS_FUNCTION)
      return true
    }
    if (tokenType !== CssElementTypes.CSS_FUNCTION_TOKEN) {
      return false
    }
    if (!parseFunctionAcceptingMathExpressions() && !parseAttrFunction()) {
      val function = createCompositeElement()
      val functionName = tokenText
      addToken()
      val beforeParenthesis = createCompositeElement()
      addLParenOrError()
      // `alpha(opacity=50)` is parsed as a name-value pair; the marker placed after `(` is rolled
      // back for other functions so that `parseArgumentList` can consume the parenthesis itself.
      if ("alpha".equals(functionName, ignoreCase = true) && "opacity".equals(tokenText, ignoreCase = true)) {
        parseVariableValue(strict, true, CssElementTypes.CSS_RPAREN)
        addRParenOrError()
        beforeParenthesis.drop()
      }
      else {
        beforeParenthesis.rollbackTo()
        parseArgumentList()
      }
      function.done(CssElementTypes.CSS_FUNCTION)
      return true
    }
    // Reached when a math-expression or `attr()` parse has already consumed the call.
    return true
  }

  /**
   * URL contents may be a full SCSS expression, e.g. `url($base + "/a.png")`, before a string is
   * tried.
   */
  override fun parseUriContent(): Boolean {
    return parseCondition(true, false) || parseCssString()
  }

  /**
   * Consumes one identifier made of adjacent pieces and interpolations, e.g. `col-#{$i}-wide`. It
   * continues while the next raw token is identifier-like and not whitespace. Two identifier
   * tokens in a row end it. If nothing was consumed, one token is still taken so the caller
   * advances, and the result is always true.
   */
  override fun addIdentOrError(): Boolean {
    var lastElement: SyntaxElementType? = null
    val offset = builder.currentOffset
    var escape = false
    while (!escape) {
      if (parseInterpolation()) {
        lastElement = null
        // After an interpolation, it continues only if the token just consumed was an identifier
        // piece or the interpolation end, and is not whitespace.
        escape = builder.eof() || !isIdent(builder.rawLookup(-1)) && builder.rawLookup(
                                                                              -1) !== ScssTokenTypes.INTERPOLATION_SUFFIX ||
                 CssElementTypes.WHITESPACES.containsNullable(builder.rawLookup(-1))
      }
      else if (ScssTokenTypes.IDENT_AND_INTERPOLATION.containsNullable(tokenType) || ScssTokenTypes.ELEMENTS_AFTER_INTERPOLATION.containsNullable(
          tokenType)) {
        val nextToken = builder.rawLookup(1)
        val nextTokenIsIdent = ScssTokenTypes.IDENT_AND_INTERPOLATION.containsNullable(
                                                  nextToken) || ScssTokenTypes.ELEMENTS_AFTER_INTERPOLATION.containsNullable(nextToken)
        escape = builder.eof() || !nextTokenIsIdent || CssElementTypes.WHITESPACES.containsNullable(nextToken)
        lastElement = tokenType
        super.addToken()
      }
      else {
        escape = true
      }
      if (lastElement === CssElementTypes.CSS_IDENT && tokenType === CssElementTypes.CSS_IDENT) break
    }
    if (offset == builder.currentOffset) super.addToken()
    return true
  }

  /**
   * Id selectors may be interpolated: `#{$id}` alone, `#name#{$x}`, or a hash sign followed
   * directly by an interpolation. The pieces are glued until whitespace or a non-identifier token.
   */
  override fun parseIdSelector(): Boolean {
    if (parseInterpolation()) return true
    if (tokenType !== CssElementTypes.CSS_HASH &&
        (tokenType !== ScssTokenTypes.HASH_SIGN || builder.rawLookup(1) !== ScssTokenTypes.INTERPOLATION_PREFIX)) {
      return false
    }
    val idSelector = createCompositeElement()
    addToken()
    // If whitespace comes right after the hash, the selector is just that token.
    var escape = builder.eof() || CssElementTypes.WHITESPACES.containsNullable(builder.rawLookup(-1))
    while (!escape) {
      if (parseInterpolation()) {
        escape = builder.eof() || !isIdent(builder.rawLookup(-1)) &&
                 builder.rawLookup(-1) !== ScssTokenTypes.INTERPOLATION_SUFFIX ||
                 CssElementTypes.WHITESPACES.containsNullable(builder.rawLookup(-1))
      }
      else if (ScssTokenTypes.IDENT_AND_INTERPOLATION.containsNullable(tokenType) || ScssTokenTypes.ELEMENTS_AFTER_INTERPOLATION.containsNullable(
          tokenType)) {
        val nextToken = builder.rawLookup(1)
        val nextTokenIsIdent = ScssTokenTypes.IDENT_AND_INTERPOLATION.containsNullable(
                                                  nextToken) || ScssTokenTypes.ELEMENTS_AFTER_INTERPOLATION.containsNullable(nextToken)
        escape = builder.eof() || !nextTokenIsIdent || CssElementTypes.WHITESPACES.containsNullable(builder.rawLookup(1))
        super.addToken()
      }
      else {
        escape = true
      }
    }
    idSelector.done(CssElementTypes.CSS_ID_SELECTOR)
    return true
  }

  /**
   * `%name` becomes a placeholder selector. The name is taken only if it touches the `%`, so `%
   * name` gives a placeholder with no name.
   */
  override fun parseClass(): Boolean {
    if (tokenType === CssElementTypes.CSS_PERCENT) {
      val placeholderSelector = createCompositeElement()
      addToken()
      if (!hasWhitespaceBefore()) {
        addIdentOrError()
      }
      placeholderSelector.done(ScssElementTypes.SCSS_PLACEHOLDER_SELECTOR)
      return true
    }
    return super.parseClass()
  }

  /**
   * Parses `#{ expression }`. An invalid expression is skipped to the closing brace and marked as
   * an invalid term. A missing closing brace turns the whole interpolation into an error. Whenever
   * the prefix is present the result is true, so callers treat it as consumed.
   */
  fun parseInterpolation(): Boolean {
    if (tokenType === ScssTokenTypes.INTERPOLATION_PREFIX) {
      val interpolation = createCompositeElement()
      addSingleToken()
      val possibleError = builder.mark()
      if (!parseVariableValue(true, false, ScssTokenTypes.INTERPOLATION_SUFFIX)) {
        moveUntilToken(syntaxElementTypeSetOf(ScssTokenTypes.INTERPOLATION_SUFFIX))
        possibleError.error(SassSyntaxBundle.message("error.text.invalid.term"))
      }
      else {
        possibleError.drop()
      }
      if (tokenType === ScssTokenTypes.INTERPOLATION_SUFFIX) {
        super.addToken()
        interpolation.done(ScssElementTypes.SCSS_INTERPOLATION)
      }
      else {
        interpolation.error(SassSyntaxBundle.message("error.text.unclosed.interpolation"))
      }
      return true
    }
    return false
  }

  /**
   * Property names may be interpolated or concatenated, e.g. `border-#{$side}: 0`.
   */
  override fun parsePropertyOfDeclaration() {
    addIdentOrError()
  }

  override fun parseCssString(): Boolean = parseCssString(true)

  /**
   * Joins a string with adjacent strings and interpolations into one string node, e.g.
   * `"a"#{$b}"c"`, stopping at whitespace or any other token. When interpolation is not allowed
   * (module paths), the interpolation is parsed but marked as an error.
   */
  private fun parseCssString(withInterpolation: Boolean): Boolean {
    if (tokenType !== CssElementTypes.CSS_STRING_TOKEN) return false
    val string = createCompositeElement()
    addToken()
    while (!builder.eof() && !CssElementTypes.WHITESPACES.containsNullable(builder.rawLookup(-1))) {

      val possibleError = builder.mark()
      if (parseInterpolation()) {
        if (!withInterpolation) {
          possibleError.error(CssSyntaxBundle.message("parsing.error.unexpected.interpolation"))
        }
        else {
          possibleError.drop()
        }
      }
      else {
        possibleError.drop()
        if (tokenType !== CssElementTypes.CSS_STRING_TOKEN) break

        addToken()
      }
    }
    string.done(CssElementTypes.CSS_STRING)

    return true
  }

  /**
   * Operator sets for each level of the binary-operator chain; `%` is a separate, tighter level
   * than `*` and `/`.
   */
  companion object {
    val MULT_OPS = syntaxElementTypeSetOf(CssElementTypes.CSS_ASTERISK, CssElementTypes.CSS_SLASH)
    private val MODULO_OPS = syntaxElementTypeSetOf(CssElementTypes.CSS_PERCENT)
    val ADD_OPS = syntaxElementTypeSetOf(CssElementTypes.CSS_MINUS, CssElementTypes.CSS_PLUS)
    val AND_OPS = syntaxElementTypeSetOf(ScssTokenTypes.AND)
    val OR_OPS = syntaxElementTypeSetOf(ScssTokenTypes.OR)
    val COMPARING_OPS = syntaxElementTypeSetOf(CssElementTypes.CSS_EQ,
                                                 CssElementTypes.CSS_GT,
                                                 CssElementTypes.CSS_GE,
                                                 CssElementTypes.CSS_LT,
                                                 CssElementTypes.CSS_LE,
                                                 ScssTokenTypes.EQQ,
                                                 ScssTokenTypes.NEQ)
    val EQEQ_OPS = syntaxElementTypeSetOf(ScssTokenTypes.EQQ)
  }
}
