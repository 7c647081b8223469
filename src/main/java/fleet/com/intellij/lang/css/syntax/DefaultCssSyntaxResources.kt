/*
 * Gives the English text of each message key that CssParser and CssMathParser pass to
 * CssSyntaxBundle.message. Only "parsing.error.0.expected" has a placeholder: addTokenOrError
 * fills {0} with an already quoted token, so "'}'" gives "'}' expected". Because a text is used as
 * a MessageFormat pattern once parameters are passed, single quotes in a pattern act as quoting
 * there; a text such as "'and' expected" keeps its quotes only while callers pass no parameters
 * with its key.
 */
package fleet.com.intellij.lang.css.syntax

/**
 * Built-in English texts for the CSS syntax messages, handed by CssSyntaxBundle to its
 * ResourceBundle as the default mapping. Texts are MessageFormat patterns, applied only when a
 * call passes parameters.
 */
object DefaultCssSyntaxResources {
  /**
   * A key renamed in a CssSyntaxBundle.message call has to be renamed here as well for its
   * built-in text to be found.
   */
  val mappings: Map<String, String> = mapOf(
    "css.identifier" to "identifier",
    "parsing.error.0.expected" to "{0} expected",
    "parsing.error.and.expected" to "'and' expected",
    "parsing.error.and.or.or.expected" to "'and' or 'or' expected",
    "parsing.error.closing.bracket.expected" to "']' expected",
    "parsing.error.closing.parenthesis.expected" to "')' expected",
    "parsing.error.counter.style.name.expected" to "Counter style name expected",
    "parsing.error.end.of.line.expected" to "End of line expected",
    "parsing.error.expected.string.or.identifier" to "String or identifier expected",
    "parsing.error.expression.expected" to "Expression expected",
    "parsing.error.expression.list.expected" to "Expression list expected",
    "parsing.error.from.expected" to "'from' expected",
    "parsing.error.function.expected" to "Function expected",
    "parsing.error.identifier.expected" to "Identifier expected",
    "parsing.error.invalid.argument" to "Invalid argument",
    "parsing.error.invalid.parameter" to "Invalid parameter",
    "parsing.error.keyframes.selector.expected" to "Keyframes selector expected",
    "parsing.error.media.expression.expected" to "Media expression expected",
    "parsing.error.media.feature.expected" to "Media feature expected",
    "parsing.error.media.query.expected" to "Media query expected",
    "parsing.error.opening.brace.expected" to "'{' expected",
    "parsing.error.opening.parenthesis.expected" to "'(' expected",
    "parsing.error.operand.expected" to "Operand expected",
    "parsing.error.or.expected" to "'or' expected",
    "parsing.error.page.selector.expected" to "Page selector expected",
    "parsing.error.pseudo.element.or.pseudo.class.expected" to "Pseudo-element or pseudo-class expected",
    "parsing.error.region.selector.expected" to "Region selector expected",
    "parsing.error.selector.expected" to "Selector expected",
    "parsing.error.selector.suffix.expected" to "Selector suffix expected",
    "parsing.error.semicolon.expected" to "';' expected",
    "parsing.error.supports.condition.expected" to "Supports condition expected",
    "parsing.error.supports.condition.or.declaration.expected" to "Supports condition or declaration expected",
    "parsing.error.term.expected" to "Term expected",
    "parsing.error.unexpected.interpolation" to "Unexpected interpolation",
    "parsing.error.unexpected.term" to "Unexpected term",
    "parsing.error.unexpected.terms" to "Unexpected terms",
    "parsing.error.unexpected.token" to "Unexpected token",
    "parsing.error.url.or.string.expected" to "URL or string expected",
    "parsing.error.variable.expected" to "Variable expected",
  )
}
