package fleet.com.intellij.lang.css.syntax

import com.intellij.platform.syntax.LazyParser
import com.intellij.platform.syntax.LazyParsingContext
import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.parser.ProductionResult
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder
import com.intellij.platform.syntax.parser.prepareProduction

import fleet.com.intellij.lang.css.syntax.parsing.CssParser

/**
 * Lazy parser of a collapsed `{…}` block: parses its text in full as declarationBlockElementType,
 * collapsing the blocks nested in it again.
 */
abstract class CssDeclarationBlockLazyParser : LazyParser {
  abstract val declarationBlockElementType: SyntaxElementType

  abstract fun createParser(builder: SyntaxTreeBuilder): CssParser

  override fun parse(parsingContext: LazyParsingContext): ProductionResult {
    val builder = parsingContext.syntaxTreeBuilder
    createParser(builder).parse(declarationBlockElementType)
    return prepareProduction(builder)
  }
}
