/*
 * Holds one device file's name, week, size, cluster bytes and cluster block addresses.
 */
package dvr

data class DvrFile(val name: String, val week: Int, val size: Long, val clusterBytes: Int, val lbas: LongArray)
