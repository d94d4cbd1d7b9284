// Stand-in for csense-kotlin: an exception that records no stack trace.
package csense.kotlin.exceptions

class NoStackTraceException(message: String) : Exception(message, null, false, false)
