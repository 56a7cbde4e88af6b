/*
 * Immutable value that bundles a content alignment, a size function, a size animation spec and a
 * clip flag, and is compared, hashed and printed field by field.
 */
package unnamed;

public final class ChangeSize {
    public final ContentAlignment alignment;
    public final Invokable size;
    public final SizeAnimationSpec animationSpec;
    public final boolean clip;

    public ChangeSize(ContentAlignment alignment, Invokable size, SizeAnimationSpec animationSpec, boolean clip) {
        this.alignment = alignment;
        this.size = size;
        this.animationSpec = animationSpec;
        this.clip = clip;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ChangeSize)) {
            return false;
        }
        ChangeSize changeSize = (ChangeSize) other;
        // Equal only when all four fields match, using Equality.areEqual for the three objects and
        // == for the flag.
        return Equality.areEqual(this.alignment, changeSize.alignment) && Equality.areEqual(this.size, changeSize.size) && Equality.areEqual(this.animationSpec, changeSize.animationSpec) && this.clip == changeSize.clip;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier combination in declaration order, alignment first and clip last;
        // it calls hashCode on the three objects, so it needs them to be non-null.
        return Boolean.hashCode(this.clip) + ((this.animationSpec.hashCode() + ((this.size.hashCode() + (this.alignment.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "ChangeSize(alignment=" + this.alignment + ", size=" + this.size + ", animationSpec=" + this.animationSpec + ", clip=" + this.clip + ')';
    }
}
