package fleet.com.intellij.lang.css.syntax

import com.intellij.platform.syntax.LazyParser
import com.intellij.platform.syntax.LazyParsingContext
import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.parser.ProductionResult
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder
import com.intellij.platform.syntax.parser.prepareProduction

import fleet.com.intellij.lang.css.syntax.parsing.CssParser

/**
 * Lazy parser of a stylesheet node (e.g. a stylesheet embedded in a page): parses its text as
 * stylesheetElementType, a full stylesheet whose blocks are lazy leaves.
 */
abstract class CssStylesheetLazyParser : LazyParser {
  abstract val stylesheetElementType: SyntaxElementType

  abstract fun createParser(builder: SyntaxTreeBuilder): CssParser

  override fun parse(parsingContext: LazyParsingContext): ProductionResult {
    val builder = parsingContext.syntaxTreeBuilder
    createParser(builder).parse(stylesheetElementType)
    return prepareProduction(builder)
  }
}
