package fleet.com.intellij.lang.css.syntax.parsing

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder

/**
 * What the CSS and Sass parsers share, so CssMathParser can parse calc() through either.
 */
interface CssParserBase {
  val tokenType: SyntaxElementType?

  fun isIdent(): Boolean

  /** Consumes tokens until one of types, or the end; the stop token stays. */
  fun advanceUntil(vararg types: SyntaxElementType)

  /** Consumes an identifier and returns true; false when there is none. */
  fun addIdentOrError(): Boolean

  fun parseFunction(strict: Boolean): Boolean

  fun addToken()

  /** Consumes exactly one token. */
  fun addSingleToken()

  fun createCompositeElement(): SyntaxTreeBuilder.Marker
}
