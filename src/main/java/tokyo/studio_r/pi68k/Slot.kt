package tokyo.studio_r.pi68k

/**
 * One mountable device slot. [index] is its position WITHIN [kind]
 * (FDD0 / HDD1 / SCSI3 …). [all] is the complete, fixed inventory.
 */
data class Slot(val kind: Kind, val index: Int) {
    enum class Kind { FD, HD, SCSI }

    /**
     * For example, FD 0 gives "fd0" and SCSI 3 gives "scsi3".
     */
    val key: String get() = "${kind.name.lowercase()}$index"
    val title: String get() = "${when (kind) {
        Kind.FD -> "FDD"; Kind.HD -> "HDD"; Kind.SCSI -> "SCSI"
    }}$index"
    /** Floppies are ejected, everything else is removed. */
    val removeTitle: String get() = if (kind == Kind.FD) "EJECT" else "REMOVE"

    companion object {
        /**
         * There are 11 slots, ordered by kind and then index: 2 FD, 2 HD, 7 SCSI.
         */
        val all: List<Slot> = (0..1).map { Slot(Kind.FD, it) } +
            (0..1).map { Slot(Kind.HD, it) } +
            (0..6).map { Slot(Kind.SCSI, it) }
    }
}
