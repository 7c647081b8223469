/*
 * Builds the SCSS lexer from the generated flex scanner, merging each run of same-typed comment or
 * string tokens into one token.
 */
package fleet.com.intellij.lang.scss.syntax.lexing

import com.intellij.platform.syntax.util.lexer.FlexAdapter
import com.intellij.platform.syntax.util.lexer.MergingLexerAdapter

import fleet.com.intellij.lang.css.syntax.CssElementTypes

class ScssLexer : MergingLexerAdapter(FlexAdapter(_ScssLexer()), ScssTokenTypes.COMMENTS.plus(CssElementTypes.CSS_STRING_TOKEN))
