package fleet.com.intellij.html.syntax

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.SyntaxLanguage

/**
 * Lets a page embed a language: text of the named provider is parsed as elementType, with the
 * whitespace and comments of language.
 */
interface EmbeddedTokenTypesProvider {
  val providerName: String
  val elementType: SyntaxElementType
  val language: SyntaxLanguage
}
