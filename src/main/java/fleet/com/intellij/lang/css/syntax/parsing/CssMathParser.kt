package fleet.com.intellij.lang.css.syntax.parsing

import com.intellij.platform.syntax.SyntaxElementType

import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_ASTERISK
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_FUNCTION_TOKEN
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_IDENT
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_LPAREN
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_MINUS
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_NUMBER
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_NUMBER_TERM
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_PERCENT
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_PLUS
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_RPAREN
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_SLASH
import fleet.com.intellij.lang.css.syntax.CssElementTypes.CSS_TERM
import fleet.com.intellij.lang.css.syntax.CssSyntaxBundle

/**
 * Parses the arithmetic inside `calc()` and the other math functions: sums of products of terms,
 * with operators left as tokens between them. It works through CssParserBase, so every CSS-like
 * parser shares it; subclasses add their own terms.
 */
open class CssMathParser(private val parser: CssParserBase) {

  protected val tokenType: SyntaxElementType?
    get() = parser.tokenType

  /**
   * Parses what follows the function's `(` and stops before its `)`, which the caller consumes.
   * A missing term is an error, and tokens left before the `)` become one error; the content is
   * taken either way, so the result is true.
   */
  fun parse(): Boolean {
    if (!parseSum()) {
      parser.createCompositeElement().error(CssSyntaxBundle.message("parsing.error.term.expected"))
    }
    else if (tokenType != CSS_RPAREN && tokenType != null) {
      val unexpected = parser.createCompositeElement()
      parser.advanceUntil(CSS_RPAREN)
      unexpected.error(CssSyntaxBundle.message("parsing.error.unexpected.term"))
    }
    return true
  }

  /**
   * Parses one operand: a number with its unit or `%`, a function, an identifier, or a
   * parenthesised sum. prevOperation is the operator before it, null for the first term. False,
   * with nothing consumed, when no operand is there.
   */
  open fun parseTerm(prevOperation: SyntaxElementType?): Boolean {
    when (tokenType) {
      CSS_NUMBER -> {
        val number = parser.createCompositeElement()
        parser.addSingleToken()
        if (tokenType == CSS_IDENT || tokenType == CSS_PERCENT) parser.addSingleToken()
        number.done(CSS_NUMBER_TERM)
        return true
      }
      CSS_FUNCTION_TOKEN -> return parser.parseFunction(true)
      CSS_LPAREN -> {
        val parenthesis = parser.createCompositeElement()
        parser.addSingleToken()
        if (!parseSum()) parser.createCompositeElement().error(CssSyntaxBundle.message("parsing.error.term.expected"))
        if (tokenType == CSS_RPAREN) parser.addSingleToken()
        else parser.createCompositeElement().error(CssSyntaxBundle.message("parsing.error.closing.parenthesis.expected"))
        parenthesis.done(CSS_TERM)
        return true
      }
      else -> return parser.isIdent() && parser.addIdentOrError()
    }
  }

  /** Called after each term that parseTerm parsed. */
  open fun afterParsedTerm() {
  }

  private fun parseSum(): Boolean = parseOperations(null, CSS_PLUS, CSS_MINUS) { parseProduct(it) }

  private fun parseProduct(prevOperation: SyntaxElementType?): Boolean = parseOperations(prevOperation, CSS_ASTERISK, CSS_SLASH) { parseOperand(it) }

  private fun parseOperand(prevOperation: SyntaxElementType?): Boolean {
    if (!parseTerm(prevOperation)) return false
    afterParsedTerm()
    return true
  }

  /** Operands joined by first or second; each operand learns the operator before it. */
  private inline fun parseOperations(prevOperation: SyntaxElementType?, first: SyntaxElementType, second: SyntaxElementType,
                                     parseOperand: (SyntaxElementType?) -> Boolean): Boolean {
    if (!parseOperand(prevOperation)) return false
    while (tokenType == first || tokenType == second) {
      val operation = tokenType
      parser.addSingleToken()
      if (!parseOperand(operation)) {
        parser.createCompositeElement().error(CssSyntaxBundle.message("parsing.error.term.expected"))
        break
      }
    }
    return true
  }
}
