/*
 * Connects the Sass language to the syntax platform. It names the language, creates a new
 * SassLexer on each createLexer call, and runs SassParser over the given builder with SASS_FILE as
 * the root element.
 */
package fleet.com.intellij.lang.sass.syntax

import com.intellij.platform.syntax.LanguageSyntaxDefinition
import com.intellij.platform.syntax.SyntaxElementTypeSet
import com.intellij.platform.syntax.SyntaxLanguage
import com.intellij.platform.syntax.lexer.Lexer
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder
import com.intellij.platform.syntax.syntaxElementTypeSetOf

import fleet.com.intellij.lang.sass.syntax.lexing.SassLexer
import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes
import fleet.com.intellij.lang.sass.syntax.parsing.SassParser

object SassSyntaxDefinition : LanguageSyntaxDefinition {
  override val comments: SyntaxElementTypeSet = SassTokenTypes.COMMENTS
  /**
   * INDENT and EOL are reported as whitespace alongside plain WHITE_SPACE, even though the lexer
   * emits them as separate tokens; the same three types form WHITESPACE_TOKENS.
   */
  override val whitespaces: SyntaxElementTypeSet = syntaxElementTypeSetOf(SassTokenTypes.WHITE_SPACE, SassTokenTypes.INDENT, SassTokenTypes.EOL)
  @JvmField val language: SyntaxLanguage = SyntaxLanguage("Sass")

  override fun parse(builder: SyntaxTreeBuilder) {
    // Each call builds a fresh parser around the supplied builder, so no parser state carries over
    // between parses.
    SassParser(builder).parse(SassElementTypes.SASS_FILE)
  }

  override fun createLexer(): Lexer = SassLexer()
}
