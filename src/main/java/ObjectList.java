/*
 * Growable array list that is also its own Enumeration: enumerate resets one shared cursor and
 * returns this object, so only one walk can run at a time and contains restarts it. Removals null
 * a slot and compact the array, and enumeration stops at the first null slot.
 */
import java.util.Enumeration;

public class ObjectList implements Enumeration{

    private Object[] items;
    private int count = 0;
    private int enumIndex;

    public ObjectList(int size)
    {
        items = new Object[size];
    }

    public ObjectList()
    {
        items = new Object[5];
    }

    public Object[] getItems()
    {
        return items;
    }

    public void add(Object obj)
    {
        Object[] biggerItems;

        // Doubles the capacity when full: the default 5 slots become 10 on the sixth add, with
        // items copied in order.
        if(count >= items.length)
        {
            // Too many items? Resize!
            biggerItems = new Object[items.length * 2];

            // Copy all items to the new array
            for(int i = 0, size = items.length; i < size; i++)
            {
                biggerItems[i] = items[i];
            }

            items = biggerItems;
            // Dump it!
            biggerItems = null;
        }
            items[count] = obj;
            // increment count (necessity!)
            count++;
    }

    public void set(Object obj, int index)
    {
        // Writes the slot directly without changing count; the index must be below the array's
        // capacity.
        items[index] = obj;
    }

    public Object get(int index)
    {
        return items[index];
    }

    public void remove(Object obj)
    {

        int i = 0;

        int i_len = items.length;
        for(;i < i_len; i++)
        {
            // Removes only the first item equal to obj; nothing happens if none matches.
            if(items[i] != null && items[i].equals(obj))
            {
                 // Found it? DUMP it!
                 items[i] = null;

                 // An emptied last slot leaves no gap before it, so compaction is skipped.
                 if(i != items.length - 1)
                     compact();

                 // decrement count
                 count --;
                 break;
            }
        }

    }

    private void compact()
    {
        Object[] fixedItems = new Object[items.length];

        int i = 0, j = 0;
        // Copies non-null items forward in order, so [a, null, c] becomes [a, c, null].
        for(int size = items.length; i < size; i++)
        {
            if(items[i] != null)
            {
                fixedItems[j] = items[i];
                j++;
            }
        }
        items = fixedItems;
        fixedItems = null;
    }

    public Object first()
    {
        return items[0];
    }

    public Object last()
    {
        // Scans from the end of the backing array, so it finds the last non-null item whatever
        // count holds.
        int i = items.length - 1;
        // Iterate backwards until we find a non-null value
        for(; i >= 0; i--)
        {
            if(items[i] != null)
                return items[i];
        }
        // Must be empty :)
        return null;
    }

    public void clear()
    {
        // For each item, set it to null
        for(int i = 0, ic = items.length; i < ic; i++)
        {
            items[i] = null;
        }
        // Reset count
        count = 0;
    }

    public void removeAt(int index)
    {
        items[index] = null;
        count--;
        compact();
    }

    public Enumeration enumerate()
    {
        enumIndex = 0;
        return this;
    }

    public boolean contains(Object obj)
    {
        Object lastObj = null;
        for(Enumeration e = enumerate(); e.hasMoreElements();)
        {
            lastObj = e.nextElement();

            // Calls each element's equals with obj as the argument.
            if(lastObj.equals(obj))
                return true;
        }

        lastObj = null;
        return false;
    }

    public int size()
    {
        return count;
    }

    public boolean hasMoreElements()
    {
        // Stops at the array end or at the first null slot.
        if(enumIndex < items.length)
            if(items[enumIndex] != null)
                return true;

        return false;
    }

    public Object nextElement()
    {
        return items[enumIndex++];
    }

}
