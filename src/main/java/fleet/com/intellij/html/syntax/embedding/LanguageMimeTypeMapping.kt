package fleet.com.intellij.html.syntax.embedding

import com.intellij.platform.syntax.SyntaxLanguage

/**
 * The MIME types under which a page's embedded text is in language.
 */
class LanguageMimeTypeMapping(val language: SyntaxLanguage, val mimeTypes: List<String>)
