// The example program: it plays the host editor's part, and no more. It lexes and parses a .sass
// or .scss file (or text under a MIME type, as a page embeds it), expands every lazy node through
// its element type's lazy parser, and prints the tree.
package example

import com.intellij.platform.syntax.LanguageSyntaxDefinition
import com.intellij.platform.syntax.LazyLexingContext
import com.intellij.platform.syntax.LazyParsingContext
import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.parser.SyntaxNode
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder
import com.intellij.platform.syntax.parser.TokenList
import com.intellij.platform.syntax.parser.buildTree
import com.intellij.platform.syntax.parser.prepareProduction
import com.intellij.platform.syntax.parser.tokenize
import fleet.com.intellij.html.syntax.EmbeddedTokenTypesProvider
import fleet.com.intellij.lang.sass.syntax.SassMimeTypes
import fleet.com.intellij.lang.sass.syntax.SassSyntaxDefinition
import fleet.com.intellij.lang.sass.syntax.SassTokenTypesProvider
import fleet.com.intellij.lang.scss.syntax.ScssSyntaxDefinition
import fleet.com.intellij.lang.scss.syntax.ScssTokenTypesProvider
import fleet.com.intellij.lang.scss.syntax.scssMimeTypes
import java.io.File
import kotlin.system.exitProcess

private val definitions = listOf(SassSyntaxDefinition to SassSyntaxDefinition.language, ScssSyntaxDefinition to ScssSyntaxDefinition.language)
private val mimeTypeMappings = listOf(SassMimeTypes, scssMimeTypes)
private val embeddedProviders: List<EmbeddedTokenTypesProvider> = listOf(SassTokenTypesProvider, ScssTokenTypesProvider)

/** Lexes and parses text as a whole file of definition's language, with every lazy node expanded. */
fun parseFile(definition: LanguageSyntaxDefinition, text: CharSequence): SyntaxNode {
  val tokens = tokenize(definition.createLexer(), text)
  val builder = SyntaxTreeBuilder(tokens, definition.whitespaces, definition.comments)
  definition.parse(builder)
  return expand(prepareProduction(builder).buildTree(), tokens, definition)
}

/** Parses text as the lazy elementType, as a host does with a stylesheet embedded in a page. */
fun parseLazy(elementType: SyntaxElementType, definition: LanguageSyntaxDefinition, text: CharSequence): SyntaxNode =
  expandLeaf(SyntaxNode(elementType, 0, text.length, false), tokenize(definition.createLexer(), text), definition)

/** Finds the embedded provider of a MIME type through the languages' MIME mappings. */
fun embeddedProviderFor(mimeType: String): EmbeddedTokenTypesProvider? {
  val language = mimeTypeMappings.firstOrNull { mimeType in it.mimeTypes }?.language ?: return null
  return embeddedProviders.firstOrNull { it.language === language }
}

fun definitionOf(provider: EmbeddedTokenTypesProvider): LanguageSyntaxDefinition = definitions.first { it.second === provider.language }.first

private fun expand(node: SyntaxNode, tokens: TokenList, definition: LanguageSyntaxDefinition): SyntaxNode {
  for ((i, child) in node.children.withIndex()) {
    node.children[i] = if (!child.isToken && child.type.isLazyParseable() && child.children.isEmpty()) expandLeaf(child, tokens, definition)
                       else expand(child, tokens, definition)
  }
  return node
}

/**
 * Runs the leaf's lazy parser over its text: relexed with the parser's own lexer where it gives
 * one, else with the enclosing tokens of that range. The subtree replaces the leaf.
 */
private fun expandLeaf(leaf: SyntaxNode, tokens: TokenList, definition: LanguageSyntaxDefinition): SyntaxNode {
  val lazyParser = leaf.type.lazyParser!!
  val text = tokens.text.subSequence(leaf.startOffset, leaf.endOffset)
  val ownLexer = lazyParser.createLexer(LazyLexingContext(text))
  val leafTokens = if (ownLexer != null) tokenize(ownLexer, text)
                   else tokens.slice(tokens.starts.indexOf(leaf.startOffset), tokens.starts.indexOf(leaf.endOffset))
  val builder = SyntaxTreeBuilder(leafTokens, definition.whitespaces, definition.comments)
  val subtree = expand(lazyParser.parse(LazyParsingContext(builder)).buildTree(), leafTokens, definition)
  check(subtree.type === leaf.type) { "The lazy parser of ${leaf.type} built ${subtree.type}" }
  return shift(subtree, leaf.startOffset)
}

private fun shift(node: SyntaxNode, delta: Int): SyntaxNode =
  SyntaxNode(node.type, node.startOffset + delta, node.endOffset + delta, node.isToken, node.errorMessage).also { copy ->
    node.children.mapTo(copy.children) { shift(it, delta) }
  }

/** One node a line, indented by depth: tokens with their text, error nodes with their message. */
fun printTree(node: SyntaxNode, text: CharSequence): String = buildString {
  fun print(node: SyntaxNode, depth: Int) {
    append("  ".repeat(depth)).append(node.type)
    when {
      node.errorMessage != null -> append(": ").append(node.errorMessage)
      node.isToken -> append(" '").append(text.substring(node.startOffset, node.endOffset).replace("\n", "\\n")).append("'")
    }
    append('\n')
    node.children.forEach { print(it, depth + 1) }
  }
  print(node, 0)
}

fun main(args: Array<String>) {
  val mimeType = if (args.size == 3 && args[0] == "--mime") args[1] else null
  val path = when {
    mimeType != null -> args[2]
    args.size == 1 -> args[0]
    else -> fail("usage: FILE.sass | FILE.scss | --mime TYPE FILE")
  }
  val text = File(path).readText()
  val tree = if (mimeType != null) {
    val provider = embeddedProviderFor(mimeType) ?: fail("unknown MIME type: $mimeType")
    parseLazy(provider.elementType, definitionOf(provider), text)
  }
  else {
    val definition = when (File(path).extension) {
      "sass" -> SassSyntaxDefinition
      "scss" -> ScssSyntaxDefinition
      else -> fail("unknown file extension: $path (expected .sass or .scss)")
    }
    parseFile(definition, text)
  }
  print(printTree(tree, text))
}

private fun fail(message: String): Nothing {
  System.err.println(message)
  exitProcess(2)
}
