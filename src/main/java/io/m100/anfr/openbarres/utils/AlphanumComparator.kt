package io.m100.anfr.openbarres.utils

/**
 * Natural order: runs of digits compare by their value, so "LTE 800" comes before "LTE 1800".
 */
class AlphanumComparator : Comparator<String> {

    override fun compare(a: String, b: String): Int {
        var i = 0
        var j = 0
        while (i < a.length && j < b.length) {
            val chunkA = chunk(a, i)
            val chunkB = chunk(b, j)
            i += chunkA.length
            j += chunkB.length
            val result = if (chunkA[0].isDigit() && chunkB[0].isDigit()) {
                chunkA.trimStart('0').length.compareTo(chunkB.trimStart('0').length)
                    .takeIf { it != 0 } ?: chunkA.trimStart('0').compareTo(chunkB.trimStart('0'))
            } else {
                chunkA.compareTo(chunkB)
            }
            if (result != 0) return result
        }
        return (a.length - i).compareTo(b.length - j)
    }

    private fun chunk(s: String, start: Int): String {
        val digits = s[start].isDigit()
        var end = start
        while (end < s.length && s[end].isDigit() == digits) end++
        return s.substring(start, end)
    }
}
