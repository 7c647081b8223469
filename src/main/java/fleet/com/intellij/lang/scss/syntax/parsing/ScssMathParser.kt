package fleet.com.intellij.lang.scss.syntax.parsing

import com.intellij.platform.syntax.SyntaxElementType

import fleet.com.intellij.lang.css.syntax.parsing.CssMathParser
import fleet.com.intellij.lang.scss.syntax.lexing.ScssTokenTypes

class ScssMathParser(private val parser: ScssParser) : CssMathParser(parser) {

  /**
   * An interpolation is parsed as an identifier, and a variable always counts as a successfully
   * parsed term.
   */
  override fun parseTerm(prevOperation: SyntaxElementType?): Boolean {
    return when {
      tokenType == ScssTokenTypes.INTERPOLATION_PREFIX -> parser.addIdentOrError()
      tokenType == ScssTokenTypes.VARIABLE -> {
        parser.parseVariable()
        true
      }
      else -> super.parseTerm(prevOperation)
    }
  }

  override fun afterParsedTerm() {
    // After an interpolation, the terms glued to it are read with no operator between them until one fails.
    if (tokenType == ScssTokenTypes.INTERPOLATION_PREFIX) while (parseTerm(null) && !parser.hasWhitespaceBefore()) Unit
    else super.afterParsedTerm()
  }

}
