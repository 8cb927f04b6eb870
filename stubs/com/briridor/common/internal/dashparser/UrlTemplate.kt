// Stand-in for the maker's UrlTemplate (com.briridor.common.internal.dashparser), which is not available
// here. A compiled MPD SegmentTemplate URL (ISO/IEC 23009-1 5.3.9.4.4): literal text with the identifiers
// $RepresentationID$, $Number$, $Bandwidth$, $Time$ (the last three with an optional %0<width>d format) and $$.
package com.briridor.common.internal.dashparser

class UrlTemplate private constructor(
    /** Literal text between the identifiers; one more entry than [identifiers]. */
    private val literals: List<String>,
    private val identifiers: List<String>,
    /** Format per identifier ("%01d" when none was given). */
    private val formats: List<String>
) {
    companion object {
        private const val REPRESENTATION_ID = "RepresentationID"
        private const val NUMBER = "Number"
        private const val BANDWIDTH = "Bandwidth"
        private const val TIME = "Time"

        fun compile(template: String): UrlTemplate {
            val literals = mutableListOf<String>()
            val identifiers = mutableListOf<String>()
            val formats = mutableListOf<String>()
            val literal = StringBuilder()
            var i = 0
            while (i < template.length) {
                val start = template.indexOf('$', i)
                if (start < 0) {
                    literal.append(template, i, template.length)
                    break
                }
                literal.append(template, i, start)
                val end = template.indexOf('$', start + 1)
                if (end < 0) {
                    literal.append(template, start, template.length)
                    break
                }
                val body = template.substring(start + 1, end)
                val name = body.substringBefore('%')
                val format = if (body.contains('%')) "%" + body.substringAfter('%') else "%01d"
                when {
                    body.isEmpty() -> literal.append('$')
                    name == REPRESENTATION_ID && format == "%01d" || name == NUMBER || name == BANDWIDTH || name == TIME -> {
                        literals.add(literal.toString())
                        literal.setLength(0)
                        identifiers.add(name)
                        formats.add(format)
                    }
                    // Not an identifier: kept as written.
                    else -> literal.append(template, start, end + 1)
                }
                i = end + 1
            }
            literals.add(literal.toString())
            return UrlTemplate(literals, identifiers, formats)
        }
    }

    fun containsNumber(): Boolean = NUMBER in identifiers

    fun containsTimeline(): Boolean = TIME in identifiers

    /** The URL for one segment. */
    internal fun buildUri(representationId: String, number: Long, bandwidth: Long, time: Long): String {
        val builder = StringBuilder(literals[0])
        identifiers.forEachIndexed { index, identifier ->
            when (identifier) {
                REPRESENTATION_ID -> builder.append(representationId)
                NUMBER -> builder.append(String.format(java.util.Locale.US, formats[index], number))
                BANDWIDTH -> builder.append(String.format(java.util.Locale.US, formats[index], bandwidth))
                TIME -> builder.append(String.format(java.util.Locale.US, formats[index], time))
            }
            builder.append(literals[index + 1])
        }
        return builder.toString()
    }
}
