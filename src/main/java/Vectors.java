/**
 * Static helpers for ShortPoint values. Builders and readers return new points, while the
 * arithmetic, rotation and step helpers change the point passed first and return that same object,
 * so calls chain on one point. A static block fills shared offset constants, NEIGHBOURS and the
 * direction tables that rotate and stepDir index with dir 0 to 3.
 */
public final class Vectors
{

    static final ShortPoint OFFSET_0_NEG2;
    static final ShortPoint OFFSET_0_NEG1;
    static final ShortPoint ORIGIN;
    static final ShortPoint OFFSET_0_POS1;
    static final ShortPoint OFFSET_0_POS2;
    static final ShortPoint OFFSET_1_NEG2;
    static final ShortPoint OFFSET_1_NEG1;
    static final ShortPoint OFFSET_1_ZERO;
    static final ShortPoint OFFSET_1_POS1;
    static final ShortPoint OFFSET_1_POS2;
    static final ShortPoint OFFSET_2_NEG1;
    static final ShortPoint OFFSET_2_ZERO;
    static final ShortPoint OFFSET_2_POS1;
    static final ShortPoint OFFSET_NEG1_NEG2;
    static final ShortPoint OFFSET_NEG1_NEG1;
    static final ShortPoint OFFSET_NEG1_ZERO;
    static final ShortPoint OFFSET_NEG1_POS1;
    static final ShortPoint OFFSET_NEG1_POS2;
    static final ShortPoint OFFSET_NEG2_NEG1;
    static final ShortPoint OFFSET_NEG2_ZERO;
    static final ShortPoint OFFSET_NEG2_POS1;
    static ShortPoint NEIGHBOURS[];
    /**
     * Unit steps filled in the static block: dir 0 is (0, -1), 1 is (0, 1), 2 is (-1, 0) and 3 is
     * (1, 0), the same order as NEIGHBOURS and shiftByDir.
     */
    private static int stepDx[] = new int[4];
    private static int stepDy[] = new int[4];
    /**
     * Coefficients for rotate: dir 0 keeps (x, y), 1 gives (-x, -y), 2 gives (y, -x) and 3 gives
     * (-y, x).
     */
    private static int rotXCoefA[] = {
        1, -1, 0, 0
    };
    private static int rotYCoefA[] = {
        1, -1, 0, 0
    };
    private static int rotXCoefB[] = {
        0, 0, 1, -1
    };
    private static int rotYCoefB[] = {
        0, 0, -1, 1
    };

    static ShortPoint copy(ShortPoint src)
    {
        return new ShortPoint(src.x, src.y);
    }

    static ShortPoint of(int a, int b)
    {
        return new ShortPoint(a, b);
    }

    /**
     * Reads x then y as shorts, the order writeVec writes them.
     */
    static ShortPoint readVec(ByteReader r)
    {
        short x = r.readShort();
        short y = r.readShort();
        return new ShortPoint(x, y);
    }

    static void writeVec(ShortPoint v, ByteWriter dest)
    {
        dest.writeShort(v.x);
        dest.writeShort(v.y);
    }

    /**
     * The compound assignment narrows back to short, so a sum past 32767 wraps around.
     */
    static ShortPoint addTo(ShortPoint left, int addA, int addB)
    {
        left.x += addA;
        left.y += addB;
        return left;
    }

    static ShortPoint addVec(ShortPoint left, ShortPoint right)
    {
        return addTo(left, right.x, right.y);
    }

    static ShortPoint subtractFrom(ShortPoint left, int subA, int subB)
    {
        left.x -= subA;
        left.y -= subB;
        return left;
    }

    static ShortPoint subtractVec(ShortPoint left, ShortPoint right)
    {
        return subtractFrom(left, right.x, right.y);
    }

    /**
     * Integer division truncates toward zero, so (-5, 7) divided by (2, 2) gives (-2, 3). A zero
     * divisor throws ArithmeticException.
     */
    static ShortPoint divideBy(ShortPoint p, int divA, int divB)
    {
        p.x = (short)(p.x / divA);
        p.y = (short)(p.y / divB);
        return p;
    }

    /**
     * The short cast wraps overflow: 200 times 200 is 40000 and is stored as -25536.
     */
    static ShortPoint multiplyBy(ShortPoint p, int factorA, int factorB)
    {
        p.x = (short)(p.x * factorA);
        p.y = (short)(p.y * factorB);
        return p;
    }

    static ShortPoint rotate(ShortPoint p, int dir)
    {
        // The new x goes to a temporary because the y formula still reads the old x. For example,
        // (1, 0) with dir 2 becomes (0, -1).
        short tmpA = (short)(rotXCoefA[dir] * p.x + rotXCoefB[dir] * p.y);
        p.y = (short)(rotYCoefA[dir] * p.y + rotYCoefB[dir] * p.x);
        p.x = tmpA;
        return p;
    }

    /**
     * Each part of to minus from is replaced by SeededRandomUtil.sign of it and added to from
     * itself, so from is moved and returned. When both parts are zero, null comes back and from is
     * unchanged.
     */
    static ShortPoint stepToward(ShortPoint from, ShortPoint to)
    {
        ShortPoint delta = subtractVec(new ShortPoint(to.x, to.y), from);
        delta.x = (short)SeededRandomUtil.INSTANCE.sign(delta.x);
        delta.y = (short)SeededRandomUtil.INSTANCE.sign(delta.y);
        if(delta.x == 0 && delta.y == 0)
            return null;
        return addVec(from, delta);
    }

    /**
     * dir must be 0 to 3, or the table access throws.
     */
    static ShortPoint stepDir(ShortPoint p, int dir, int amount)
    {
        p.x += stepDx[dir] * amount;
        p.y += stepDy[dir] * amount;
        return p;
    }

    static boolean equalsVec(ShortPoint left, ShortPoint right)
    {
        if(left.x == right.x && left.y == right.y)
            return true;
        else
            return false;
    }

    static ShortPoint newVec(int a, int b)
    {
        return new ShortPoint(a, b);
    }

    static ShortPoint copyVec(ShortPoint src)
    {
        return newVec(src.x, src.y);
    }

    /**
     * Uses the same directions as stepDir but a fixed 16 units. A dir outside 0 to 3 leaves p
     * unchanged.
     */
    static ShortPoint shiftByDir(ShortPoint p, int dir)
    {
        switch(dir)
        {
        case 0:
            p.y -= 16;
            break;

        case 1:
            p.y += 16;
            break;

        case 2:
            p.x -= 16;
            break;

        case 3:
            p.x += 16;
            break;
        }
        return p;
    }

    static 
    {
        new ShortPoint(0, -4);
        new ShortPoint(0, -3);
        OFFSET_0_NEG2 = of(0, -2);
        OFFSET_0_NEG1 = of(0, -1);
        ORIGIN = of(0, 0);
        OFFSET_0_POS1 = of(0, 1);
        OFFSET_0_POS2 = of(0, 2);
        new ShortPoint(1, -4);
        new ShortPoint(1, -3);
        OFFSET_1_NEG2 = of(1, -2);
        OFFSET_1_NEG1 = of(1, -1);
        OFFSET_1_ZERO = of(1, 0);
        OFFSET_1_POS1 = of(1, 1);
        OFFSET_1_POS2 = of(1, 2);
        new ShortPoint(2, -2);
        OFFSET_2_NEG1 = of(2, -1);
        OFFSET_2_ZERO = of(2, 0);
        OFFSET_2_POS1 = of(2, 1);
        new ShortPoint(2, 2);
        new ShortPoint(-1, -4);
        new ShortPoint(-1, -3);
        OFFSET_NEG1_NEG2 = of(-1, -2);
        OFFSET_NEG1_NEG1 = of(-1, -1);
        OFFSET_NEG1_ZERO = of(-1, 0);
        OFFSET_NEG1_POS1 = of(-1, 1);
        OFFSET_NEG1_POS2 = of(-1, 2);
        new ShortPoint(-2, -2);
        OFFSET_NEG2_NEG1 = of(-2, -1);
        OFFSET_NEG2_ZERO = of(-2, 0);
        OFFSET_NEG2_POS1 = of(-2, 1);
        new ShortPoint(-2, 2);
        // These constants are mutable, so passing one to a mutating helper such as addTo changes
        // it for every user. copy or copyVec gives a separate instance.
        NEIGHBOURS = (new ShortPoint[] {
            new ShortPoint(0, -1), new ShortPoint(0, 1), new ShortPoint(-1, 0), new ShortPoint(1, 0)
        });
        stepDx[2] = -1;
        stepDx[3] = 1;
        stepDy[0] = -1;
        stepDy[1] = 1;
    }
}
