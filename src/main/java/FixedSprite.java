/**
 * An Entity that accepts any placement: it resets kind, group, tile and variant and rewinds to
 * frame 0, has no owner and is always interactable.
 */
public final class FixedSprite extends Entity {

    /**
     * The position and span arguments are ignored.
     */
    final boolean canPlace(int tx, int ty, int gridSpan)
    {
        kind = 3;
        group = 2;
        tile = -1;
        variant = 0;
        seekFrame(0);
        return true;
    }

    final TextBuilder getOwner()
    {
        return null;
    }

    final void onStateChange(int newState)
    {
    }

    final boolean isInteractable()
    {
        return true;
    }

    final void write(ByteWriter out)
    {
        super.write(out);
    }

    final void read(ByteReader in)
    {
        super.read(in);
    }
}
