/*
 * Lets an embedding host find SCSS under the name "scss", supplying the lazily parsed stylesheet
 * element type and the SCSS language for embedded regions.
 */
package fleet.com.intellij.lang.scss.syntax

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.SyntaxLanguage

import fleet.com.intellij.html.syntax.EmbeddedTokenTypesProvider

internal object ScssTokenTypesProvider : EmbeddedTokenTypesProvider {
  override val providerName: String = "scss"
  override val elementType: SyntaxElementType = ScssElementTypes.SCSS_LAZY_STYLESHEET
  override val language: SyntaxLanguage = ScssSyntaxDefinition.language
}
