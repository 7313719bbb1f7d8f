/**
 * Lazily created single registry of frame sources indexed by type id, where an id is the position
 * at which a source was added or set. getSprite returns null for ids at or past the count.
 * disposeAll and disposeExcept dispose sources and null their slots without changing the count, so
 * later lookups of those ids also give null.
 */
public class SpriteRegistry {

    private static SpriteRegistry instance = null;

    private ObjectList sprites;

    private SpriteRegistry()
    {
        sprites = new ObjectList();
    }

    public static SpriteRegistry getInstance()
    {
        if(instance == null)
        {
            instance = new SpriteRegistry();
        }

        return instance;
    }

    public FrameSource getSprite(int typeId)
    {
        if(typeId >= sprites.size())
            return null;

        return (FrameSource)sprites.get(typeId);
    }

    public void addSprite(FrameSource spr)
    {
        sprites.add(spr);
    }

    public void setSprite(FrameSource spr, int typeId)
    {
        sprites.set(spr, typeId);
    }

    public void disposeAll()
    {
        Object[] remainingSprites = sprites.getItems();

        int size = remainingSprites.length;

        // Walks the whole backing array, not just the first size() entries.
        for(int i = 0; i < size; i++)
            {
                FrameSource spr = (FrameSource)remainingSprites[i];
                // If this sprite isn't disposed
                if(spr != null)
                {
                    spr.dispose();
                    sprites.set(null, i);
                }
            }
    }

    public void disposeExcept(int[] keep)
    {
        Object[] remainingSprites = sprites.getItems();

        int size = remainingSprites.length;
        // Loop thru!
        for(int i = 0; i < size; i++)
            {
                FrameSource spr = (FrameSource)remainingSprites[i];
                // If this sprite isn't disposed
                if(spr != null)
                {
                    // Example: with four sources and keep {0, 2}, sources 1 and 3 are disposed.
                    if(!containsIndex(i, keep))
                    {
                        spr.dispose();
                        sprites.set(null, i);
                    }
                }
            }

    }

    private boolean containsIndex(int x, int[] items)
    {
        boolean contains = false;
        // Linear scan, so an empty keep array makes disposeExcept dispose everything.
        for(int i = 0; i < items.length; i++)
        {
            if(x == items[i])
            {
                contains = true;
                break;
            }
        }

        return contains;
    }

}
