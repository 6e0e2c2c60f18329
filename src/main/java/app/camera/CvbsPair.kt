/*
 * Holds two strings, and toString joins them: ("a","b") prints "a,b".
 */
package app.camera

data class CvbsPair(val cvbs1: String, val cvbs2: String) {
    override fun toString(): String = "$cvbs1,$cvbs2"
}
