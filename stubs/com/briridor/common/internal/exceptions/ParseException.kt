// Stand-in for the maker's parse error (com.briridor.common.internal.exceptions), which is not
// available here. It is an IOException: the parsers' callers catch it as one.
package com.briridor.common.internal.exceptions

import java.io.IOException

class ParseException(message: String) : IOException(message)
