/*
 * Registers SCSS with the syntax platform: comments come from ScssTokenTypes, whitespace is shared
 * with CSS, each lexer request gets a new ScssLexer, and parsing starts a new ScssParser at the
 * SCSS_FILE root.
 */
package fleet.com.intellij.lang.scss.syntax

import com.intellij.platform.syntax.LanguageSyntaxDefinition
import com.intellij.platform.syntax.SyntaxElementTypeSet
import com.intellij.platform.syntax.SyntaxLanguage
import com.intellij.platform.syntax.lexer.Lexer
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder

import fleet.com.intellij.lang.css.syntax.CssSyntaxDefinition
import fleet.com.intellij.lang.scss.syntax.lexing.ScssLexer
import fleet.com.intellij.lang.scss.syntax.lexing.ScssTokenTypes
import fleet.com.intellij.lang.scss.syntax.parsing.ScssParser

internal object ScssSyntaxDefinition : LanguageSyntaxDefinition {
  override val comments: SyntaxElementTypeSet = ScssTokenTypes.COMMENTS

  /**
   * Shares the CSS whitespace set, so both languages treat the same tokens as whitespace.
   */
  override val whitespaces: SyntaxElementTypeSet = CssSyntaxDefinition.whitespaces

  /**
   * The MIME mapping and the embedding provider both use this language.
   */
  @JvmField
  val language: SyntaxLanguage = SyntaxLanguage("SCSS")

  override fun parse(builder: SyntaxTreeBuilder) {
    ScssParser(builder).parse(ScssElementTypes.SCSS_FILE)
  }

  override fun createLexer(): Lexer {
    return ScssLexer()
  }
}
