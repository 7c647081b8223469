package fleet.com.intellij.lang.utils

import com.intellij.platform.syntax.SyntaxElementType

/**
 * The token types a preprocessor's lexer gives the keywords and identifiers that the shared
 * preprocessor parsing code tests in media queries and supports conditions.
 */
interface PreprocessorTokenTypeProvider {
  val orKeyword: SyntaxElementType
  val andKeyword: SyntaxElementType
  val notKeyword: SyntaxElementType
  val onlyKeyword: SyntaxElementType
  val identifier: SyntaxElementType
}
