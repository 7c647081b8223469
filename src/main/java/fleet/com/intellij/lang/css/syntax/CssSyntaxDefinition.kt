package fleet.com.intellij.lang.css.syntax

import com.intellij.platform.syntax.SyntaxElementTypeSet

/**
 * Only the whitespace set is shared: SCSS skips the same whitespace as CSS.
 */
object CssSyntaxDefinition {
  @JvmField val whitespaces: SyntaxElementTypeSet = CssElementTypes.WHITESPACES
}
