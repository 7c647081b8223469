/*
 * Maps the Sass language from SassSyntaxDefinition to the single MIME type text/sass for the HTML
 * embedding layer.
 */
package fleet.com.intellij.lang.sass.syntax

import fleet.com.intellij.html.syntax.embedding.LanguageMimeTypeMapping

public val SassMimeTypes: LanguageMimeTypeMapping = LanguageMimeTypeMapping(language = SassSyntaxDefinition.language,
                                                                            mimeTypes = listOf("text/sass"))
