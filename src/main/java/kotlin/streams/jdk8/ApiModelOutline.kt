package kotlin.streams.jdk8

import java.util.StringJoiner

import javax.net.ssl.SNIHostName

// Thin wrappers that keep references to newer platform APIs in one place.

fun getFromCache(o: ClassValue<*>, c: Class<*>): Any? {
    // Computes once per class, then returns the cached value.
    return o.get(c)
}

fun newStringJoiner(delimiter: CharSequence, prefix: CharSequence, suffix: CharSequence): StringJoiner {
    return StringJoiner(delimiter, prefix, suffix)
}

/**
 * Throws IllegalArgumentException for names that are not valid hostnames.
 */
fun newSNIHostName(s: String): SNIHostName {
    return SNIHostName(s)
}

fun noOp() {}
