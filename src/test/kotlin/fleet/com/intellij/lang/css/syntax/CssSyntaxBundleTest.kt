/*
 * Tests message lookup from the syntax bundles in two ways. One parses text whose error message
 * comes from the bundle, and the other formats parameters directly.
 */
package fleet.com.intellij.lang.css.syntax

import example.parseFile
import example.printTree
import fleet.com.intellij.lang.sass.syntax.SassSyntaxBundle
import fleet.com.intellij.lang.scss.syntax.ScssSyntaxDefinition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CssSyntaxBundleTest {
  @Test
  fun `a parse error carries its message from the bundle, quotes as written`() {
    // The unclosed foo( call is the mistake; the declaration around it must still come out as a
    // CSS_DECLARATION node.
    val text = "a { width: foo(1px; color: red }"
    val tree = printTree(parseFile(ScssSyntaxDefinition, text), text)
    // The trailing newline ties the match to the whole message, so a longer message that starts
    // the same way would not pass.
    assertTrue(tree.contains("ERROR_ELEMENT: ')' expected\n"), tree)
    assertTrue(tree.contains("CSS_DECLARATION\n"), tree)
  }

  @Test
  fun `parameters are formatted into the text as MessageFormat patterns`() {
    // The two arguments fill the pattern's placeholders; the expected strings pin the exact
    // output, quotes included.
    assertEquals("a (3 occurrences)", SassSyntaxBundle.message("checkbox.text.0.1.occurrences", "a", 3))
    assertEquals("Element 'x' is resolved only by name without use of explicit imports",
                 SassSyntaxBundle.message("inspections.resolved.without.imports.message", "x"))
  }
}
