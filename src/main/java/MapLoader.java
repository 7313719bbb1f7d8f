/*
 * Base for level loaders: it reads a level's node table from a resource, tests membership in it,
 * and lets subclasses read one sprite from a SpriteStack without disturbing it. setNodeTable
 * installs a table directly and then calls the subclass's loadMap with -2.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public abstract class MapLoader {

    protected int[] navTable = null;
    protected boolean active = true;
    protected String status = "";

    protected void loadMapInfo(int levelNum)
    {
        try{
        // The file holds an int count followed by that many ints.
        InputStream mem = new Object().getClass().getResourceAsStream("/map_info_" + levelNum + ".dat");
        DataInputStream df = new DataInputStream(mem);
        int sz = df.readInt();

        navTable = new int[sz];

        for(int i = 0; i < sz; i++)
        {
            status = "reading NT: " + i;
            navTable[i] = df.readInt();
        }
        df.close();
        }
        catch(Exception e)
        {
            // Failures are only printed, and a failure mid-read leaves a partly filled table.
            e.printStackTrace();
        }
    }

    protected boolean containsNode(int node)
    {
        boolean contained = false;

        for(int i = 0; i < navTable.length; i++)
        {
            if(node == navTable[i])
            {
                contained = true;
                break;
            }
        }
        return contained;
    }

    public void setNodeTable(int[] nodeTable) throws Exception
    {
        this.navTable = nodeTable;
        
        loadMap(-2);
    }

    public abstract void loadMap(int levelNum) throws Exception;

    protected Animation extractTop(SpriteStack stack, int x)
    {
        // Returns the item at position x from the bottom: with 5 items and x 1, the top 3 are
        // popped, index 1 is read, and the 3 are pushed back in their original order.
        Animation[] popped = new Animation[stack.size() - x - 1];
        int ps = popped.length;

        for(int i = 0; i < ps; i++)
            popped[i] = stack.pop();

        Animation topOfStack = stack.peekTop();

        // Restore!
        for(int i = ps - 1; i >= 0; i--)
            stack.push(popped[i]);

        return topOfStack;
    }

    protected boolean isNonZero(int x)
    {
        if(x == 0)
            return false;

        return true;
    }
}
