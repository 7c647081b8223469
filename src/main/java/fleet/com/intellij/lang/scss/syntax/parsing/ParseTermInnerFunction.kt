package fleet.com.intellij.lang.scss.syntax.parsing

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [ScssParser.parseTermInner].
 */
private class ParseTermInnerFunction(private val receiver: Any?) : kotlin.jvm.functions.Function2<kotlin.Boolean, kotlin.Boolean, kotlin.Boolean> {
    /**
     * The receiver must be a ScssParser, or the cast throws; both flags pass to parseTermInner
     * unchanged.
     */
    override operator fun invoke(p0: Boolean, p1: Boolean): Boolean {
        return (receiver as ScssParser).parseTermInner(p0, p1)
    }
}
