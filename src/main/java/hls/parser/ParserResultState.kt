/*
 * Carries a parse outcome as a success flag plus its error message.
 */
package hls.parser

data class ParserResultState(val success:Boolean, val errorMessage:String)
