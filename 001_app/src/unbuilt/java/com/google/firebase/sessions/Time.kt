package com.google.firebase.sessions

import kotlinx.serialization.Serializable
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Serializable
internal data class Time(val ms: Long) {
  /**
   * Microseconds, computed once when the instance is built; overflows Long once ms exceeds about
   * 9.2e15.
   */
  val us: Long = ms * 1_000
  val seconds: Long = ms / 1_000

  /** Subtracts the given [time] from this time, returning a [Duration] object. */
  operator fun minus(time: Time): Duration = (ms - time.ms).toDuration(DurationUnit.MILLISECONDS)
}
