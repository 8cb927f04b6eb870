// Stand-in for the maker's XML helpers (top-level functions in com.briridor.common.internal.dashparser),
// which are not available here. Tag tests and attribute/text reads on an XmlPullParser, and copies of the
// current tag's attributes or whole subtree to an XmlSerializer, used to rewrite a DASH MPD while reading it.
package com.briridor.common.internal.dashparser

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

fun isStartTag(xpp: XmlPullParser, name: String): Boolean =
    xpp.eventType == XmlPullParser.START_TAG && xpp.name == name

fun isStartTag(xpp: XmlPullParser): Boolean = xpp.eventType == XmlPullParser.START_TAG

fun isEndTag(xpp: XmlPullParser, name: String): Boolean =
    xpp.eventType == XmlPullParser.END_TAG && xpp.name == name

/** The attribute of the current start tag, any namespace; null when absent. */
fun getAttributeValue(xpp: XmlPullParser, name: String): String? = xpp.getAttributeValue(null, name)

/** Reads up to the end tag [name] and returns the element's text, trimmed; the parser is left on that end tag. */
fun parseNextText(xpp: XmlPullParser, name: String): String {
    val text = StringBuilder()
    while (!isEndTag(xpp, name)) {
        if (xpp.next() == XmlPullParser.TEXT) text.append(xpp.text)
        if (xpp.eventType == XmlPullParser.END_DOCUMENT) break
    }
    return text.toString().trim()
}

/** Writes every attribute of the current start tag to the serializer's open tag. */
fun copyAllAttributes(xpp: XmlPullParser, serializer: XmlSerializer) {
    for (i in 0 until xpp.attributeCount) {
        serializer.attribute(xpp.getAttributeNamespace(i), xpp.getAttributeName(i), xpp.getAttributeValue(i))
    }
}

/**
 * Like [copyAllAttributes] with each value passed through [modify] (name, value) → new value; an attribute
 * the filter blanks (non-empty value made "") is left out.
 */
fun copyAndModifyAttributes(xpp: XmlPullParser, serializer: XmlSerializer, modify: (String, String) -> String) {
    for (i in 0 until xpp.attributeCount) {
        val value = xpp.getAttributeValue(i)
        val modified = modify(xpp.getAttributeName(i), value)
        if (modified.isNotEmpty() || value.isEmpty()) {
            serializer.attribute(xpp.getAttributeNamespace(i), xpp.getAttributeName(i), modified)
        }
    }
}

/** Writes the current non-tag event (text, comment, ...); end tags and document events write nothing. */
private fun copyEvent(xpp: XmlPullParser, serializer: XmlSerializer) {
    when (xpp.eventType) {
        XmlPullParser.TEXT -> serializer.text(xpp.text)
        XmlPullParser.IGNORABLE_WHITESPACE -> serializer.ignorableWhitespace(xpp.text)
        XmlPullParser.COMMENT -> serializer.comment(xpp.text)
        XmlPullParser.CDSECT -> serializer.cdsect(xpp.text)
        XmlPullParser.ENTITY_REF -> serializer.entityRef(xpp.name)
        XmlPullParser.PROCESSING_INSTRUCTION -> serializer.processingInstruction(xpp.text)
        XmlPullParser.DOCDECL -> serializer.docdecl(xpp.text)
    }
}

/**
 * Copies the current element with its attributes and subtree; the parser is left on its end tag.
 * On any other event only that event is copied (an end tag whose start was not written is dropped).
 */
fun copyTagRecursive(xpp: XmlPullParser, serializer: XmlSerializer) {
    if (xpp.eventType != XmlPullParser.START_TAG) {
        copyEvent(xpp, serializer)
        return
    }
    var depth = 0
    do {
        when (xpp.eventType) {
            XmlPullParser.START_TAG -> {
                serializer.startTag(xpp.namespace, xpp.name)
                copyAllAttributes(xpp, serializer)
                depth++
            }
            XmlPullParser.END_TAG -> {
                serializer.endTag(xpp.namespace, xpp.name)
                depth--
            }
            XmlPullParser.END_DOCUMENT -> return
            else -> copyEvent(xpp, serializer)
        }
        if (depth > 0) xpp.nextToken()
    } while (depth > 0)
}
