package fleet.com.intellij.lang.scss.syntax.parsing

/**
 * Bound reference to [ScssParser.parseModulo].
 */
private class ParseModuloFunction(private val receiver: ScssParser) : (Boolean, Boolean) -> Boolean {
    /**
     * Both flags pass to parseModulo unchanged.
     */
    override operator fun invoke(strict: Boolean, nameValuePairSyntax: Boolean): Boolean {
        return receiver.parseModulo(strict, nameValuePairSyntax)
    }
}
