// Stand-in for the syntax library's element types, sets, languages, syntax definitions and lazy
// parsers (com.intellij.platform.syntax), written from the project's callers.
package com.intellij.platform.syntax

import com.intellij.platform.syntax.lexer.Lexer
import com.intellij.platform.syntax.parser.ProductionResult
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder

/** Compared by identity: two types with one debug name stay distinct. */
class SyntaxElementType(private val debugName: String, val lazyParser: LazyParser? = null) {
  fun isLazyParseable(): Boolean = lazyParser != null

  override fun toString(): String = debugName
}

class SyntaxElementTypeSet internal constructor(private val types: Set<SyntaxElementType>) {
  operator fun contains(type: SyntaxElementType?): Boolean = type != null && type in types

  fun containsNullable(type: SyntaxElementType?): Boolean = contains(type)

  fun plus(other: SyntaxElementTypeSet): SyntaxElementTypeSet = SyntaxElementTypeSet(types + other.types)

  fun plus(type: SyntaxElementType): SyntaxElementTypeSet = SyntaxElementTypeSet(types + type)
}

fun syntaxElementTypeSetOf(vararg types: SyntaxElementType): SyntaxElementTypeSet = SyntaxElementTypeSet(types.toSet())

fun emptySyntaxElementTypeSet(): SyntaxElementTypeSet = SyntaxElementTypeSet(emptySet())

class SyntaxLanguage(val id: String)

interface LanguageSyntaxDefinition {
  val comments: SyntaxElementTypeSet
  val whitespaces: SyntaxElementTypeSet

  /** Builds the root node; the caller takes the production with prepareProduction. */
  fun parse(builder: SyntaxTreeBuilder)

  fun createLexer(): Lexer
}

fun interface LazyParser {
  fun parse(parsingContext: LazyParsingContext): ProductionResult

  /** Null: the node's text keeps the tokens of the text around it. */
  fun createLexer(lexingContext: LazyLexingContext): Lexer? = null
}

class LazyParsingContext(val syntaxTreeBuilder: SyntaxTreeBuilder)

class LazyLexingContext(val text: CharSequence)
