package fleet.com.intellij.lang.scss.syntax.parsing

/**
 * Bound reference to [ScssParser.parseAdd].
 */
private class ParseAddFunction(private val receiver: ScssParser) : (Boolean, Boolean) -> Boolean {
    /**
     * Both flags pass to parseAdd unchanged.
     */
    override operator fun invoke(strict: Boolean, nameValuePairSyntax: Boolean): Boolean {
        return receiver.parseAdd(strict, nameValuePairSyntax)
    }
}
