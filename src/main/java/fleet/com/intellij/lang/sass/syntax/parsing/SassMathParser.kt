/*
 * Adapts the CSS math-expression parser used for calc arguments so that a term may also be a Sass
 * interpolation or a variable. Marking and token handling are delegated to the owning SassParser,
 * whose builder position this parser shares.
 */
package fleet.com.intellij.lang.sass.syntax.parsing

import com.intellij.platform.syntax.SyntaxElementType

import fleet.com.intellij.lang.css.syntax.parsing.CssMathParser
import fleet.com.intellij.lang.scss.syntax.lexing.ScssTokenTypes

internal class SassMathParser(
  private val parser: SassParser,
) : CssMathParser(parser) {

  /**
   * Interpolation is tried first and then extended by the identifier pieces glued to it; any other
   * term falls to the CSS rules.
   */
  override fun parseTerm(prevOperation: SyntaxElementType?): Boolean {
    return when {
      parser.parseInterpolation() -> {
        parser.parseInterpolationAfterIdent()
        true
      }
      tokenType == ScssTokenTypes.VARIABLE -> {
        parser.parseVariable()
        true
      }
      else -> super.parseTerm(prevOperation)
    }
  }

  override fun afterParsedTerm() {
    if (tokenType == ScssTokenTypes.INTERPOLATION_PREFIX) {
      // an interpolation glued to the term continues it; consume the terms glued to it
      while (parseTerm(null) && !parser.hasWhitespaceBefore()) Unit
    }
    else {
      super.afterParsedTerm()
    }
  }

  val isNewLine: Boolean
    get() = parser.isNewLine
}
