package app.attribution;

/**
 * Helper class to pack version information into a single long (holding a major version in the first and minor in the second 32 bits)
 */
class PackedVersion implements SdkVersion {
    private final long packed;

    PackedVersion(int major, int minor) {
        // The mask stops a negative minor from sign-extending into the major bits. For example,
        // minor -1 fills only the low 32 bits.
        this((((long) major) << 32) | (minor & 0xffffffffL));
    }

    PackedVersion(long packed) {
        this.packed = packed;
    }

    @Override
    public int major() {
        // The shift returns the upper 32 bits, and the cast in minor() keeps the lower 32.
        return (int) (packed >> 32);
    }

    @Override
    public int minor() {
        return (int) packed;
    }
}
