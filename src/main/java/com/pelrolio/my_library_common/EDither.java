/*
 * Names the two ways PrintImage turns grey into black and white dots.
 */
package com.pelrolio.my_library_common;

public enum EDither
{
    /** Black below mid grey. */
    NONE,
    FLOYD_STEINBERG
}
