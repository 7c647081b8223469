/*
 * Names every element type the Sass parser builds. Most entries reuse the CSS or SCSS type object
 * itself, so a Sass tree node has the same type as its SCSS or CSS counterpart, and code that
 * matches on those types works for both. Only six types are created here. Four of them carry a
 * lazy parser that parses their contents with SassParser when it is invoked.
 */
package fleet.com.intellij.lang.sass.syntax

import com.intellij.platform.syntax.LazyLexingContext
import com.intellij.platform.syntax.LazyParser
import com.intellij.platform.syntax.LazyParsingContext
import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.lexer.Lexer
import com.intellij.platform.syntax.parser.ProductionResult
import com.intellij.platform.syntax.parser.prepareProduction

import fleet.com.intellij.lang.css.syntax.CssElementTypes
import fleet.com.intellij.lang.sass.syntax.lexing.SassLexer
import fleet.com.intellij.lang.sass.syntax.parsing.SassParser
import fleet.com.intellij.lang.scss.syntax.ScssElementTypes

import kotlin.jvm.JvmField

public object SassElementTypes {

  @JvmField
  public val RULESET: SyntaxElementType = CssElementTypes.CSS_RULESET

  @JvmField
  public val PROPERTY_RULESET: SyntaxElementType = ScssElementTypes.SCSS_PROPERTY_RULESET

  @JvmField
  public val VARIABLE_DECLARATION: SyntaxElementType = ScssElementTypes.SCSS_VARIABLE_DECLARATION

  @JvmField
  public val DECLARATION: SyntaxElementType = CssElementTypes.CSS_DECLARATION

  @JvmField
  public val TERM_LIST: SyntaxElementType = CssElementTypes.CSS_TERM_LIST

  /**
   * EXPRESSION maps to the SCSS operation type, so a Sass expression node carries SCSS_OPERATION
   * rather than a type of its own.
   */
  @JvmField
  public val EXPRESSION: SyntaxElementType = ScssElementTypes.SCSS_OPERATION

  @JvmField
  public val EXTEND: SyntaxElementType = ScssElementTypes.SCSS_EXTEND_STATEMENT

  @JvmField
  public val AT_ROOT: SyntaxElementType = ScssElementTypes.SCSS_AT_ROOT

  @JvmField
  public val AT_ROOT_QUERY: SyntaxElementType = ScssElementTypes.SCSS_AT_ROOT_QUERY

  @JvmField
  public val AT_ROOT_QUERY_VALUE: SyntaxElementType = ScssElementTypes.SCSS_AT_ROOT_QUERY_VALUE

  @JvmField
  public val INCLUDE: SyntaxElementType = ScssElementTypes.SCSS_INCLUDE

  @JvmField
  public val FUNCTION_DECLARATION: SyntaxElementType = ScssElementTypes.SCSS_FUNCTION_DECLARATION

  @JvmField
  public val RETURN_STATEMENT: SyntaxElementType = ScssElementTypes.SCSS_RETURN_STATEMENT

  @JvmField
  public val ERROR_STATEMENT: SyntaxElementType = ScssElementTypes.SCSS_ERROR_STATEMENT

  @JvmField
  public val WARN_STATEMENT: SyntaxElementType = ScssElementTypes.SCSS_WARN_STATEMENT

  @JvmField
  public val DEBUG_STATEMENT: SyntaxElementType = ScssElementTypes.SCSS_DEBUG_STATEMENT

  @JvmField
  public val IF_STATEMENT: SyntaxElementType = ScssElementTypes.SCSS_IF_STATEMENT

  @JvmField
  public val FOR_STATEMENT: SyntaxElementType = ScssElementTypes.SCSS_FOR_STATEMENT

  @JvmField
  public val EACH_STATEMENT: SyntaxElementType = ScssElementTypes.SCSS_EACH_STATEMENT

  @JvmField
  public val WHILE_STATEMENT: SyntaxElementType = ScssElementTypes.SCSS_WHILE_STATEMENT

  @JvmField
  public val INTERPOLATION: SyntaxElementType = ScssElementTypes.SCSS_INTERPOLATION

  @JvmField
  public val VARIABLE: SyntaxElementType = ScssElementTypes.SCSS_VARIABLE

  @JvmField
  public val CONTENT_STATEMENT: SyntaxElementType = ScssElementTypes.SCSS_CONTENT_STATEMENT

  @JvmField
  public val PLACEHOLDER_SELECTOR: SyntaxElementType = ScssElementTypes.SCSS_PLACEHOLDER_SELECTOR

  @JvmField
  public val MAP: SyntaxElementType = ScssElementTypes.MAP

  @JvmField
  public val MAP_ENTRY: SyntaxElementType = ScssElementTypes.MAP_ENTRY

  @JvmField
  public val PARAMETER: SyntaxElementType = ScssElementTypes.SCSS_PARAMETER

  @JvmField
  public val PARAMETER_LIST: SyntaxElementType = ScssElementTypes.SCSS_PARAMETER_LIST

  /**
   * SASS_STYLESHEET and the next field are fresh types without a lazy parser, unlike the CSS and
   * SCSS aliases around them.
   */
  @JvmField
  public val SASS_STYLESHEET: SyntaxElementType = SassElementType("SASS_STYLESHEET")

  @JvmField
  public val SASS_MIXIN_DECLARATION: SyntaxElementType = SassElementType("SASS_MIXIN_DECLARATION")

  /**
   * The module-system rules keep the SASS_ prefix but still alias the SCSS types.
   */
  @JvmField
  public val SASS_USE_AT_RULE: SyntaxElementType = ScssElementTypes.SCSS_USE_AT_RULE

  @JvmField
  public val SASS_USE_AS: SyntaxElementType = ScssElementTypes.SCSS_USE_AS

  @JvmField
  public val SASS_USE_WITH: SyntaxElementType = ScssElementTypes.SCSS_USE_WITH

  @JvmField
  public val SASS_FORWARD_AT_RULE: SyntaxElementType = ScssElementTypes.SCSS_FORWARD_AT_RULE

  /**
   * The lambda reads SASS_FILE only when the parser runs, after this field is assigned, so the
   * self-reference is already set. The node is parsed with itself as the root type.
   */
  @JvmField
  public val SASS_FILE: SyntaxElementType = SassElementType("SASS_FILE") { ctxt: LazyParsingContext ->
    SassParser(ctxt.syntaxTreeBuilder).parse(SASS_FILE)
    // prepareProduction comes last, after SassParser has filled the builder, to turn what was
    // built into the returned result.
    prepareProduction(ctxt.syntaxTreeBuilder)
  }

  /**
   * Unlike the lambda-based types, this one also overrides createLexer, so its lazy text is
   * tokenized by a SassLexer.
   */
  @JvmField
  public val SASS_LAZY_STYLESHEET: SyntaxElementType = SassElementType("SASS_LAZY_STYLESHEET", object : LazyParser {
    override fun createLexer(lexingContext: LazyLexingContext): Lexer {
      // A new lexer is made on each call, so no lexer state is shared between lazy parses.
      return SassLexer()
    }

    override fun parse(parsingContext: LazyParsingContext): ProductionResult {
      val builder = parsingContext.syntaxTreeBuilder
      // This follows the same order as the other lazy types: parse with this type as the root,
      // then collect the production.
      SassParser(builder).parse(SASS_LAZY_STYLESHEET)
      return prepareProduction(builder)
    }
  })

  /**
   * Declaration blocks and function bodies get their own lazy types, so each can be parsed on its
   * own.
   */
  @JvmField
  public val DECLARATION_BLOCK: SyntaxElementType = SassElementType("SASS_DECLARATION_BLOCK") { ctxt: LazyParsingContext ->
    SassParser(ctxt.syntaxTreeBuilder).parse(DECLARATION_BLOCK)
    prepareProduction(ctxt.syntaxTreeBuilder)
  }

  @JvmField
  public val FUNCTION_BODY: SyntaxElementType = SassElementType("SASS_FUNCTION_BODY") { ctxt: LazyParsingContext ->
    SassParser(ctxt.syntaxTreeBuilder).parse(FUNCTION_BODY)
    prepareProduction(ctxt.syntaxTreeBuilder)
  }

}
