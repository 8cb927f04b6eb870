package com.briridor.playassure

import kotlin.random.Random

/**
 * Object used to implement the random factory provider
 */
internal object PlayAssureManagerABRandomFactory : () -> Random
{
    override fun invoke(): Random
    {
        // Time-seeded: calls within the same millisecond yield identical sequences.
        return Random(System.currentTimeMillis())
    }
}
