@file:JvmName("ApiKeyJvm")

package io.toxicity.apikey

import java.time.Instant
import kotlinx.datetime.toKotlinInstant

/**
 * Determines if the ApiKey was created after the given [instant] in time.
 *
 * @param instant The instant in time used to determine if this ApiKey was created after.
 * @return true if this value was created after [instant]; otherwise false.
 */
public inline fun ApiKey.Data<*>.wasCreatedAfter(instant: Instant): Boolean = wasCreatedAfter(instant.toKotlinInstant())

/**
 * Overload for a whole key, which checks the creation time held in its data.
 */
public inline fun ApiKey<*>.wasCreatedAfter(instant: Instant): Boolean = data.wasCreatedAfter(instant.toKotlinInstant())
