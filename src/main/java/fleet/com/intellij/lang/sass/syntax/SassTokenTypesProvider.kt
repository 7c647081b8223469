/*
 * Registers Sass as an embeddable language under the provider name "sass", with
 * SASS_LAZY_STYLESHEET as the element type for embedded Sass content.
 */
package fleet.com.intellij.lang.sass.syntax

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.SyntaxLanguage

import fleet.com.intellij.html.syntax.EmbeddedTokenTypesProvider

object SassTokenTypesProvider : EmbeddedTokenTypesProvider {

  override val providerName: String = "sass"

  override val elementType: SyntaxElementType = SassElementTypes.SASS_LAZY_STYLESHEET

  override val language: SyntaxLanguage = SassSyntaxDefinition.language

}
