/*
 * Creates the CSS token and node types once, as fields of one object; all but CSS_BAD_CHARACTER
 * come from CssElementType, so they carry no lazy parser and their nodes are built in place by
 * whatever parser meets them. CssParser and CssMathParser compare the current token with the token
 * fields and close their markers with the node fields, so a type added here does nothing until a
 * lexer emits it or a parser closes a marker with it. The sets at the end group whitespace,
 * comment and operator tokens; the first two feed CssParser's gluing checks and its comment
 * binder.
 */
package fleet.com.intellij.lang.css.syntax

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.SyntaxElementTypeSet
import com.intellij.platform.syntax.element.SyntaxTokenTypes
import com.intellij.platform.syntax.syntaxElementTypeSetOf

/**
 * A null lazyParser gives an ordinary element type that is parsed in place.
 */
public fun CssElementType(debugName: String): SyntaxElementType = SyntaxElementType(debugName, null)

/**
 * The CSS token types the lexers emit and the node types the parsers build. Sass and SCSS reuse
 * them by identity, so this object must not refer to their types.
 */
@Suppress("PropertyName")
object CssElementTypes {
  // Tokens
  @JvmField val CSS_AMPERSAND: SyntaxElementType = CssElementType("CSS_AMPERSAND")
  // The parser takes it as the universal selector, as a namespace wildcard before a glued `|`, as
  // the hack before a property name, and as multiplication inside calc().
  @JvmField val CSS_ASTERISK: SyntaxElementType = CssElementType("CSS_ASTERISK")
  // An at-keyword with no type of its own: parseCssAtRule turns it into CSS_GENERIC_AT_RULE,
  // keeping its prelude as raw tokens and collapsing its block.
  @JvmField val CSS_ATKEYWORD: SyntaxElementType = CssElementType("CSS_ATKEYWORD")
  /**
   * The same object as SyntaxTokenTypes.BAD_CHARACTER, so both checks match the lexers' bad character.
   */
  @JvmField val CSS_BAD_CHARACTER: SyntaxElementType = SyntaxTokenTypes.BAD_CHARACTER
  // An attribute-match operator, in both the parser's ATTRIBUTE_OPERATORS and OPERATORS below; the
  // same holds for CSS_CONTAINS, CSS_DASHMATCH, CSS_ENDS_WITH, CSS_EQ and CSS_INCLUDES.
  @JvmField val CSS_BEGINS_WITH: SyntaxElementType = CssElementType("CSS_BEGINS_WITH")
  // The lazy stylesheet root checks for it before its ruleset list; it must be followed by a
  // string and a `;`.
  @JvmField val CSS_CHARSET_SYM: SyntaxElementType = CssElementType("CSS_CHARSET_SYM")
  // Ends a property name in a declaration, and starts a pseudo-class, a pseudo-element (two glued
  // colons) or a pseudo page after @page.
  @JvmField val CSS_COLON: SyntaxElementType = CssElementType("CSS_COLON")
  /** A block comment, between slash-star and star-slash. */
  @JvmField val CSS_COMMENT: SyntaxElementType = CssElementType("CSS_COMMENT")
  // Separates selectors, media queries, page and keyframe selectors, and the terms of a value; in
  // a term list it is accepted only after a first term.
  @JvmField val CSS_COMMA: SyntaxElementType = CssElementType("CSS_COMMA")
  // Like the other at-rule keywords passed to parseAtRuleWithBlock, its prelude is kept as raw
  // tokens up to `{`, `;` or `}`.
  @JvmField val CSS_CONTAINER_SYM: SyntaxElementType = CssElementType("CSS_CONTAINER_SYM")
  @JvmField val CSS_CONTAINS: SyntaxElementType = CssElementType("CSS_CONTAINS")
  @JvmField val CSS_COUNTER_STYLE_SYM: SyntaxElementType = CssElementType("CSS_COUNTER_STYLE_SYM")
  @JvmField val CSS_CUSTOM_PROPERTY_AT_RULE_SYM: SyntaxElementType = CssElementType("CSS_CUSTOM_PROPERTY_AT_RULE_SYM")
  @JvmField val CSS_DASHMATCH: SyntaxElementType = CssElementType("CSS_DASHMATCH")
  @JvmField val CSS_DOCUMENT_SYM: SyntaxElementType = CssElementType("CSS_DOCUMENT_SYM")
  @JvmField val CSS_ENDS_WITH: SyntaxElementType = CssElementType("CSS_ENDS_WITH")
  @JvmField val CSS_EQ: SyntaxElementType = CssElementType("CSS_EQ")
  @JvmField val CSS_FONTFACE_SYM: SyntaxElementType = CssElementType("CSS_FONTFACE_SYM")
  @JvmField val CSS_FONT_PALETTE_VALUES_SYM: SyntaxElementType = CssElementType("CSS_FONT_PALETTE_VALUES_SYM")
  // A function name without its `(`: the parser expects a separate CSS_LPAREN next, and checks for
  // it with lookAhead(1) before taking the calc() path.
  @JvmField val CSS_FUNCTION_TOKEN: SyntaxElementType = CssElementType("CSS_FUNCTION_TOKEN")
  @JvmField val CSS_GE: SyntaxElementType = CssElementType("CSS_GE")
  // A child combinator in selectors; with CSS_PLUS and CSS_TILDA it makes up
  // SELECTORS_HIERARCHY_TOKENS.
  @JvmField val CSS_GT: SyntaxElementType = CssElementType("CSS_GT")
  // One token either way: an id selector in a selector, or a term on its own in a value.
  @JvmField val CSS_HASH: SyntaxElementType = CssElementType("CSS_HASH")
  // The base parser's isIdent accepts only this type; the and/or/not/only keywords, units after a
  // number and the import `layer` are tested against it directly, so they ignore an isIdent
  // override.
  @JvmField val CSS_IDENT: SyntaxElementType = CssElementType("CSS_IDENT")
  // Ends a term list, being in TERM_LIST_END_TOKENS, and is then consumed by the declaration after
  // its value.
  @JvmField val CSS_IMPORTANT: SyntaxElementType = CssElementType("CSS_IMPORTANT")
  @JvmField val CSS_IMPORT_SYM: SyntaxElementType = CssElementType("CSS_IMPORT_SYM")
  @JvmField val CSS_INCLUDES: SyntaxElementType = CssElementType("CSS_INCLUDES")
  @JvmField val CSS_KEYFRAMES_SYM: SyntaxElementType = CssElementType("CSS_KEYFRAMES_SYM")
  @JvmField val CSS_KEYWORD: SyntaxElementType = CssElementType("CSS_KEYWORD")
  @JvmField val CSS_LAYER_SYM: SyntaxElementType = CssElementType("CSS_LAYER_SYM")
  // While a stylesheet is parsed the parser never enters a `{…}` block: it counts braces up to the
  // matching CSS_RBRACE and collapses the tokens into one lazy leaf.
  @JvmField val CSS_LBRACE: SyntaxElementType = CssElementType("CSS_LBRACE")
  @JvmField val CSS_LBRACKET: SyntaxElementType = CssElementType("CSS_LBRACKET")
  @JvmField val CSS_LE: SyntaxElementType = CssElementType("CSS_LE")
  @JvmField val CSS_LPAREN: SyntaxElementType = CssElementType("CSS_LPAREN")
  @JvmField val CSS_LT: SyntaxElementType = CssElementType("CSS_LT")
  @JvmField val CSS_MEDIA_SYM: SyntaxElementType = CssElementType("CSS_MEDIA_SYM")
  @JvmField val CSS_MINUS: SyntaxElementType = CssElementType("CSS_MINUS")
  @JvmField val CSS_NAMESPACE_SYM: SyntaxElementType = CssElementType("CSS_NAMESPACE_SYM")
  // A number without its unit: a CSS_IDENT or CSS_PERCENT glued to it is taken into the same
  // CSS_NUMBER_TERM.
  @JvmField val CSS_NUMBER: SyntaxElementType = CssElementType("CSS_NUMBER")
  // Accepted only inside a page block, which the parser parses with page-margin rules enabled.
  @JvmField val CSS_PAGE_MARGIN_SYM: SyntaxElementType = CssElementType("CSS_PAGE_MARGIN_SYM")
  // The block after it collapses into pageBlockElementType rather than the declaration block type.
  @JvmField val CSS_PAGE_SYM: SyntaxElementType = CssElementType("CSS_PAGE_SYM")
  // Required after a number in a keyframes selector; elsewhere a unit when glued to a number.
  @JvmField val CSS_PERCENT: SyntaxElementType = CssElementType("CSS_PERCENT")
  // Starts a class selector; an identifier must follow with no whitespace.
  @JvmField val CSS_PERIOD: SyntaxElementType = CssElementType("CSS_PERIOD")
  // Namespace separator in type and attribute selectors; a leading `|` stands for no namespace.
  @JvmField val CSS_PIPE: SyntaxElementType = CssElementType("CSS_PIPE")
  // The adjacent-sibling combinator in selectors and addition inside calc().
  @JvmField val CSS_PLUS: SyntaxElementType = CssElementType("CSS_PLUS")
  @JvmField val CSS_RBRACE: SyntaxElementType = CssElementType("CSS_RBRACE")
  @JvmField val CSS_RBRACKET: SyntaxElementType = CssElementType("CSS_RBRACKET")
  @JvmField val CSS_REGION_SYM: SyntaxElementType = CssElementType("CSS_REGION_SYM")
  @JvmField val CSS_RPAREN: SyntaxElementType = CssElementType("CSS_RPAREN")
  @JvmField val CSS_SCOPE_SYM: SyntaxElementType = CssElementType("CSS_SCOPE_SYM")
  // Ends an item; a run of them between items is consumed with no node.
  @JvmField val CSS_SEMICOLON: SyntaxElementType = CssElementType("CSS_SEMICOLON")
  // A term separator in values and division inside calc().
  @JvmField val CSS_SLASH: SyntaxElementType = CssElementType("CSS_SLASH")
  @JvmField val CSS_STARTING_STYLE_SYM: SyntaxElementType = CssElementType("CSS_STARTING_STYLE_SYM")
  // Wrapped by parseCssString into a CSS_STRING node.
  @JvmField val CSS_STRING_TOKEN: SyntaxElementType = CssElementType("CSS_STRING_TOKEN")
  @JvmField val CSS_SUPPORTS_SYM: SyntaxElementType = CssElementType("CSS_SUPPORTS_SYM")
  @JvmField val CSS_TILDA: SyntaxElementType = CssElementType("CSS_TILDA")
  // Taken as a complete term, like CSS_HASH.
  @JvmField val CSS_UNICODE_RANGE: SyntaxElementType = CssElementType("CSS_UNICODE_RANGE")
  // Opens url(): the parser then expects CSS_LPAREN, then a CSS_URL token or a string.
  @JvmField val CSS_URI_START: SyntaxElementType = CssElementType("CSS_URI_START")
  @JvmField val CSS_URL: SyntaxElementType = CssElementType("CSS_URL")
  @JvmField val CSS_VIEWPORT_SYM: SyntaxElementType = CssElementType("CSS_VIEWPORT_SYM")
  @JvmField val CSS_VIEW_TRANSITION_SYM: SyntaxElementType = CssElementType("CSS_VIEW_TRANSITION_SYM")
  // The only member of WHITESPACES; hasWhitespaceBefore tests the raw previous token against it.
  @JvmField val CSS_WHITE_SPACE: SyntaxElementType = CssElementType("CSS_WHITE_SPACE")

  // Token and node at once: the expression keyword and the expression it opens
  @JvmField val CSS_EXPRESSION: SyntaxElementType = CssElementType("CSS_EXPRESSION")

  // Nodes
  @JvmField val CSS_ATTRIBUTE: SyntaxElementType = CssElementType("CSS_ATTRIBUTE")
  // The value after an attribute operator: a string or an identifier, with an error node inside
  // when neither is there.
  @JvmField val CSS_ATTRIBUTE_RSIDE: SyntaxElementType = CssElementType("CSS_ATTRIBUTE_RSIDE")
  // A `[…]` value; it is not wrapped in a CSS_TERM, and its content is a strict term list.
  @JvmField val CSS_BRACKETED_LIST: SyntaxElementType = CssElementType("CSS_BRACKETED_LIST")
  @JvmField val CSS_CHARSET: SyntaxElementType = CssElementType("CSS_CHARSET")
  @JvmField val CSS_CLASS: SyntaxElementType = CssElementType("CSS_CLASS")
  @JvmField val CSS_CONTAINER: SyntaxElementType = CssElementType("CSS_CONTAINER")
  @JvmField val CSS_COUNTER_STYLE_RULE: SyntaxElementType = CssElementType("CSS_COUNTER_STYLE_RULE")
  @JvmField val CSS_CUSTOM_PROPERTY_AT_RULE: SyntaxElementType = CssElementType("CSS_CUSTOM_PROPERTY_AT_RULE")
  // Also the node of a bare declaration inside supports(…) and inside a @supports parenthesis.
  @JvmField val CSS_DECLARATION: SyntaxElementType = CssElementType("CSS_DECLARATION")
  @JvmField val CSS_DOCUMENT_RULE: SyntaxElementType = CssElementType("CSS_DOCUMENT_RULE")
  @JvmField val CSS_EXPRESSION_PARAMETER: SyntaxElementType = CssElementType("CSS_EXPRESSION_PARAMETER")
  @JvmField val CSS_FONTFACE: SyntaxElementType = CssElementType("CSS_FONTFACE")
  @JvmField val CSS_FONT_PALETTE_VALUES: SyntaxElementType = CssElementType("CSS_FONT_PALETTE_VALUES")
  @JvmField val CSS_FUNCTION: SyntaxElementType = CssElementType("CSS_FUNCTION")
  // Any at-rule whose keyword lexes as CSS_ATKEYWORD.
  @JvmField val CSS_GENERIC_AT_RULE: SyntaxElementType = CssElementType("CSS_GENERIC_AT_RULE")
  @JvmField val CSS_ID_SELECTOR: SyntaxElementType = CssElementType("CSS_ID_SELECTOR")
  @JvmField val CSS_IMPORT: SyntaxElementType = CssElementType("CSS_IMPORT")
  // Either a bare `layer` identifier or a `layer(…)` function, skipped with balanced parentheses.
  @JvmField val CSS_IMPORT_LAYER: SyntaxElementType = CssElementType("CSS_IMPORT_LAYER")
  @JvmField val CSS_IMPORT_PREFIX: SyntaxElementType = CssElementType("CSS_IMPORT_PREFIX")
  @JvmField val CSS_IMPORT_SOURCE: SyntaxElementType = CssElementType("CSS_IMPORT_SOURCE")
  @JvmField val CSS_IMPORT_THEME: SyntaxElementType = CssElementType("CSS_IMPORT_THEME")
  @JvmField val CSS_KEYFRAMES_RULE: SyntaxElementType = CssElementType("CSS_KEYFRAMES_RULE")
  @JvmField val CSS_KEYFRAMES_SELECTOR: SyntaxElementType = CssElementType("CSS_KEYFRAMES_SELECTOR")
  @JvmField val CSS_LAYER: SyntaxElementType = CssElementType("CSS_LAYER")
  @JvmField val CSS_MEDIA: SyntaxElementType = CssElementType("CSS_MEDIA")
  @JvmField val CSS_MEDIA_EXPRESSION: SyntaxElementType = CssElementType("CSS_MEDIA_EXPRESSION")
  @JvmField val CSS_MEDIA_EXPRESSION_LIST: SyntaxElementType = CssElementType("CSS_MEDIA_EXPRESSION_LIST")
  // A declaration built while isMediaFeature is set, so `(color)` without a value is still a
  // feature.
  @JvmField val CSS_MEDIA_FEATURE: SyntaxElementType = CssElementType("CSS_MEDIA_FEATURE")
  @JvmField val CSS_MEDIA_QUERY: SyntaxElementType = CssElementType("CSS_MEDIA_QUERY")
  @JvmField val CSS_MEDIUM_LIST: SyntaxElementType = CssElementType("CSS_MEDIUM_LIST")
  @JvmField val CSS_NAMESPACE: SyntaxElementType = CssElementType("CSS_NAMESPACE")
  @JvmField val CSS_NAMESPACE_LIST: SyntaxElementType = CssElementType("CSS_NAMESPACE_LIST")
  // A number plus its glued unit or `%`, from both term parsing and calc().
  @JvmField val CSS_NUMBER_TERM: SyntaxElementType = CssElementType("CSS_NUMBER_TERM")
  @JvmField val CSS_PAGE: SyntaxElementType = CssElementType("CSS_PAGE")
  @JvmField val CSS_PAGE_MARGIN_RULE: SyntaxElementType = CssElementType("CSS_PAGE_MARGIN_RULE")
  @JvmField val CSS_PROPERTY_NAME: SyntaxElementType = CssElementType("CSS_PROPERTY_NAME")
  @JvmField val CSS_PROPERTY_VALUE: SyntaxElementType = CssElementType("CSS_PROPERTY_VALUE")
  @JvmField val CSS_PSEUDO_CLASS: SyntaxElementType = CssElementType("CSS_PSEUDO_CLASS")
  @JvmField val CSS_PSEUDO_ELEMENT: SyntaxElementType = CssElementType("CSS_PSEUDO_ELEMENT")
  @JvmField val CSS_PSEUDO_PAGE: SyntaxElementType = CssElementType("CSS_PSEUDO_PAGE")
  @JvmField val CSS_REGION_RULE: SyntaxElementType = CssElementType("CSS_REGION_RULE")
  // Also the node of a keyframes ruleset such as `from, 50% { … }`.
  @JvmField val CSS_RULESET: SyntaxElementType = CssElementType("CSS_RULESET")
  // Holds a stylesheet's top-level items; its left edge is bound at the first comment before them.
  @JvmField val CSS_RULESET_LIST: SyntaxElementType = CssElementType("CSS_RULESET_LIST")
  @JvmField val CSS_SCOPE_RULE: SyntaxElementType = CssElementType("CSS_SCOPE_RULE")
  @JvmField val CSS_SELECTOR: SyntaxElementType = CssElementType("CSS_SELECTOR")
  @JvmField val CSS_SELECTOR_LIST: SyntaxElementType = CssElementType("CSS_SELECTOR_LIST")
  // Only suffixes glued together, such as `.a#b:hover`; whitespace ends the list.
  @JvmField val CSS_SELECTOR_SUFFIX_LIST: SyntaxElementType = CssElementType("CSS_SELECTOR_SUFFIX_LIST")
  @JvmField val CSS_SIMPLE_SELECTOR: SyntaxElementType = CssElementType("CSS_SIMPLE_SELECTOR")
  @JvmField val CSS_STARTING_STYLE: SyntaxElementType = CssElementType("CSS_STARTING_STYLE")
  @JvmField val CSS_STRING: SyntaxElementType = CssElementType("CSS_STRING")
  @JvmField val CSS_SUPPORTS: SyntaxElementType = CssElementType("CSS_SUPPORTS")
  @JvmField val CSS_SUPPORTS_CONDITION: SyntaxElementType = CssElementType("CSS_SUPPORTS_CONDITION")
  @JvmField val CSS_SUPPORTS_CONDITION_AND_LIST: SyntaxElementType = CssElementType("CSS_SUPPORTS_CONDITION_AND_LIST")
  @JvmField val CSS_SUPPORTS_CONDITION_OR_LIST: SyntaxElementType = CssElementType("CSS_SUPPORTS_CONDITION_OR_LIST")
  @JvmField val CSS_SUPPORTS_CONDITION_UNKNOWN_LIST: SyntaxElementType = CssElementType("CSS_SUPPORTS_CONDITION_UNKNOWN_LIST")
  @JvmField val CSS_TAG_NAME: SyntaxElementType = CssElementType("CSS_TAG_NAME")
  // One primary value term; a number's CSS_NUMBER_TERM, a string's CSS_STRING and a function's
  // CSS_FUNCTION are nested in it.
  @JvmField val CSS_TERM: SyntaxElementType = CssElementType("CSS_TERM")
  // Also built around calc() content and around the raw arguments of a pseudo-class function.
  @JvmField val CSS_TERM_LIST: SyntaxElementType = CssElementType("CSS_TERM_LIST")
  @JvmField val CSS_UNIT: SyntaxElementType = CssElementType("CSS_UNIT")
  @JvmField val CSS_URI: SyntaxElementType = CssElementType("CSS_URI")
  @JvmField val CSS_VIEWPORT: SyntaxElementType = CssElementType("CSS_VIEWPORT")
  @JvmField val CSS_VIEW_TRANSITION: SyntaxElementType = CssElementType("CSS_VIEW_TRANSITION")

  // CssParser's default commentTokenTypes, read by its comment binder and by
  // previousSignificantTokenType.
  @JvmField val COMMENTS: SyntaxElementTypeSet = syntaxElementTypeSetOf(CSS_COMMENT)

  // Shared with CssSyntaxDefinition, so the builder's skipped whitespace and the gluing checks
  // agree.
  @JvmField val WHITESPACES: SyntaxElementTypeSet = syntaxElementTypeSetOf(CSS_WHITE_SPACE)

  /**
   * Attribute matches and selector combinators. Sass adds arithmetic and comparison to its own set.
   */
  @JvmField
  val OPERATORS: SyntaxElementTypeSet = syntaxElementTypeSetOf(CSS_EQ, CSS_BEGINS_WITH, CSS_ENDS_WITH, CSS_CONTAINS, CSS_INCLUDES,
                                                               CSS_DASHMATCH, CSS_GT, CSS_PLUS, CSS_TILDA)
}
