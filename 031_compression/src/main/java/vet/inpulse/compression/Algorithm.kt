/*
 * Lists the compression formats that the factory can build codecs for.
 */
package vet.inpulse.compression

enum class Algorithm {
    ZLIB
}
