/**
 * A list of Units, one per typeId, kept sorted again after every change.
 */
public final class CellSet
{

    VectorList cells;

    final void notifyChanged()
    {
        SeededRandomUtil.INSTANCE.sortList(cells, 0);
    }

    final Skill getCell(int idx)
    {
        return (Skill)cells.get(idx);
    }

    final int totalCount()
    {
        int total = 0;
        int i = cells.size();
        while(i-- > 0) 
        {
            Skill entry = getCell(i);
            total += entry.totalLevel();
        }

        return total;
    }

    /**
     * The name notwithstanding, an existing cell gains count levels rather than being overwritten.
     */
    final void setCount(int typeId, int count)
    {
        Skill existing;
        if((existing = findCell(typeId)) != null)
        {
            existing.gainLevel(count);
        } else
        {
            Skill newEntry = new Skill();
            newEntry.init(typeId, count, 0);
            cells.add(newEntry);
        }
        notifyChanged();
    }

    final Skill findCell(int tier)
    {
        int count = cells.size();
        for(int i = 0; i < count; i++)
        {
            Skill entry = (Skill)cells.get(i);
            if(entry.typeId == tier)
                return entry;
        }

        return null;
    }

    final Cursor2 walkerFor(int typeId) {
        Cursor walkerCore = new Cursor();
        walkerCore.kind = typeId;
        FilteredIterator walker = new FilteredIterator();
        walker.setup(cells.newCursor(), walkerCore);
        return walker;
    }

    public CellSet()
    {
        cells = null;
    }

    /**
     * Always gives a fresh empty list first, so 255 yields no cells rather than leaving the old
     * ones.
     */
    final void loadSpawns(int yIdx)
    {
        int idx = 0;
        cells = new VectorList();
        cells.kind = 1;
        
        if(yIdx == 255)
            return;

        // Records are read as typeId, value pairs until a 255 typeId or the end of the row.
        while(yIdx < LookupTables.records.length && idx < LookupTables.records[yIdx].length)
        {
            int type_id = Integer.parseInt(LookupTables.records[yIdx][idx++]);
            // Negative values stand for signed bytes and are shifted back into the 0..255 range.
            if(type_id < 0)
                type_id += 256;
            if(type_id == 255)
                break;
            
            int raw_val = Integer.parseInt(LookupTables.records[yIdx][idx++]);
            if(raw_val < 0) raw_val += 256;
            Skill cell = new Skill();
            cell.init(type_id, raw_val, 0);
            cells.add(cell);
        }

    }
}
