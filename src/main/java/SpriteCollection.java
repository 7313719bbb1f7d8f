/*
 * Contract for a holder of LoopAnimation items: it collects, tests and removes them, can be
 * cleared, reset or refreshed, and draws anchored labels.
 */
import javax.microedition.lcdui.Graphics;

public interface SpriteCollection {
    public void drawLabel(String label, int x, int y, int anchor, Graphics g);
    public void clear();
    public boolean contains(LoopAnimation sprite);
    public void removeItem(LoopAnimation sprite);
    public void reset();
    public void refresh();
    public void collectItem(LoopAnimation sprite);
}
