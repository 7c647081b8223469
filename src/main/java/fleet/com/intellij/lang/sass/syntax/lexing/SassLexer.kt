/*
 * Builds the Sass lexer as a chain. InnerLexer adapts _SassLexer, FlexAdapter exposes it as a
 * platform Lexer, and MergingLexerAdapter joins consecutive tokens of the same type from its set
 * into one token.
 */
package fleet.com.intellij.lang.sass.syntax.lexing

import com.intellij.platform.syntax.syntaxElementTypeSetOf
import com.intellij.platform.syntax.util.lexer.FlexAdapter
import com.intellij.platform.syntax.util.lexer.MergingLexerAdapter

import fleet.com.intellij.lang.css.syntax.CssElementTypes

/**
 * The merge set is every comment type plus CHARACTER and string tokens. For example, three
 * back-to-back CHARACTER tokens reach the parser as a single token spanning all three.
 */
public class SassLexer : MergingLexerAdapter(
                         FlexAdapter(InnerLexer(_SassLexer())),
                         SassTokenTypes.COMMENTS
                           .plus(syntaxElementTypeSetOf(SassTokenTypes.CHARACTER,
                                                        // adjacent string chunks are merged into a single string token
                                                        CssElementTypes.CSS_STRING_TOKEN))
                       )
