/*
 * Parses indented Sass through SassSyntaxDefinition and compares compact outlines of the trees.
 * The outline helper first checks the root chain down to CSS_RULESET_LIST. It then prints each
 * child of that list on one line: a composite node as its type with bracketed children, a token as
 * its text, and an error as its message. The cases cover lazy expansion, blocks closed by dedent,
 * operator priority and recovery after mistakes, where the next rule must still parse.
 */
package fleet.com.intellij.lang.sass.syntax.parsing

import com.intellij.platform.syntax.parser.SyntaxNode
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder
import com.intellij.platform.syntax.parser.buildTree
import com.intellij.platform.syntax.parser.prepareProduction
import com.intellij.platform.syntax.parser.tokenize
import example.parseFile
import example.printTree
import fleet.com.intellij.lang.sass.syntax.SassElementTypes
import fleet.com.intellij.lang.sass.syntax.SassSyntaxDefinition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SassParserTest {
  /**
   * parseFile gives the expanded tree, unlike the hand-built parse in the first test, which leaves
   * the stylesheet as a leaf.
   */
  private fun parse(text: String): SyntaxNode = parseFile(SassSyntaxDefinition, text)

  /** The nodes below the ruleset list, one a line: composite nodes by type, tokens by text, errors by message. */
  private fun outline(text: String): String {
    val tree = parse(text)
    // generateSequence follows each node's first non-token child, and take(4) stops after the
    // ruleset list. The assertion therefore pins exactly these four levels, whatever lies below.
    assertEquals(listOf("SASS_FILE", "SASS_LAZY_STYLESHEET", "SASS_STYLESHEET", "CSS_RULESET_LIST"),
                 generateSequence(tree) { node -> node.children.firstOrNull { !it.isToken } }.take(4).map { it.type.toString() }.toList())
    // Walks the same chain by index, so it assumes each of those nodes has the composite found
    // above as its first child.
    val list = tree.children[0].children[0].children[0]
    // Errors are tested first, so an error node prints as its message even when it wraps tokens.
    // The CSS_ and SCSS_ prefixes are cut to keep outlines short, while SASS_ stays.
    fun node(n: SyntaxNode): String = when {
      n.errorMessage != null -> "ERROR(${n.errorMessage})"
      // Token text is cut from the source by offsets. Indents, blanks and line breaks therefore
      // give blank strings, which the filters drop at every level.
      n.isToken -> text.substring(n.startOffset, n.endOffset)
      else -> n.type.toString().removePrefix("CSS_").removePrefix("SCSS_") +
              n.children.map { node(it) }.filter { it.isNotBlank() }.joinToString(" ", "[", "]")
    }
    // Each top-level item of the ruleset list becomes one line of the outline.
    return list.children.map { node(it) }.filter { it.isNotBlank() }.joinToString("\n")
  }

  @Test
  fun sassFileParsesIntoLazyStylesheetWhoseBlocksExpand() {
    // A selector list whose block holds a declaration and a mixin declared with '=', with the
    // mixin's body indented deeper. It is followed by a function at column zero with a variable
    // and an @return.
    val text = ".a, p\n  color: red\n  =m(\$w: 1px)\n    width: \$w\n@function f(\$n)\n  \$x: \$n * 2\n  @return \$x\n"
    // Parsing with the definition alone leaves SASS_LAZY_STYLESHEET as a leaf with no children,
    // which the next assertion checks. parse(text) below gives the same text expanded.
    val builder = SyntaxTreeBuilder(tokenize(SassSyntaxDefinition.createLexer(), text), SassSyntaxDefinition.whitespaces, SassSyntaxDefinition.comments)
    SassSyntaxDefinition.parse(builder)
    val file = prepareProduction(builder).buildTree()
    assertEquals("SASS_FILE > SASS_LAZY_STYLESHEET (leaf)", "${file.type} > ${file.children.single().type} (${if (file.children.single().children.isEmpty()) "leaf" else "expanded"})")

    val tree = printTree(parse(text), text)
    // Once expanded, the lazy stylesheet holds SASS_STYLESHEET, and the nesting goes on down to
    // the first selector list.
    assertEquals("""
      SASS_FILE
        SASS_LAZY_STYLESHEET
          SASS_STYLESHEET
            CSS_RULESET_LIST
              CSS_RULESET
                CSS_SELECTOR_LIST
      """.trimIndent(), tree.lines().take(6).joinToString("\n"))
    // The mixin lands inside the ruleset's block because it is indented under it, and its own
    // block is the lines four spaces deep. The function at column zero starts a new top-level
    // item, and '$n * 2' becomes an OPERATION.
    assertEquals(
      """
      RULESET[SELECTOR_LIST[SELECTOR[SIMPLE_SELECTOR[SELECTOR_SUFFIX_LIST[CLASS[. a]]]] , SELECTOR[SIMPLE_SELECTOR[p]]] SASS_DECLARATION_BLOCK[DECLARATION[color : TERM_LIST[TERM[red]]] SASS_MIXIN_DECLARATION[= m ( PARAMETER_LIST[PARAMETER[VARIABLE_DECLARATION[VARIABLE[${'$'}w] : TERM_LIST[TERM[NUMBER_TERM[1 px]]]]]] ) SASS_DECLARATION_BLOCK[DECLARATION[width : TERM_LIST[TERM[VARIABLE[${'$'}w]]]]]]]]
      FUNCTION_DECLARATION[@function f ( PARAMETER_LIST[PARAMETER[VARIABLE_DECLARATION[VARIABLE[${'$'}n]]]] ) SASS_FUNCTION_BODY[VARIABLE_DECLARATION[VARIABLE[${'$'}x] : TERM_LIST[TERM[OPERATION[VARIABLE[${'$'}n] * NUMBER_TERM[2]]]]] RETURN_STATEMENT[@return TERM_LIST[TERM[VARIABLE[${'$'}x]]]]]]
      """.trimIndent(), outline(text))
  }

  @Test
  fun indentationDelimitsBlocks() {
    // A dedent closes a block; comment and blank lines keep the block open.
    assertEquals("""
      RULESET[SELECTOR_LIST[SELECTOR[SIMPLE_SELECTOR[SELECTOR_SUFFIX_LIST[CLASS[. a]]]]] SASS_DECLARATION_BLOCK[RULESET[SELECTOR_LIST[SELECTOR[SIMPLE_SELECTOR[SELECTOR_SUFFIX_LIST[CLASS[. b]]]]] SASS_DECLARATION_BLOCK[DECLARATION[c : TERM_LIST[TERM[d]]]]] // note DECLARATION[e : TERM_LIST[TERM[f]]]]]
      RULESET[SELECTOR_LIST[SELECTOR[SIMPLE_SELECTOR[SELECTOR_SUFFIX_LIST[CLASS[. g]]]]] SASS_DECLARATION_BLOCK[DECLARATION[h : TERM_LIST[TERM[i]]]]]
      """.trimIndent(), outline(".a\n  .b\n    c: d\n  // note\n\n  e: f\n.g\n  h: i\n"))
    // The declaration tried first on `&:hover` reads into the next line and is rolled back: the
    // line state must come back with it, or the ruleset is lost.
    assertEquals("""
      RULESET[SELECTOR_LIST[SELECTOR[SIMPLE_SELECTOR[SELECTOR_SUFFIX_LIST[CLASS[. a]]]]] SASS_DECLARATION_BLOCK[RULESET[INCLUDE[@include t] SASS_DECLARATION_BLOCK[DECLARATION[c : TERM_LIST[TERM[d]]]]] RULESET[SELECTOR_LIST[SELECTOR[SIMPLE_SELECTOR[& SELECTOR_SUFFIX_LIST[PSEUDO_CLASS[: hover]]]]] SASS_DECLARATION_BLOCK[DECLARATION[e : TERM_LIST[TERM[f]]]]]]]
      """.trimIndent(), outline(".a\n  @include t\n    c: d\n  &:hover\n    e: f\n"))
  }

  /**
   * Each of &-x, &-y and &-z.on keeps only what is on its own line. On the next line, .b becomes a
   * nested ruleset and #{$prop}-top a declaration name. The .on glued on the same line is a class
   * suffix of &-z.
   */
  @Test
  fun ampersandSuffixesStopAtTheLineEnd() {
    // After `&-x`, the class or interpolation on the next line belongs to the nested block.
    assertEquals("""
      RULESET[SELECTOR_LIST[SELECTOR[SIMPLE_SELECTOR[SELECTOR_SUFFIX_LIST[CLASS[. a]]]]] SASS_DECLARATION_BLOCK[RULESET[SELECTOR_LIST[SELECTOR[SIMPLE_SELECTOR[& -x]]] SASS_DECLARATION_BLOCK[RULESET[SELECTOR_LIST[SELECTOR[SIMPLE_SELECTOR[SELECTOR_SUFFIX_LIST[CLASS[. b]]]]] SASS_DECLARATION_BLOCK[DECLARATION[c : TERM_LIST[TERM[d]]]]]]] RULESET[SELECTOR_LIST[SELECTOR[SIMPLE_SELECTOR[& -y]]] SASS_DECLARATION_BLOCK[DECLARATION[INTERPOLATION[#{ TERM_LIST[TERM[VARIABLE[${'$'}prop]]] }] -top : TERM_LIST[TERM[NUMBER_TERM[1 px]]]]]] RULESET[SELECTOR_LIST[SELECTOR[SIMPLE_SELECTOR[& -z SELECTOR_SUFFIX_LIST[CLASS[. on]]]]] SASS_DECLARATION_BLOCK[DECLARATION[e : TERM_LIST[TERM[f]]]]]]]
      """.trimIndent(), outline(".a\n  &-x\n    .b\n      c: d\n  &-y\n    #{\$prop}-top: 1px\n  &-z.on\n    e: f\n"))
  }

  /**
   * Three texts: priorities in variable values, '%' and '*' at a line start, and operators inside
   * calc().
   */
  @Test
  fun operatorsBindByPriorityAndStopAtALineStart() {
    // Priority shows in the nesting. 2 * 3 groups before +, and the + result is the left side of
    // -, so equal-priority operators group left to right. == binds tighter than and.
    assertEquals("""
      VARIABLE_DECLARATION[VARIABLE[${'$'}x] : TERM_LIST[TERM[OPERATION[OPERATION[NUMBER_TERM[1] + OPERATION[NUMBER_TERM[2] * NUMBER_TERM[3]]] - NUMBER_TERM[4]]]]]
      VARIABLE_DECLARATION[VARIABLE[${'$'}y] : TERM_LIST[TERM[OPERATION[OPERATION[VARIABLE[${'$'}a] == VARIABLE[${'$'}b]] and VARIABLE[${'$'}c]]]]]
      """.trimIndent(), outline("\$x: 1 + 2 * 3 - 4\n\$y: \$a == \$b and \$c\n"))
    // `%` and `*` opening a line start a placeholder ruleset and a hacked property, not operations.
    assertEquals("""
      VARIABLE_DECLARATION[VARIABLE[${'$'}z] : TERM_LIST[TERM[NUMBER_TERM[1]]]]
      RULESET[SELECTOR_LIST[SELECTOR[SIMPLE_SELECTOR[SELECTOR_SUFFIX_LIST[PLACEHOLDER_SELECTOR[% ph]]]]] SASS_DECLARATION_BLOCK[DECLARATION[c : TERM_LIST[TERM[d]]]]]
      RULESET[SELECTOR_LIST[SELECTOR[SIMPLE_SELECTOR[SELECTOR_SUFFIX_LIST[CLASS[. a]]]]] SASS_DECLARATION_BLOCK[DECLARATION[w : TERM_LIST[TERM[OPERATION[NUMBER_TERM[1] + NUMBER_TERM[2]]]]] DECLARATION[* zoom : TERM_LIST[TERM[NUMBER_TERM[1]]]]]]
      """.trimIndent(), outline("\$z: 1\n%ph\n  c: d\n.a\n  w: 1 + 2\n  *zoom: 1\n"))
    // calc() content: products before sums, parentheses, and a unit glued to an interpolation.
    assertEquals("""
      RULESET[SELECTOR_LIST[SELECTOR[SIMPLE_SELECTOR[SELECTOR_SUFFIX_LIST[CLASS[. a]]]]] SASS_DECLARATION_BLOCK[DECLARATION[w : TERM_LIST[TERM[FUNCTION[calc ( TERM_LIST[TERM[( NUMBER_TERM[1 px] + NUMBER_TERM[2 px] )] * NUMBER_TERM[3] - INTERPOLATION[#{ TERM_LIST[TERM[VARIABLE[${'$'}x]]] }] px] )]]]]]]
      """.trimIndent(), outline(".a\n  w: calc((1px + 2px) * 3 - #{\$x}px)\n"))
  }

  /**
   * Each broken construct gets an error node inside its own item, and the lines after it still
   * parse as fresh declarations or rules.
   */
  @Test
  fun mistakesGiveErrorsAndTheRestStillParses() {
    // The empty $x value, the #{ left open at a line end, the empty calc(), the two-term calc()
    // and the + with no right operand each stay inside their own declaration. .b after them parses
    // whole.
    assertEquals("""
      VARIABLE_DECLARATION[VARIABLE[${'$'}x] : ERROR(Variable value expected)]
      RULESET[SELECTOR_LIST[SELECTOR[SIMPLE_SELECTOR[SELECTOR_SUFFIX_LIST[CLASS[. a]]]]] SASS_DECLARATION_BLOCK[DECLARATION[c : TERM_LIST[TERM[INTERPOLATION[#{ TERM_LIST[TERM[VARIABLE[${'$'}y]]]] ERROR(Unclosed interpolation)]]] DECLARATION[w : TERM_LIST[TERM[FUNCTION[calc ( TERM_LIST[ERROR(Term expected)] )]]]] DECLARATION[v : TERM_LIST[TERM[FUNCTION[calc ( TERM_LIST[NUMBER_TERM[1 px] ERROR(Unexpected term)] )]]]] DECLARATION[u : TERM_LIST[TERM[OPERATION[NUMBER_TERM[1] + ERROR(Operand expected)]]]]]]
      RULESET[SELECTOR_LIST[SELECTOR[SIMPLE_SELECTOR[SELECTOR_SUFFIX_LIST[CLASS[. b]]]]] SASS_DECLARATION_BLOCK[DECLARATION[h : TERM_LIST[TERM[NUMBER_TERM[2 px]]]]]]
      """.trimIndent(), outline("\$x:\n.a\n  c: #{\$y\n  w: calc()\n  v: calc(1px 2px)\n  u: 1 +\n.b\n  h: 2px\n"))
    // More text after a font palette's name is one error; its block and the next rule still parse.
    assertEquals("""
      FONT_PALETTE_VALUES[@font-palette-values --a ERROR(End of line expected) SASS_DECLARATION_BLOCK[DECLARATION[font-family : TERM_LIST[TERM[Bixa]]]]]
      RULESET[SELECTOR_LIST[SELECTOR[SIMPLE_SELECTOR[SELECTOR_SUFFIX_LIST[CLASS[. c]]]]] SASS_DECLARATION_BLOCK[DECLARATION[top : TERM_LIST[TERM[NUMBER_TERM[0]]]]]]
      """.trimIndent(), outline("@font-palette-values --a b\n  font-family: Bixa\n.c\n  top: 0\n"))
    // In calc(), a term after a glued interpolation and a blank is not read into it.
    assertEquals("""
      RULESET[SELECTOR_LIST[SELECTOR[SIMPLE_SELECTOR[SELECTOR_SUFFIX_LIST[CLASS[. a]]]]] SASS_DECLARATION_BLOCK[DECLARATION[w : TERM_LIST[TERM[FUNCTION[calc ( TERM_LIST[NUMBER_TERM[1] INTERPOLATION[#{ TERM_LIST[TERM[VARIABLE[${'$'}u]]] }] ERROR(Unexpected term)] )]]]]]]
      """.trimIndent(), outline(".a\n  w: calc(1#{\$u} \$y)\n"))
  }
}
