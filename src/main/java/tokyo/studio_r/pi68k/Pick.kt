package tokyo.studio_r.pi68k

/** A choice of what to load. */
sealed class Pick {
    data object System : Pick()
    data object Games : Pick()
    /**
     * Data classes compare by value, so two Disk picks of one slot are equal.
     */
    data class Disk(val slot: Slot) : Pick()
    data class Synth(val subdir: String) : Pick()
}
