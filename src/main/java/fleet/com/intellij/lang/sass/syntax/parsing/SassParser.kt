package fleet.com.intellij.lang.sass.syntax.parsing

import com.intellij.platform.syntax.parser.WhitespacesAndCommentsBinder
import com.intellij.platform.syntax.parser.WhitespacesBinders

/**
 * A stylesheet holding only comments and whitespace uses the default left binder. Otherwise
 * leading trivia binds greedily.
 */
private fun getStylesheetLeftBinder(hasCommentsAndWhitespacesOnly: Boolean): WhitespacesAndCommentsBinder? {
  return if (hasCommentsAndWhitespacesOnly) WhitespacesBinders.defaultLeftBinder() else WhitespacesBinders.greedyLeftBinder()
}
