/*
 * Supplies the shared preprocessor helper with the Sass token types for the or, and, not and only
 * keywords and for identifiers. Common code can then match these tokens in Sass input without
 * knowing the Sass lexer.
 */
package fleet.com.intellij.lang.sass.syntax

import com.intellij.platform.syntax.SyntaxElementType

import fleet.com.intellij.lang.sass.syntax.lexing.SassTokenTypes
import fleet.com.intellij.lang.utils.PreprocessorTokenTypeProvider

public object SassPreprocessorTokenTypeProvider : PreprocessorTokenTypeProvider {
  override val orKeyword: SyntaxElementType = SassTokenTypes.OR
  override val andKeyword: SyntaxElementType = SassTokenTypes.AND
  override val notKeyword: SyntaxElementType = SassTokenTypes.NOT
  override val onlyKeyword: SyntaxElementType = SassTokenTypes.ONLY
  override val identifier: SyntaxElementType = SassTokenTypes.IDENTIFIER
}
