package com.pelrolio.print_bluetooth_unity;

/**
 * An empty placeholder R class for this library project.
 */
public final class R
{
    private R() {}
}
