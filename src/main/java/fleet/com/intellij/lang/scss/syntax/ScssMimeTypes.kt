/*
 * Maps the SCSS language to the text/scss MIME type for embedding, exposed read-only through
 * scssMimeTypes.
 */
package fleet.com.intellij.lang.scss.syntax

import fleet.com.intellij.html.syntax.embedding.LanguageMimeTypeMapping

private val ScssMimeTypes = LanguageMimeTypeMapping(
  language = ScssSyntaxDefinition.language,
  mimeTypes = listOf("text/scss"),
)

val scssMimeTypes: LanguageMimeTypeMapping
  get() = ScssMimeTypes
