/*
 * Carries a parse outcome as a success flag and error message.
 */
package hls.parser

data class ParserResult(
    val success: Boolean,
    val errorMessage: String
) {
    /**
     * The printed label reads ParserResultState, not the class name.
     */
    override fun toString(): String = "ParserResultState(success=$success, errorMessage=$errorMessage)"
}
