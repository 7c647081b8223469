/*
 * Turns a token stream into syntax-tree markers, with the work split by the root type handed to
 * parse. A file root marks nothing inside and collapses all tokens into one lazy stylesheet leaf;
 * a lazy stylesheet root parses its ruleset list, skipping each `{…}` by brace counting and
 * collapsing it; a declaration or page block root parses that block's items in full and collapses
 * the blocks nested in them. So each reparse of a lazy leaf goes one nesting level deeper.
 * Subclasses supply the element types and the math parser and may override hooks such as isIdent,
 * isSemicolonRequired and canStartImportList.
 */
package fleet.com.intellij.lang.css.syntax.parsing

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.SyntaxElementTypeSet
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder
import com.intellij.platform.syntax.parser.WhitespacesAndCommentsBinder
import com.intellij.platform.syntax.parser.WhitespacesBinders
import com.intellij.platform.syntax.syntaxElementTypeSetOf

import fleet.com.intellij.lang.css.syntax.CssElementTypes
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_ASTERISK
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_ATKEYWORD
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_COLON
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_COMMA
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_FUNCTION
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_FUNCTION_TOKEN
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_GT
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_HASH
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_IDENT
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_IMPORTANT
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_LBRACE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_LBRACKET
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_LPAREN
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_NUMBER
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_PERCENT
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_PERIOD
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_PIPE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_PLUS
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_RBRACE
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_RBRACKET
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_RPAREN
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_SEMICOLON
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_SLASH
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_STRING_TOKEN
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_TERM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_TERM_LIST
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_TILDA
import fleet.com.intellij.lang.css.syntax.CssSyntaxBundle
import fleet.com.intellij.lang.css.syntax.util.table.CssVendorSpecificPropertyUtil

/**
 * Recursive-descent parser for CSS stylesheets and the base of the SCSS parser. Every `{…}` block
 * met while parsing a stylesheet is collapsed into a lazy leaf of declarationBlockElementType (or
 * pageBlockElementType after `@page`), which is parsed in full when reparsed as a root; the file
 * root collapses its whole stylesheet into one lazyStylesheetElementType leaf.
 */
abstract class CssParser(protected val builder: SyntaxTreeBuilder) : CssParserBase {

  /**
   * parseFunctionAcceptingMathExpressions hands calc() content to it; it calls back into this
   * parser for tokens, markers and nested functions.
   */
  protected abstract val mathParser: CssMathParser

  /**
   * Both the type of every collapsed block except a page's and a root that parse recognises, so
   * its lazy parser must call parse with this same type to get the block's items.
   */
  protected abstract val declarationBlockElementType: SyntaxElementType

  protected abstract val pageBlockElementType: SyntaxElementType

  /**
   * When true, a comma right before `{`, as in `a, {`, ends the selector list without a "Selector
   * expected" error.
   */
  protected open val isTrailingCommaInSelectorListAllowed: Boolean = false

  /**
   * Decides what the comment binder and previousSignificantTokenType treat as comments; whitespace
   * is always CssElementTypes.WHITESPACES.
   */
  protected open val commentTokenTypes: SyntaxElementTypeSet = CssElementTypes.COMMENTS

  /**
   * The type of the leaf a file root collapses into, and the root that parse expands into a full
   * stylesheet.
   */
  protected abstract val lazyStylesheetElementType: SyntaxElementType

  /**
   * Marked only when the lazy stylesheet root is parsed, around the charset and the ruleset list.
   */
  protected abstract val stylesheetElementType: SyntaxElementType

  protected abstract val fileElementType: SyntaxElementType

  /** Set by items that end with their own `{…}` block, so no `;` is required after them. */
  protected var blockDeclarationSeen: Boolean = false

  /** True while a media feature is parsed as a declaration inside `( )`. */
  protected var isMediaFeature: Boolean = false
    /**
     * Only parseMediaExpression sets it, around a single parseSingleDeclarationInBlock call, and
     * clears it right after, so subclasses can read it but never leave it on.
     */
    private set

  // True from a declaration's `:` until its term list starts, so only that list (not the lists
  // nested in it) ends where a next declaration `name:` begins after a missing `;`.
  private var isDeclarationValue = false

  /**
   * Null at the end of the input, which the loops below use as their end test alongside
   * builder.eof().
   */
  override val tokenType: SyntaxElementType? get() = builder.tokenType

  protected val tokenText: String? get() = builder.tokenText

  // Binds a node's left edge at the first comment before it, leaving the whitespace before that out.
  private val commentsBeforeBinder = object : WhitespacesAndCommentsBinder {
    // Returns the index of the first comment among the whitespace and comment tokens before the
    // node, or tokens.size when there is none, so the node then starts at its first real token.
    // Example: [whitespace, comment, whitespace] gives 1, putting the comment and the whitespace
    // after it inside the node.
    override fun getEdgePosition(tokens: List<SyntaxElementType>, atStreamEdge: Boolean,
                                 getter: WhitespacesAndCommentsBinder.TokenTextGetter): Int {
      var i = 0
      while (i < tokens.size && !commentTokenTypes.contains(tokens[i])) i++
      return i
    }
  }

  /**
   * Parses the whole input as root. A declaration or page block root is the text of one collapsed
   * `{…}` block; the lazy stylesheet root is a full stylesheet; any other root (the file) holds
   * its stylesheet as one lazy leaf.
   */
  open fun parse(root: SyntaxElementType) {
    // A block root's text is one collapsed `{…}`, so it starts at `{`; anything left after the
    // matching `}` becomes a single "Unexpected terms" error so the root still covers every token.
    if (root == declarationBlockElementType || root == pageBlockElementType) {
      val rootMarker = builder.mark()
      parseDeclarationBlockItems(root == pageBlockElementType)
      if (!builder.eof()) {
        val error = builder.mark()
        while (!builder.eof()) builder.advanceLexer()
        error.error(CssSyntaxBundle.message("parsing.error.unexpected.terms"))
      }
      rootMarker.done(root)
      return
    }
    // Opened before the stylesheet marker so the stylesheet node nests inside the root.
    val rootMarker = builder.mark()
    // Only whitespace and comments: then the stylesheet leaves them outside.
    val stylesheetLeftBinder = if (tokenType == null) WhitespacesBinders.defaultLeftBinder() else WhitespacesBinders.greedyLeftBinder()
    // Closed differently in the two branches below, but always closed before its binders are set
    // at the end.
    val stylesheet = builder.mark()
    if (root == lazyStylesheetElementType) {
      // A charset is looked for first, before the ruleset list is marked, so it sits outside
      // CSS_RULESET_LIST.
      if (tokenType == CssElementTypes.CSS_CHARSET_SYM) parseCharset()
      val rulesetList = builder.mark()
      parseRulesetList()
      rulesetList.done(CssElementTypes.CSS_RULESET_LIST)
      // Trailing whitespace and comments go into the list, and leading ones from the first comment
      // on.
      rulesetList.setCustomEdgeTokenBinders(commentsBeforeBinder, WhitespacesBinders.greedyRightBinder())
      stylesheet.done(stylesheetElementType)
      rootMarker.done(root)
      rootMarker.setCustomEdgeTokenBinders(stylesheetLeftBinder, WhitespacesBinders.greedyRightBinder())
    }
    else {
      // Every token is consumed with no parsing, so the whole file text becomes one leaf that is
      // parsed later as lazyStylesheetElementType.
      while (!builder.eof()) builder.advanceLexer()
      stylesheet.collapse(lazyStylesheetElementType)
      rootMarker.done(root)
    }
    // Applies in both branches: to the stylesheet node, or to the collapsed leaf.
    stylesheet.setCustomEdgeTokenBinders(stylesheetLeftBinder, WhitespacesBinders.greedyRightBinder())
  }

  // ---- token primitives ----

  override fun addToken() {
    builder.advanceLexer()
  }

  override fun addSingleToken() {
    builder.advanceLexer()
  }

  override fun createCompositeElement(): SyntaxTreeBuilder.Marker = builder.mark()

  /**
   * Every identifier test in this class goes through here, so an override widens selectors,
   * property names, terms and at-rule preludes at once.
   */
  override fun isIdent(): Boolean = isIdent(tokenType)

  protected open fun isIdent(type: SyntaxElementType?): Boolean = type == CSS_IDENT

  /**
   * On failure it leaves an empty error and consumes nothing, so callers inside loops check the
   * offset or consume the token some other way.
   */
  override fun addIdentOrError(): Boolean {
    if (isIdent()) {
      builder.advanceLexer()
      return true
    }
    createErrorElement(CssSyntaxBundle.message("parsing.error.identifier.expected"))
    return false
  }

  /**
   * Stops before the first token of types, or at the end; with no types given it runs to the end.
   */
  override fun advanceUntil(vararg types: SyntaxElementType) {
    while (tokenType != null && !tokenIn(types)) builder.advanceLexer()
  }

  protected fun lookAhead(steps: Int): SyntaxElementType? = builder.lookAhead(steps)

  /**
   * Counts whitespace and comment tokens too, so rawLookup(-1) is the token right before the
   * current one; the gluing checks rely on that, while lookAhead is used where spacing does not
   * matter.
   */
  protected fun rawLookup(steps: Int): SyntaxElementType? = builder.rawLookup(steps)

  protected fun isDone(): Boolean = builder.eof()

  fun hasWhitespaceBefore(): Boolean = CssElementTypes.WHITESPACES.containsNullable(rawLookup(-1))

  /** An empty error node at the current position; consumes nothing. */
  protected fun createErrorElement(message: String) {
    builder.error(message)
  }

  protected fun createTermExpectedErrorElement() {
    createErrorElement(CssSyntaxBundle.message("parsing.error.term.expected"))
  }

  /** Consumes a token of type, or reports "expected expected" and consumes nothing. */
  protected fun addTokenOrError(type: SyntaxElementType, expected: String): Boolean {
    // The expected text goes into the "{0} expected" message, so callers pass it quoted: "'}'"
    // gives "'}' expected".
    if (tokenType == type) {
      addToken()
      return true
    }
    createErrorElement(CssSyntaxBundle.message("parsing.error.0.expected", expected))
    return false
  }

  protected fun addSemicolonOrError(): Boolean = addTokenOrMessage(CSS_SEMICOLON, "parsing.error.semicolon.expected")

  protected fun addLParenOrError(): Boolean = addTokenOrMessage(CSS_LPAREN, "parsing.error.opening.parenthesis.expected")

  protected fun addRParenOrError(): Boolean = addTokenOrMessage(CSS_RPAREN, "parsing.error.closing.parenthesis.expected")

  private fun addTokenOrMessage(type: SyntaxElementType, key: String): Boolean {
    if (tokenType == type) {
      addToken()
      return true
    }
    createErrorElement(CssSyntaxBundle.message(key))
    return false
  }

  /** Consumes one token into an error node with the message. */
  private fun addTokenAsError(key: String) {
    // Used where a loop would otherwise not move: wrapping the token in an error node means the
    // loop always advances.
    val error = builder.mark()
    builder.advanceLexer()
    error.error(CssSyntaxBundle.message(key))
  }

  /**
   * False at the end of input, so the loops that call it stop there too.
   */
  private fun tokenIn(types: Array<out SyntaxElementType>): Boolean {
    val type = tokenType ?: return false
    return type in types
  }

  /**
   * Walks back over whitespace and commentTokenTypes; null when only those lie before the current
   * token.
   */
  private fun previousSignificantTokenType(): SyntaxElementType? {
    var step = -1
    while (true) {
      val type = rawLookup(step) ?: return null
      if (!CssElementTypes.WHITESPACES.contains(type) && !commentTokenTypes.contains(type)) return type
      step--
    }
  }

  // ---- stylesheet and blocks ----

  /** Items up to the end, each followed by `;` where required. */
  private fun parseRulesetList() {
    // Each pass either consumes an item or turns one token into an error, so the loop always ends;
    // a stray `}` at top level, which no item takes, becomes an "Unexpected token" node.
    while (!builder.eof()) {
      if (tokenType == CSS_SEMICOLON) {
        addToken()
        continue
      }
      // Reset before each item so isSemicolonRequired sees only what this item set.
      blockDeclarationSeen = false
      val offset = builder.currentOffset
      val parsed = parseRulesetListItem(false)
      // Progress is judged by offset rather than by the result: an item that consumed tokens but
      // returned false gets no `;` check.
      if (offset == builder.currentOffset) {
        addTokenAsError("parsing.error.unexpected.token")
      }
      else if (parsed) {
        parseSemicolonAfterItem()
      }
    }
  }

  /**
   * After an item: consumes a `;`, or reports it missing where isSemicolonRequired() says so and
   * the item did not already end with `;` or `}`.
   */
  private fun parseSemicolonAfterItem() {
    // Example: in `color: red margin: 0` the value stops before `margin`; the next token is an
    // identifier, the previous significant one is `red`, so a "';' expected" error is placed and
    // the loop goes on to parse `margin: 0`.
    if (tokenType == CSS_SEMICOLON) {
      addToken()
      return
    }
    // Before `}` or at the end the last item needs no `;`.
    if (tokenType == null || tokenType == CSS_RBRACE) return
    val previous = previousSignificantTokenType()
    // An item that consumed its own `;`, as @import does, or ended with `}` gets no second error.
    if (isSemicolonRequired() && previous != CSS_SEMICOLON && previous != CSS_RBRACE) {
      createErrorElement(CssSyntaxBundle.message("parsing.error.semicolon.expected"))
    }
  }

  /** `{ items }` parsed in full, nested blocks collapsed again. */
  private fun parseDeclarationBlockItems(withPageMarginRules: Boolean) {
    // Without `{` the error is reported and the items are parsed anyway.
    addTokenOrError(CSS_LBRACE, "'{'")
    // Stops at `}` or at the end; in the latter case the `}` error below reports the unclosed
    // block.
    while (!builder.eof() && tokenType != CSS_RBRACE) {
      if (tokenType == CSS_SEMICOLON) {
        addToken()
        continue
      }
      blockDeclarationSeen = false
      val offset = builder.currentOffset
      // parseInlineCss is false, so nested rulesets are tried here.
      parseSingleDeclarationInBlock(withPageMarginRules, false)
      if (offset == builder.currentOffset) {
        addTokenAsError("parsing.error.unexpected.token")
      }
      else {
        parseSemicolonAfterItem()
      }
    }
    addTokenOrError(CSS_RBRACE, "'}'")
  }

  /** At `{`: collapses the block into a declarationBlockElementType leaf. */
  protected fun parseDeclarationBlock(): Boolean = skipDeclarationBlockAndCollapse(declarationBlockElementType)

  /** At `{`: consumes the brace-balanced block (or up to the end) and collapses it into elementType. */
  protected fun skipDeclarationBlockAndCollapse(elementType: SyntaxElementType): Boolean {
    // Example: `{ a { } }` gives depth 1, 2, 1, then 0 at the last `}`, which ends the loop after
    // it is consumed. An unclosed block runs to the end of the input and is collapsed with it.
    if (tokenType != CSS_LBRACE) return false
    val block = builder.mark()
    var depth = 0
    while (!builder.eof()) {
      val type = tokenType
      builder.advanceLexer()
      if (type == CSS_LBRACE) depth++
      else if (type == CSS_RBRACE && --depth == 0) break
    }
    // The leaf holds these tokens unparsed; its element type's lazy parser later parses them with
    // elementType as the root.
    block.collapse(elementType)
    return true
  }

  /**
   * A `{` right after a ruleset's block is reported as an unexpected token by parseRuleset, with
   * nothing consumed.
   */
  protected open fun isExpectedTokenAfterDeclarationBlock(): Boolean = tokenType != CSS_LBRACE

  protected open fun onBlockDeclarationSeen() {
    blockDeclarationSeen = true
  }

  /**
   * A `;` is required after an item unless the item ended with a block of its own.
   */
  protected open fun isSemicolonRequired(): Boolean = !blockDeclarationSeen

  /**
   * When true, `{` joins the stop tokens of a declaration's value.
   */
  protected open fun shouldIgnoreLbraceAfterDeclaration(): Boolean = false

  /** One item of a ruleset list: an import, a CSS at-rule or a ruleset. */
  protected open fun parseRulesetListItem(stopOnRBrace: Boolean): Boolean {
    // With stopOnRBrace it returns false at `}` without consuming it.
    if (stopOnRBrace && tokenType == CSS_RBRACE) return false
    // Imports are tried before the other at-rules and a ruleset last; the parse methods reached
    // here return false only when they consumed nothing.
    if (canStartImportList(tokenType) && parseImport()) return true
    if (parseCssAtRule()) return true
    return isRulesetStart() && parseRuleset()
  }

  protected fun parseSingleDeclarationInBlock(withPageMarginRules: Boolean, parseInlineCss: Boolean): Boolean =
    parseSingleDeclarationInBlock(withPageMarginRules, parseInlineCss, true, CssElementTypes.CSS_DECLARATION)

  /**
   * One item of a declaration block: an at-rule, a page-margin rule, a nested ruleset, or a
   * declaration done as elementType. A media feature (isMediaFeature) is only a declaration.
   */
  protected open fun parseSingleDeclarationInBlock(withPageMarginRules: Boolean, parseInlineCss: Boolean,
                                                   requirePropertyValue: Boolean, elementType: SyntaxElementType): Boolean {
    // In media-feature mode only a declaration is tried, so `(min-width: 10px)` is never taken for
    // a ruleset or an at-rule.
    if (!isMediaFeature) {
      if (withPageMarginRules && tokenType == CssElementTypes.CSS_PAGE_MARGIN_SYM) {
        return parseAtRuleWithBlock(CssElementTypes.CSS_PAGE_MARGIN_SYM, CssElementTypes.CSS_PAGE_MARGIN_RULE)
      }
      if (canStartImportList(tokenType) && parseImport()) return true
      if (parseCssAtRule()) return true
      // With parseInlineCss set, nested rulesets are not tried, so the item can only be a
      // declaration.
      if (!parseInlineCss && tryToParseRuleset()) return true
    }
    return parseDeclaration(requirePropertyValue, elementType)
  }

  private fun parseDeclaration(requirePropertyValue: Boolean, elementType: SyntaxElementType): Boolean {
    // A declaration starts at an identifier or at the `*` hack; anything else is left to the
    // caller.
    if (!isIdent() && tokenType != CSS_ASTERISK) return false
    val declaration = builder.mark()
    // Read before the name is consumed; with the `*` hack it is the text of the `*`.
    val propertyName = tokenText
    parsePropertyOfDeclaration()
    if (tokenType == CSS_COLON) {
      addToken()
      val offset = builder.currentOffset
      var valueParsed = true
      // Matches any name ending in `filter`, in any case, so `-ms-filter` takes the lenient path
      // too.
      if (propertyName != null && propertyName.endsWith("filter", ignoreCase = true)) {
        parseFilterTermList()
      }
      else {
        // A media feature's value also stops at the `)` that closes it.
        val stops = mutableListOf(CSS_SEMICOLON, CSS_RBRACE)
        if (isMediaFeature) stops.add(CSS_RPAREN)
        if (shouldIgnoreLbraceAfterDeclaration()) stops.add(CSS_LBRACE)
        // Set right before the list, which reads and clears it on entry, so the term lists nested
        // in the value never see it.
        isDeclarationValue = true
        valueParsed = parseTermList(true, false, *stops.toTypedArray())
        isDeclarationValue = false
      }
      // `!important` ends the term list, being in TERM_LIST_END_TOKENS, and is taken here.
      if (tokenType == CSS_IMPORTANT) {
        addToken()
      }
      else if (!valueParsed && requirePropertyValue && offset == builder.currentOffset) {
        createTermExpectedErrorElement()
      }
    }
    else if (requirePropertyValue) {
      addTokenOrError(CSS_COLON, "':'")
    }
    // Done even with errors inside: once the name is consumed the declaration counts as parsed.
    declaration.done(elementType)
    return true
  }

  /** The property name, with an optional `*` hack before it. */
  protected open fun parsePropertyOfDeclaration() {
    if (tokenType == CSS_ASTERISK) addSingleToken()
    addIdentOrError()
  }

  /** Value of a `…filter` property: read leniently, so IE `progid:…(a=b)` does not fail. */
  protected open fun parseFilterTermList() {
    // Non-strict, so unexpected tokens are taken into the list rather than closing it with an
    // error node.
    parseTermList(false, false, CSS_SEMICOLON, CSS_RBRACE)
  }

  // ---- rulesets and selectors ----

  protected open fun isRulesetStart(): Boolean = isSimpleSelectorStart() || SELECTORS_HIERARCHY_TOKENS.contains(tokenType)

  protected open fun isSimpleSelectorStart(): Boolean = isIdent() || SIMPLE_SELECTOR_START_TOKENS.contains(tokenType)

  /** Inside a block: parses a ruleset if a selector runs up to `{` here; else consumes nothing. */
  protected open fun tryToParseRuleset(): Boolean {
    // Scans ahead and rolls back, since `a:hover {` starts exactly like the declaration `a:
    // hover;`. Example: `color: red;` reaches `;` and is rolled back for parseDeclaration, while
    // `a:hover { }` reaches `{` and is parsed as a ruleset.
    if (!isRulesetStart()) return false
    val position = builder.mark()
    while (tokenType != null && tokenType != CSS_LBRACE && tokenType != CSS_SEMICOLON && tokenType != CSS_RBRACE) {
      builder.advanceLexer()
    }
    val atBlock = tokenType == CSS_LBRACE
    position.rollbackTo()
    return atBlock && parseRuleset()
  }

  /** `selectors { … }` → CSS_RULESET; false, consuming nothing, when neither is there. */
  protected fun parseRuleset(): Boolean {
    val ruleset = builder.mark()
    val offset = builder.currentOffset
    parseSelectorList()
    // Without `{`, an empty selector list rolls back to nothing; otherwise the tokens up to `{`,
    // `;` or `}` become one "'{' expected" error.
    if (tokenType != CSS_LBRACE) {
      if (offset == builder.currentOffset) {
        ruleset.rollbackTo()
        return false
      }
      val error = builder.mark()
      while (tokenType != null && tokenType != CSS_LBRACE && tokenType != CSS_SEMICOLON && tokenType != CSS_RBRACE) {
        builder.advanceLexer()
      }
      error.error(CssSyntaxBundle.message("parsing.error.opening.brace.expected"))
    }
    // Does nothing when no `{` is there; the ruleset is still closed.
    parseDeclarationBlock()
    ruleset.done(CssElementTypes.CSS_RULESET)
    // Called whether or not a block followed, so no `;` is required after a ruleset.
    onBlockDeclarationSeen()
    if (!isExpectedTokenAfterDeclarationBlock()) createErrorElement(CssSyntaxBundle.message("parsing.error.unexpected.token"))
    return true
  }

  /** `a > b, c` → CSS_SELECTOR_LIST of CSS_SELECTORs. */
  protected fun parseSelectorList(): Boolean {
    val selectorList = builder.mark()
    if (!parseSelector()) {
      // The empty error is left in place of the list, and false tells the caller nothing was
      // parsed.
      selectorList.drop()
      createErrorElement(CssSyntaxBundle.message("parsing.error.selector.expected"))
      return false
    }
    while (tokenType == CSS_COMMA) {
      addToken()
      // With the trailing comma allowed, `a, {` stops here without an error.
      if (tokenType == CSS_LBRACE && isTrailingCommaInSelectorListAllowed) break
      if (!parseSelector()) {
        createErrorElement(CssSyntaxBundle.message("parsing.error.selector.expected"))
        break
      }
    }
    selectorList.done(CssElementTypes.CSS_SELECTOR_LIST)
    return true
  }

  /** Compound selectors joined by combinators (or whitespace) → CSS_SELECTOR. */
  private fun parseSelector(): Boolean {
    // Whitespace between compounds needs no token: the next compound simply follows. Example: `> a
    // b ~ c` is one CSS_SELECTOR; a combinator must be followed by a compound, otherwise "Selector
    // expected" ends the selector.
    val selector = builder.mark()
    var parsed = false
    while (true) {
      if (SELECTORS_HIERARCHY_TOKENS.contains(tokenType)) {
        addSingleToken()
        val offset = builder.currentOffset
        parseSimpleSelector()
        if (offset == builder.currentOffset) {
          createErrorElement(CssSyntaxBundle.message("parsing.error.selector.expected"))
          break
        }
      }
      else {
        val offset = builder.currentOffset
        parseSimpleSelector()
        if (offset == builder.currentOffset) break
      }
      parsed = true
    }
    // Rolled back when no compound was read, so the caller sees nothing consumed.
    if (!parsed) {
      selector.rollbackTo()
      return false
    }
    selector.done(CssElementTypes.CSS_SELECTOR)
    return true
  }

  /** `ns|`, a type or `*`, then the suffixes → CSS_SIMPLE_SELECTOR; consumes nothing if none is there. */
  protected open fun parseSimpleSelector() {
    val simpleSelector = builder.mark()
    // rawLookup(1) means the `|` must be glued to the prefix for it to count as a namespace.
    if ((isIdent() || tokenType == CSS_ASTERISK) && rawLookup(1) == CSS_PIPE) {
      addSingleToken()
      addSingleToken()
    }
    else if (tokenType == CSS_PIPE) {
      addSingleToken()
    }
    var head = false
    if (tokenType == CSS_ASTERISK) {
      addSingleToken()
      head = true
    }
    else if (isIdent()) {
      addIdentOrError()
      head = true
    }
    val suffixes = parseSelectorSuffixList(head)
    // Rolled back when nothing was read, unless the token just before is a `|`, so `ns|` with
    // nothing after it stays a selector.
    if (!head && !suffixes && rawLookup(-1) != CSS_PIPE) {
      simpleSelector.rollbackTo()
      return
    }
    simpleSelector.done(CssElementTypes.CSS_SIMPLE_SELECTOR)
  }

  /**
   * Glued classes, ids, attributes and pseudos → CSS_SELECTOR_SUFFIX_LIST. After a head
   * (afterHead) even the first suffix must be glued to it.
   */
  protected fun parseSelectorSuffixList(afterHead: Boolean): Boolean {
    val suffixList = builder.mark()
    var parsed = false
    // Without a head the first suffix is tried wherever it is; after that, and after a head from
    // the first suffix on, only glued suffixes count. Example: in `a.b .c` the list of `a` holds
    // `.b`, and `.c` starts the next compound.
    while ((!parsed && !afterHead) || !hasWhitespaceBefore()) {
      if (!parseClass() && !parseIdSelector() && !parsePseudo() && !parseAttribute()) break
      parsed = true
    }
    if (parsed) suffixList.done(CssElementTypes.CSS_SELECTOR_SUFFIX_LIST) else suffixList.drop()
    return parsed
  }

  /** `.name` → CSS_CLASS. */
  protected open fun parseClass(): Boolean {
    if (tokenType != CSS_PERIOD) return false
    val cssClass = builder.mark()
    addToken()
    // For `.` followed by whitespace or a non-identifier the class node holds only the period and
    // an error.
    if (hasWhitespaceBefore() || !isIdent()) createErrorElement(CssSyntaxBundle.message("parsing.error.identifier.expected"))
    else addIdentOrError()
    cssClass.done(CssElementTypes.CSS_CLASS)
    return true
  }

  /** `#name` → CSS_ID_SELECTOR. */
  protected open fun parseIdSelector(): Boolean {
    if (tokenType != CSS_HASH) return false
    val idSelector = builder.mark()
    addToken()
    idSelector.done(CssElementTypes.CSS_ID_SELECTOR)
    return true
  }

  /** `[ns|attr op value i]` → CSS_ATTRIBUTE. */
  private fun parseAttribute(): Boolean {
    if (tokenType != CSS_LBRACKET) return false
    val attribute = builder.mark()
    addToken()
    // Uses lookAhead, unlike parseSimpleSelector, so inside brackets the prefix and `|` need not
    // be glued.
    if ((isIdent() || tokenType == CSS_ASTERISK) && lookAhead(1) == CSS_PIPE) {
      addSingleToken()
      addSingleToken()
    }
    else if (tokenType == CSS_PIPE) {
      addSingleToken()
    }
    addIdentOrError()
    if (ATTRIBUTE_OPERATORS.contains(tokenType)) {
      addToken()
      val rightSide = builder.mark()
      if (!parseCssString() && !(isIdent() && addIdentOrError())) {
        createErrorElement(CssSyntaxBundle.message("parsing.error.expected.string.or.identifier"))
      }
      rightSide.done(CssElementTypes.CSS_ATTRIBUTE_RSIDE)
      // The case flag is taken only as a CSS_IDENT whose text is `i` or `s`, in either case.
      if (tokenType == CSS_IDENT && ("i".equals(tokenText, true) || "s".equals(tokenText, true))) addToken()
    }
    if (tokenType == CSS_RBRACKET) addToken()
    else createErrorElement(CssSyntaxBundle.message("parsing.error.closing.bracket.expected"))
    attribute.done(CssElementTypes.CSS_ATTRIBUTE)
    return true
  }

  /** `:x`, `::x`, `:fn(…)` → CSS_PSEUDO_CLASS or CSS_PSEUDO_ELEMENT. */
  protected fun parsePseudo(): Boolean {
    if (tokenType != CSS_COLON) return false
    val pseudo = builder.mark()
    addSingleToken()
    var pseudoType = CssElementTypes.CSS_PSEUDO_CLASS
    // `::` makes a pseudo-element only when the second colon is glued to the first.
    if (tokenType == CSS_COLON && !hasWhitespaceBefore()) {
      addSingleToken()
      pseudoType = CssElementTypes.CSS_PSEUDO_ELEMENT
    }
    when {
      // `a: hover` has whitespace after the colon, so the pseudo node holds just the `:` and the
      // error.
      hasWhitespaceBefore() ->
        createErrorElement(CssSyntaxBundle.message("parsing.error.pseudo.element.or.pseudo.class.expected"))
      tokenType == CSS_FUNCTION_TOKEN -> parsePseudoFunction()
      isIdent() -> addIdentOrError()
      else -> createErrorElement(CssSyntaxBundle.message("parsing.error.pseudo.element.or.pseudo.class.expected"))
    }
    pseudo.done(pseudoType)
    return true
  }

  /** `fn(…)` after a colon: a selector list for :not(), :is() and the like, else its raw terms. */
  private fun parsePseudoFunction() {
    val function = builder.mark()
    val name = tokenText?.lowercase()
    addSingleToken()
    addLParenOrError()
    // The name is lowercased, so `:NOT(` takes the selector-list path too.
    if (name in SELECTOR_PSEUDO_FUNCTIONS) {
      parseSelectorList()
    }
    else if (tokenType != CSS_RPAREN) {
      val arguments = builder.mark()
      skipBalancedUntilRParen()
      arguments.done(CSS_TERM_LIST)
    }
    addRParenOrError()
    function.done(CSS_FUNCTION)
  }

  /** Consumes tokens up to the `)` that closes the current level (or the end), nested pairs included. */
  private fun skipBalancedUntilRParen() {
    // Example: from `a(b)c)`, the inner `(` raises depth to 1 and its `)` lowers it to 0, and the
    // loop returns before the final `)`, leaving it to the caller. Identifiers go through
    // addIdentOrError, so whatever that takes as one identifier is skipped as a unit.
    var depth = 0
    while (tokenType != null) {
      if (tokenType == CSS_RPAREN) {
        if (depth == 0) return
        depth--
      }
      else if (tokenType == CSS_LPAREN) depth++
      else if (isIdent()) {
        addIdentOrError()
        continue
      }
      builder.advanceLexer()
    }
  }

  // ---- values ----

  protected fun parseTermList(strict: Boolean, vararg stopElements: SyntaxElementType): Boolean =
    parseTermList(strict, false, *stopElements)

  /**
   * Terms separated by nothing, `,` or `/` → CSS_TERM_LIST, ending before a stop element or where
   * isTermListFinished (a declaration's value also before a `name:` that follows a missing `;`). An unexpected token is an error skipped up to the list's end when strict,
   * and otherwise taken into the list with a false result. True when terms and nothing unexpected
   * were read.
   */
  protected open fun parseTermList(strict: Boolean, nameValuePairSyntax: Boolean, vararg stopElements: SyntaxElementType): Boolean {
    val termList = builder.mark()
    val start = builder.currentOffset
    // Read and cleared on entry so that only this outermost list of a declaration's value applies
    // the `name:` check.
    val declarationValue = isDeclarationValue
    isDeclarationValue = false
    var parsed = false
    var failed = false
    while (tokenType != null && !tokenIn(stopElements)) {
      // Example: `color: red margin: 0` ends this list after `red`, since `margin` is followed by
      // `:`; the first term is exempt, as `parsed` is still false.
      if (declarationValue && parsed && isIdent() && lookAhead(1) == CSS_COLON) break
      // A `,` or `/` is accepted only after a first term; a leading one falls through to the
      // unexpected-token handling.
      if (parsed && (tokenType == CSS_COMMA || tokenType == CSS_SLASH)) {
        addToken()
        continue
      }
      if (_parseTerm(strict, nameValuePairSyntax)) {
        parsed = true
        continue
      }
      // A `)`, `]`, `;`, `}` or `!important` ends the list without an error even when the caller
      // did not list it as a stop.
      if (isTermListFinished(tokenType)) break
      // Strict: everything up to a stop, `{` or a list-ending token becomes one "Unexpected term"
      // error, and the list ends there.
      if (strict) {
        val error = builder.mark()
        while (tokenType != null && !tokenIn(stopElements) && tokenType != CSS_LBRACE && !isTermListFinished(tokenType)) {
          builder.advanceLexer()
        }
        error.error(CssSyntaxBundle.message("parsing.error.unexpected.term"))
        break
      }
      // Non-strict: the token is taken into the list and the result becomes false, but parsing
      // goes on.
      failed = true
      builder.advanceLexer()
    }
    // Dropped when nothing was consumed, so `: ;` or `()` leave no empty list.
    if (start == builder.currentOffset) termList.drop() else termList.done(CSS_TERM_LIST)
    return parsed && !failed
  }

  /** Whether type ends a value: the end, `;`, `}`, `)`, `]` or `!important`. */
  protected open fun isTermListFinished(type: SyntaxElementType?): Boolean = type == null || TERM_LIST_END_TOKENS.contains(type)

  /**
   * One primary term → CSS_TERM (a `[…]` list → CSS_BRACKETED_LIST): a number with its unit, a
   * string, a hash, `url()`, a function, a unicode range, IE `expression()` or an identifier
   * (`name=value` with nameValuePairSyntax). False, consuming nothing, at anything else.
   */
  protected open fun _parseTerm(strict: Boolean, nameValuePairSyntax: Boolean): Boolean {
    // Returns before the term marker is opened, so a bracketed list is not wrapped in CSS_TERM.
    if (tokenType == CSS_LBRACKET) {
      val bracketedList = builder.mark()
      addToken()
      if (tokenType != CSS_RBRACKET) parseTermList(true, false, CSS_RBRACKET)
      if (tokenType == CSS_RBRACKET) addToken()
      else createErrorElement(CssSyntaxBundle.message("parsing.error.closing.bracket.expected"))
      bracketedList.done(CssElementTypes.CSS_BRACKETED_LIST)
      return true
    }
    val term = builder.mark()
    val parsed = when {
      tokenType == CSS_NUMBER -> {
        val number = builder.mark()
        addToken()
        // rawLookup(-1) checks the number is the raw token right before, so `10px` is one
        // CSS_NUMBER_TERM while in `10 px` the `px` becomes a separate identifier term.
        if ((tokenType == CSS_IDENT || tokenType == CSS_PERCENT) && rawLookup(-1) == CSS_NUMBER) addSingleToken()
        number.done(CssElementTypes.CSS_NUMBER_TERM)
        true
      }
      tokenType == CssElementTypes.CSS_URI_START -> parseUri()
      tokenType == CSS_STRING_TOKEN -> parseCssString()
      tokenType == CSS_HASH || tokenType == CssElementTypes.CSS_UNICODE_RANGE -> {
        addToken()
        true
      }
      tokenType == CssElementTypes.CSS_EXPRESSION -> parseCssExpression()
      // A condition with a side effect: parseFunction consumes the whole call when it returns
      // true.
      parseFunction(strict) -> true
      isIdent() -> {
        addIdentOrError()
        // Example: with nameValuePairSyntax, `opacity=50` is one term holding the identifier, `=`
        // and the nested term; nothing usable after `=` gives "Term expected".
        if (nameValuePairSyntax && tokenType == CssElementTypes.CSS_EQ) {
          addToken()
          if (!_parseTerm(strict, false)) createTermExpectedErrorElement()
        }
        true
      }
      else -> false
    }
    // Dropped when no branch matched, so nothing is consumed.
    if (parsed) term.done(CSS_TERM) else term.drop()
    return parsed
  }

  /** IE `expression( … )` → CSS_EXPRESSION holding a CSS_EXPRESSION_PARAMETER. */
  private fun parseCssExpression(): Boolean {
    val expression = builder.mark()
    addToken()
    addLParenOrError()
    val parameter = builder.mark()
    // The parameter node holds the raw tokens up to the matching `)`.
    skipBalancedUntilRParen()
    parameter.done(CssElementTypes.CSS_EXPRESSION_PARAMETER)
    addRParenOrError()
    expression.done(CssElementTypes.CSS_EXPRESSION)
    return true
  }

  /** A string token → CSS_STRING. */
  protected open fun parseCssString(): Boolean {
    if (tokenType != CSS_STRING_TOKEN) return false
    val string = builder.mark()
    addToken()
    string.done(CssElementTypes.CSS_STRING)
    return true
  }

  /** `url( raw-url | content )` → CSS_URI. */
  protected fun parseUri(): Boolean {
    if (tokenType != CssElementTypes.CSS_URI_START) return false
    val uri = builder.mark()
    addToken()
    addLParenOrError()
    // A CSS_URL token is an unquoted url; otherwise parseUriContent must read a string, and
    // failing that the tokens up to `)`, `;` or `}` become one error.
    if (tokenType == CssElementTypes.CSS_URL) {
      addToken()
    }
    else if (!parseUriContent()) {
      val error = builder.mark()
      advanceUntil(CSS_RPAREN, CSS_SEMICOLON, CSS_RBRACE)
      error.error(CssSyntaxBundle.message("parsing.error.url.or.string.expected"))
    }
    addRParenOrError()
    uri.done(CssElementTypes.CSS_URI)
    return true
  }

  protected open fun parseUriContent(): Boolean = parseCssString()

  /** `name(args)` → CSS_FUNCTION; math functions and attr() get their own rules. */
  override fun parseFunction(strict: Boolean): Boolean {
    if (tokenType != CSS_FUNCTION_TOKEN) return false
    // calc() and attr() are tried first; attr() always uses a strict list, whatever strict says
    // here.
    if (parseFunctionAcceptingMathExpressions() || parseAttrFunction()) return true
    val function = builder.mark()
    addToken()
    addLParenOrError()
    // An empty `f()` gets no term list.
    if (tokenType != CSS_RPAREN) parseTermList(strict, false, CSS_RPAREN)
    addRParenOrError()
    function.done(CSS_FUNCTION)
    return true
  }

  /** `calc(…)`, vendor-prefixed too → CSS_FUNCTION with the mathParser's CSS_TERM_LIST. */
  protected fun parseFunctionAcceptingMathExpressions(): Boolean {
    // Only a name equal to calc once getElementNameWithoutVendorPrefix is applied reaches the math
    // parser here; any other function takes the generic path.
    if (tokenType != CSS_FUNCTION_TOKEN || lookAhead(1) != CSS_LPAREN) return false
    val name = tokenText ?: return false
    if (!CssVendorSpecificPropertyUtil.getElementNameWithoutVendorPrefix(name).equals("calc", ignoreCase = true)) return false
    val function = builder.mark()
    addToken()
    // The name and the `(` checked above are consumed together; the math parser stops before the
    // `)`.
    addToken()
    val termList = builder.mark()
    mathParser.parse()
    termList.done(CSS_TERM_LIST)
    addRParenOrError()
    function.done(CSS_FUNCTION)
    return true
  }

  /** `attr(name type?, fallback?)` → CSS_FUNCTION. */
  protected fun parseAttrFunction(): Boolean {
    if (tokenType != CSS_FUNCTION_TOKEN || !"attr".equals(tokenText, ignoreCase = true)) return false
    val function = builder.mark()
    addToken()
    addLParenOrError()
    if (tokenType != CSS_RPAREN) parseTermList(true, false, CSS_RPAREN)
    addRParenOrError()
    function.done(CSS_FUNCTION)
    return true
  }

  /**
   * The keyword tests compare text case-insensitively but require the exact CSS_IDENT type.
   */
  protected open fun isOrToken(): Boolean = tokenType == CSS_IDENT && "or".equals(tokenText, ignoreCase = true)

  protected open fun isAndToken(): Boolean = tokenType == CSS_IDENT && "and".equals(tokenText, ignoreCase = true)

  protected open fun isNotToken(): Boolean = tokenType == CSS_IDENT && "not".equals(tokenText, ignoreCase = true)

  // ---- at-rules ----

  /** The CSS at-rules other than imports; false, consuming nothing, elsewhere. */
  private fun parseCssAtRule(): Boolean = when (tokenType) {
    CssElementTypes.CSS_CHARSET_SYM -> parseCharset()
    CssElementTypes.CSS_NAMESPACE_SYM -> parseNamespaceList()
    CssElementTypes.CSS_MEDIA_SYM -> parseMedia()
    CssElementTypes.CSS_PAGE_SYM -> parsePage()
    CssElementTypes.CSS_KEYFRAMES_SYM -> parseKeyframes()
    CssElementTypes.CSS_SUPPORTS_SYM -> parseSupports()
    CssElementTypes.CSS_FONTFACE_SYM -> parseAtRuleWithBlock(CssElementTypes.CSS_FONTFACE_SYM, CssElementTypes.CSS_FONTFACE)
    CssElementTypes.CSS_VIEWPORT_SYM -> parseAtRuleWithBlock(CssElementTypes.CSS_VIEWPORT_SYM, CssElementTypes.CSS_VIEWPORT)
    CssElementTypes.CSS_COUNTER_STYLE_SYM -> parseAtRuleWithBlock(CssElementTypes.CSS_COUNTER_STYLE_SYM, CssElementTypes.CSS_COUNTER_STYLE_RULE)
    CssElementTypes.CSS_CUSTOM_PROPERTY_AT_RULE_SYM ->
      parseAtRuleWithBlock(CssElementTypes.CSS_CUSTOM_PROPERTY_AT_RULE_SYM, CssElementTypes.CSS_CUSTOM_PROPERTY_AT_RULE)
    CssElementTypes.CSS_FONT_PALETTE_VALUES_SYM ->
      parseAtRuleWithBlock(CssElementTypes.CSS_FONT_PALETTE_VALUES_SYM, CssElementTypes.CSS_FONT_PALETTE_VALUES)
    CssElementTypes.CSS_CONTAINER_SYM -> parseAtRuleWithBlock(CssElementTypes.CSS_CONTAINER_SYM, CssElementTypes.CSS_CONTAINER)
    CssElementTypes.CSS_LAYER_SYM -> parseAtRuleWithBlock(CssElementTypes.CSS_LAYER_SYM, CssElementTypes.CSS_LAYER)
    CssElementTypes.CSS_SCOPE_SYM -> parseAtRuleWithBlock(CssElementTypes.CSS_SCOPE_SYM, CssElementTypes.CSS_SCOPE_RULE)
    CssElementTypes.CSS_STARTING_STYLE_SYM ->
      parseAtRuleWithBlock(CssElementTypes.CSS_STARTING_STYLE_SYM, CssElementTypes.CSS_STARTING_STYLE)
    CssElementTypes.CSS_VIEW_TRANSITION_SYM ->
      parseAtRuleWithBlock(CssElementTypes.CSS_VIEW_TRANSITION_SYM, CssElementTypes.CSS_VIEW_TRANSITION)
    CssElementTypes.CSS_DOCUMENT_SYM -> parseAtRuleWithBlock(CssElementTypes.CSS_DOCUMENT_SYM, CssElementTypes.CSS_DOCUMENT_RULE)
    CssElementTypes.CSS_REGION_SYM -> parseAtRuleWithBlock(CssElementTypes.CSS_REGION_SYM, CssElementTypes.CSS_REGION_RULE)
    // Any at-keyword without a type of its own becomes a generic at-rule, so the ruleset list
    // never reports it as an unexpected token.
    CSS_ATKEYWORD -> parseAtRuleWithBlock(CSS_ATKEYWORD, CssElementTypes.CSS_GENERIC_AT_RULE)
    else -> false
  }

  /**
   * `@sym prelude { … }` or `@sym prelude;` → atRuleElementType; the prelude's tokens are kept as
   * they are and the block is collapsed.
   */
  private fun parseAtRuleWithBlock(atRuleSym: SyntaxElementType, atRuleElementType: SyntaxElementType): Boolean {
    if (tokenType != atRuleSym) return false
    val atRule = builder.mark()
    addToken()
    // The prelude is not parsed: identifiers go through addIdentOrError and everything else is
    // skipped as it is.
    while (tokenType != null && tokenType != CSS_LBRACE && tokenType != CSS_SEMICOLON && tokenType != CSS_RBRACE) {
      if (isIdent()) addIdentOrError() else builder.advanceLexer()
    }
    // `@layer a, b;` ends at its `;`; at `}` or at the end a "'{' expected" error is placed, but
    // the rule is still closed.
    if (parseDeclarationBlock()) onBlockDeclarationSeen()
    else if (tokenType == CSS_SEMICOLON) addToken()
    else createErrorElement(CssSyntaxBundle.message("parsing.error.opening.brace.expected"))
    atRule.done(atRuleElementType)
    return true
  }

  private fun parseCharset(): Boolean {
    val charset = builder.mark()
    addToken()
    if (!parseCssString()) createErrorElement(CssSyntaxBundle.message("parsing.error.url.or.string.expected"))
    addSemicolonUnlessBlockEnd()
    charset.done(CssElementTypes.CSS_CHARSET)
    return true
  }

  /**
   * Before `}` or at the end a missing `;` is not reported, as for the last item of a block.
   */
  private fun addSemicolonUnlessBlockEnd() {
    if (tokenType != null && tokenType != CSS_RBRACE) addSemicolonOrError()
  }

  /**
   * parseImport below still checks for CSS_IMPORT_SYM itself.
   */
  protected open fun canStartImportList(tokenType: SyntaxElementType?): Boolean = tokenType == CssElementTypes.CSS_IMPORT_SYM

  /** What follows `@import`: a `url()` or a string. */
  protected open fun parseImportReference(): Boolean = parseUri() || parseCssString()

  /** `@import ref [layer] [supports(…)] [media-list];` → CSS_IMPORT; false, consuming nothing, elsewhere. */
  protected open fun parseImport(): Boolean {
    if (tokenType != CssElementTypes.CSS_IMPORT_SYM) return false
    val import = builder.mark()
    addToken()
    if (!parseImportReference()) createErrorElement(CssSyntaxBundle.message("parsing.error.url.or.string.expected"))
    // `layer` is matched case-sensitively. Example: `@import "a.css" layer(base) supports(display:
    // grid) screen;` gives the reference, CSS_IMPORT_LAYER, CSS_SUPPORTS and a medium list, then
    // the `;`.
    if (tokenType == CSS_IDENT && "layer" == tokenText) {
      val layer = builder.mark()
      addToken()
      layer.done(CssElementTypes.CSS_IMPORT_LAYER)
    }
    else if (tokenType == CSS_FUNCTION_TOKEN && "layer" == tokenText) {
      val layer = builder.mark()
      addToken()
      addLParenOrError()
      skipBalancedUntilRParen()
      addRParenOrError()
      layer.done(CssElementTypes.CSS_IMPORT_LAYER)
    }
    if (isSupportsClause(tokenType, tokenText) && lookAhead(1) == CSS_LPAREN) {
      val supports = builder.mark()
      addToken()
      addToken()
      // Inside supports(…) either a condition or a bare declaration such as `display: grid` is
      // accepted.
      if (!parseSupportsCondition() && !parseDeclaration(true, CssElementTypes.CSS_DECLARATION)) {
        createErrorElement(CssSyntaxBundle.message("parsing.error.supports.condition.or.declaration.expected"))
      }
      addRParenOrError()
      supports.done(CssElementTypes.CSS_SUPPORTS)
    }
    // A medium list is parsed only when something comes before the `;` or `}`.
    if (tokenType != null && tokenType != CSS_SEMICOLON && tokenType != CSS_RBRACE) parseMediumList()
    addSemicolonUnlessBlockEnd()
    import.done(CssElementTypes.CSS_IMPORT)
    return true
  }

  /** A run of `@namespace prefix? (url|string);` → CSS_NAMESPACE_LIST; false, consuming nothing, elsewhere. */
  protected fun parseNamespaceList(): Boolean {
    if (tokenType != CssElementTypes.CSS_NAMESPACE_SYM) return false
    val namespaceList = builder.mark()
    // Consecutive @namespace rules are grouped in one list node.
    while (tokenType == CssElementTypes.CSS_NAMESPACE_SYM) {
      val namespace = builder.mark()
      addToken()
      if (tokenType == CSS_IDENT) addToken()
      if (!parseUri() && !parseCssString()) createErrorElement(CssSyntaxBundle.message("parsing.error.url.or.string.expected"))
      addSemicolonUnlessBlockEnd()
      namespace.done(CssElementTypes.CSS_NAMESPACE)
    }
    namespaceList.done(CssElementTypes.CSS_NAMESPACE_LIST)
    return true
  }

  /** `@media queries { … }` → CSS_MEDIA; false, consuming nothing, elsewhere. */
  protected fun parseMedia(): Boolean {
    if (tokenType != CssElementTypes.CSS_MEDIA_SYM) return false
    val media = builder.mark()
    addToken()
    // Always parsed, so `@media {` gets a "Media query expected" error before its block.
    parseMediumList()
    if (parseDeclarationBlock()) onBlockDeclarationSeen()
    else createErrorElement(CssSyntaxBundle.message("parsing.error.opening.brace.expected"))
    media.done(CssElementTypes.CSS_MEDIA)
    return true
  }

  private fun parseMediumList() {
    val mediumList = builder.mark()
    while (true) {
      if (!parseMediaQuery()) {
        createErrorElement(CssSyntaxBundle.message("parsing.error.media.query.expected"))
        break
      }
      if (tokenType != CSS_COMMA) break
      addToken()
    }
    mediumList.done(CssElementTypes.CSS_MEDIUM_LIST)
  }

  /** `[not|only] type [and expr…]` or `expr [and expr…]` → CSS_MEDIA_QUERY. */
  private fun parseMediaQuery(): Boolean {
    val mediaQuery = builder.mark()
    // A `not` or `only` prefix is consumed before the type; a rollback below removes it again.
    if (isNotToken() || tokenType == CSS_IDENT && "only".equals(tokenText, ignoreCase = true)) addToken()
    if (isCustomMediaQueryIdent(false)) {
      addCustomMediaQueryIdent()
      parseAndMediaExpressions()
    }
    else if (isIdent() && !isAndToken() && !isOrToken()) {
      addToken()
      parseAndMediaExpressions()
    }
    else if (!parseMediaExpressionList()) {
      // Rolled back, prefix included, so the caller can report "Media query expected" at the
      // original position.
      mediaQuery.rollbackTo()
      return false
    }
    mediaQuery.done(CssElementTypes.CSS_MEDIA_QUERY)
    return true
  }

  private fun parseAndMediaExpressions() {
    if (!isAndToken()) return
    addToken()
    if (!parseMediaExpressionList()) createErrorElement(CssSyntaxBundle.message("parsing.error.expression.list.expected"))
  }

  /** Media expressions joined by `and` / `or` → CSS_MEDIA_EXPRESSION_LIST. */
  private fun parseMediaExpressionList(): Boolean {
    val expressionList = builder.mark()
    if (!parseMediaExpression()) {
      expressionList.drop()
      return false
    }
    while (isAndToken() || isOrToken()) {
      addToken()
      if (!parseMediaExpression()) {
        createErrorElement(CssSyntaxBundle.message("parsing.error.media.expression.expected"))
        break
      }
    }
    expressionList.done(CssElementTypes.CSS_MEDIA_EXPRESSION_LIST)
    return true
  }

  /** `[not] ( feature[: value] )` → CSS_MEDIA_EXPRESSION, the feature a CSS_MEDIA_FEATURE. */
  private fun parseMediaExpression(): Boolean {
    val expression = builder.mark()
    if (isNotToken()) addToken()
    if (isCustomMediaQueryIdent(true)) {
      addCustomMediaQueryIdent()
    }
    else if (tokenType == CSS_LPAREN) {
      addToken()
      // A nested `((a) or (b))` or `(not (x))` is a nested expression list rather than a feature.
      if (tokenType == CSS_LPAREN || isNotToken()) {
        parseMediaExpressionList()
      }
      else {
        isMediaFeature = true
        // A feature that does not start with an identifier, such as `(400px …)`, gets "Media
        // feature expected", and its tokens up to `)` are then taken by the non-strict term list
        // below.
        if (!parseSingleDeclarationInBlock(false, false, false, CssElementTypes.CSS_MEDIA_FEATURE)) {
          createErrorElement(CssSyntaxBundle.message("parsing.error.media.feature.expected"))
        }
        isMediaFeature = false
        if (tokenType != CSS_RPAREN) parseTermList(false, false, CSS_RPAREN)
      }
      addRParenOrError()
    }
    else {
      expression.rollbackTo()
      return false
    }
    expression.done(CssElementTypes.CSS_MEDIA_EXPRESSION)
    return true
  }

  protected open fun isCustomMediaQueryIdent(insideMediaExpression: Boolean): Boolean = false

  protected open fun addCustomMediaQueryIdent(): Boolean = false

  /** `@page selectors { … }` → CSS_PAGE, its block a pageBlockElementType leaf. */
  private fun parsePage(): Boolean {
    val page = builder.mark()
    addToken()
    if (tokenType != CSS_LBRACE) {
      // A comma is consumed at the top of each pass, the first included, so a leading comma is
      // accepted.
      do {
        if (tokenType == CSS_COMMA) addToken()
        if (!parsePageSelector()) {
          createErrorElement(CssSyntaxBundle.message("parsing.error.page.selector.expected"))
          break
        }
      }
      while (tokenType == CSS_COMMA)
    }
    // Collapsed as a page block so that page-margin rules are allowed when it is reparsed.
    if (skipDeclarationBlockAndCollapse(pageBlockElementType)) onBlockDeclarationSeen()
    else createErrorElement(CssSyntaxBundle.message("parsing.error.opening.brace.expected"))
    page.done(CssElementTypes.CSS_PAGE)
    return true
  }

  /** `name`, `name:first`, `:left` … with each `:x` a CSS_PSEUDO_PAGE. */
  private fun parsePageSelector(): Boolean {
    var parsed = false
    if (isIdent()) {
      addIdentOrError()
      parsed = true
    }
    // After a name a pseudo page must be glued to it: in `@page a :first {`, the `:first` is not
    // read, and the missing block is then reported as "'{' expected".
    while (tokenType == CSS_COLON && (!parsed || !hasWhitespaceBefore())) {
      val pseudoPage = builder.mark()
      addToken()
      if (!hasWhitespaceBefore() && isIdent()) addIdentOrError()
      else createErrorElement(CssSyntaxBundle.message("parsing.error.identifier.expected"))
      pseudoPage.done(CssElementTypes.CSS_PSEUDO_PAGE)
      parsed = true
    }
    return parsed
  }

  /** `@keyframes name { keyframe rulesets }` → CSS_KEYFRAMES_RULE. */
  private fun parseKeyframes(): Boolean {
    val keyframes = builder.mark()
    addToken()
    if (!parseCssString()) addIdentOrError()
    // Unlike other at-rules the keyframes block is parsed in place; only the blocks of its
    // rulesets are collapsed.
    if (tokenType == CSS_LBRACE) {
      addToken()
      while (tokenType != null && tokenType != CSS_RBRACE) {
        // A token that starts no keyframes ruleset becomes an error node, so the loop always
        // advances.
        if (!parseKeyframesRuleset()) addTokenAsError("parsing.error.keyframes.selector.expected")
      }
      addTokenOrError(CSS_RBRACE, "'}'")
      onBlockDeclarationSeen()
    }
    else {
      createErrorElement(CssSyntaxBundle.message("parsing.error.opening.brace.expected"))
    }
    keyframes.done(CssElementTypes.CSS_KEYFRAMES_RULE)
    return true
  }

  /**
   * `from, 50% { … }` → CSS_RULESET > CSS_SELECTOR_LIST > CSS_SELECTOR > CSS_KEYFRAMES_SELECTOR;
   * false, consuming nothing, unless selectors and `{` are there.
   */
  protected open fun parseKeyframesRuleset(): Boolean {
    if (tokenType != CSS_NUMBER && !isIdent()) return false
    val ruleset = builder.mark()
    val selectorList = builder.mark()
    while (true) {
      val selector = builder.mark()
      val keyframesSelector = builder.mark()
      if (tokenType == CSS_NUMBER) {
        addToken()
        // A number needs a `%`: `50 {` gives "'%' expected" and goes on.
        addTokenOrError(CSS_PERCENT, "'%'")
      }
      else if (isIdent()) {
        addIdentOrError()
      }
      else {
        keyframesSelector.drop()
        selector.drop()
        createErrorElement(CssSyntaxBundle.message("parsing.error.keyframes.selector.expected"))
        break
      }
      keyframesSelector.done(CssElementTypes.CSS_KEYFRAMES_SELECTOR)
      selector.done(CssElementTypes.CSS_SELECTOR)
      if (tokenType != CSS_COMMA) break
      addToken()
    }
    // Without `{` the whole attempt is rolled back, and the caller turns the first token into an
    // error.
    if (tokenType != CSS_LBRACE) {
      ruleset.rollbackTo()
      return false
    }
    selectorList.done(CssElementTypes.CSS_SELECTOR_LIST)
    parseDeclarationBlock()
    ruleset.done(CssElementTypes.CSS_RULESET)
    return true
  }

  /** `@supports condition { … }` → CSS_SUPPORTS. */
  private fun parseSupports(): Boolean {
    val supports = builder.mark()
    addToken()
    // A missing condition is reported, and the block is still collapsed if it is there.
    if (!parseSupportsCondition()) createErrorElement(CssSyntaxBundle.message("parsing.error.supports.condition.expected"))
    if (parseDeclarationBlock()) onBlockDeclarationSeen()
    else createErrorElement(CssSyntaxBundle.message("parsing.error.opening.brace.expected"))
    supports.done(CssElementTypes.CSS_SUPPORTS)
    return true
  }

  /**
   * `not c`, or conditions in parentheses joined by `and` / `or` → CSS_SUPPORTS_CONDITION or one
   * of the list types; false, consuming nothing, when none starts here.
   */
  private fun parseSupportsCondition(): Boolean {
    val condition = builder.mark()
    if (isNotToken()) {
      addToken()
      if (!parseSupportsInParens()) createErrorElement(CssSyntaxBundle.message("parsing.error.supports.condition.expected"))
      condition.done(CssElementTypes.CSS_SUPPORTS_CONDITION)
      return true
    }
    if (!parseSupportsInParens()) {
      condition.drop()
      return false
    }
    val and = isAndToken()
    if (!and && !isOrToken()) {
      condition.done(CssElementTypes.CSS_SUPPORTS_CONDITION)
      return true
    }
    while (isAndToken() || isOrToken()) {
      // The first operator fixes the list kind. Example: `(a) and (b) or (c)` wraps the `or` in an
      // "'and' expected" error, still parses `(c)`, and closes a CSS_SUPPORTS_CONDITION_AND_LIST.
      if (and != isAndToken()) {
        addTokenAsError(if (and) "parsing.error.and.expected" else "parsing.error.or.expected")
      }
      else {
        addToken()
      }
      if (!parseSupportsInParens()) {
        createErrorElement(CssSyntaxBundle.message("parsing.error.supports.condition.expected"))
        break
      }
    }
    condition.done(if (and) CssElementTypes.CSS_SUPPORTS_CONDITION_AND_LIST else CssElementTypes.CSS_SUPPORTS_CONDITION_OR_LIST)
    return true
  }

  /** `( condition | declaration )`, or a function such as `selector(…)`. */
  private fun parseSupportsInParens(): Boolean {
    if (tokenType == CSS_FUNCTION_TOKEN) {
      val function = builder.mark()
      val name = tokenText
      addToken()
      addLParenOrError()
      // `selector(a > b)` is parsed as a selector list; any other function's arguments are skipped
      // with balanced parentheses.
      if ("selector".equals(name, ignoreCase = true)) parseSelectorList() else skipBalancedUntilRParen()
      addRParenOrError()
      function.done(CSS_FUNCTION)
      return true
    }
    if (tokenType != CSS_LPAREN) return false
    // The parentheses get no node of their own: they belong to the enclosing condition.
    addToken()
    if (!parseSupportsCondition() && !parseDeclaration(true, CssElementTypes.CSS_DECLARATION)) {
      // Anything neither a condition nor a declaration becomes one error up to the matching `)`.
      val error = builder.mark()
      skipBalancedUntilRParen()
      error.error(CssSyntaxBundle.message("parsing.error.supports.condition.expected"))
    }
    addRParenOrError()
    return true
  }

  companion object {
    /** The combinators between compound selectors. */
    @JvmField
    val SELECTORS_HIERARCHY_TOKENS: SyntaxElementTypeSet = syntaxElementTypeSetOf(CSS_GT, CSS_PLUS, CSS_TILDA)

    /**
     * Tokens besides identifiers that can start a compound selector; `:` is one of them, which is
     * why tryToParseRuleset has to scan ahead.
     */
    private val SIMPLE_SELECTOR_START_TOKENS = syntaxElementTypeSetOf(CSS_ASTERISK, CSS_HASH, CSS_PERIOD, CSS_COLON, CSS_LBRACKET, CSS_PIPE)

    private val ATTRIBUTE_OPERATORS = syntaxElementTypeSetOf(CssElementTypes.CSS_EQ, CssElementTypes.CSS_BEGINS_WITH,
                                                             CssElementTypes.CSS_ENDS_WITH, CssElementTypes.CSS_CONTAINS,
                                                             CssElementTypes.CSS_INCLUDES, CssElementTypes.CSS_DASHMATCH)

    /**
     * Ends every term list, whatever stop elements its caller passed.
     */
    private val TERM_LIST_END_TOKENS = syntaxElementTypeSetOf(CSS_SEMICOLON, CSS_RBRACE, CSS_RPAREN, CSS_RBRACKET, CSS_IMPORTANT)

    /**
     * Stored lowercase, as parsePseudoFunction lowercases the name before the lookup.
     */
    private val SELECTOR_PSEUDO_FUNCTIONS = setOf("not", "is", "where", "has", "matches", "any", "-moz-any", "-webkit-any",
                                                  "host", "host-context", "slotted", "cue")
  }
}
