/*
 * Maps each AccessTokenException variant to a 4-byte tag from 1 to 4 and back. read takes the tag,
 * then reads one string with FfiConverterString and passes it to the matching variant. write emits
 * only the tag.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeAccessTokenError : FfiConverterRustBuffer<AccessTokenException> {
    override fun read(buf: ByteBuffer): AccessTokenException {
        
            // An unknown tag, such as 0 or 5, throws a RuntimeException before any string is read.
            return when(buf.getInt()) {
            
            1 -> AccessTokenException.InvalidKeys(
                FfiConverterString.read(buf),
                )
            2 -> AccessTokenException.InvalidEnv(
                FfiConverterString.read(buf),
                )
            3 -> AccessTokenException.InvalidClaims(
                FfiConverterString.read(buf),
                )
            4 -> AccessTokenException.Encoding(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    
    override fun allocationSize(value: AccessTokenException): ULong = 4UL

    override fun write(value: AccessTokenException, buf: ByteBuffer) {
        // Each branch writes the variant's tag and nothing else, so the 4-byte allocationSize
        // covers exactly what write produces.
        when(value) {
            is AccessTokenException.InvalidKeys -> {
                buf.putInt(1)
                Unit
            }
            is AccessTokenException.InvalidEnv -> {
                buf.putInt(2)
                Unit
            }
            is AccessTokenException.InvalidClaims -> {
                buf.putInt(3)
                Unit
            }
            is AccessTokenException.Encoding -> {
                buf.putInt(4)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ 
            
        }
    }

    
}
