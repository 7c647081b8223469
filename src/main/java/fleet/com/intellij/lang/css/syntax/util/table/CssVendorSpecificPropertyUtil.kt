package fleet.com.intellij.lang.css.syntax.util.table

/**
 * Reads CSS names that may carry a vendor prefix such as `-webkit-`.
 */
object CssVendorSpecificPropertyUtil {
  /** The name without its vendor prefix (`-webkit-calc` gives `calc`); other names unchanged. */
  fun getElementNameWithoutVendorPrefix(name: String): String {
    if (!name.startsWith("-") || name.startsWith("--")) return name
    val prefixEnd = name.indexOf('-', 1)
    return if (prefixEnd > 1) name.substring(prefixEnd + 1) else name
  }
}
