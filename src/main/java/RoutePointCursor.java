/**
 * Wraps an inner ObjectCursor and counts the points it returns, so phase() is (counter - 1) % 4 on
 * planar routes and 4 otherwise. If a planar route's first point equals ORIGIN, the next three are
 * skipped but counted, so phases read 3, then 0. rewind resets the count.
 */
public final class RoutePointCursor extends ObjectCursor
{

    Route route;
    ObjectCursor inner = null;
    int counter;

    final boolean hasNext()
    {
        return inner.hasNext();
    }

    final Object next()
    {
        ShortPoint raw = (ShortPoint)inner.next();
        if(counter == 0 && route.isPlanar() && Vectors.equalsVec(raw, Vectors.ORIGIN))
        {
            inner.next();
            inner.next();
            inner.next();
            counter += 3;
        }
        counter++;
        return raw;
    }

    final int phase()
    {
        if(route.isPlanar())
            return (counter - 1) % 4;
        else
            return 4;
    }

    final boolean rewind()
    {
        if(inner.rewind())
        {
            counter = 0;
            return true;
        } else
        {
            return false;
        }
    }
}
