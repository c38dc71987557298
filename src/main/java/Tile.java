/*
 * A board cell that draws its tree by type while the tree stands, and the single stump image after
 * it falls. drawBase paints at buffer coordinates into the board buffer, while drawOverlay paints
 * onto the screen shifted by the board scroll.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tile
{
    public byte type;
    // 在256x128缓冲中的左上角
    public int x;
    public int y;
    // 树木站立；被击中时倒下
    public boolean treeStanding;

    public Tile(byte type, int x, int y){
        this.type = type;
        this.x = x;
        this.y = y;
        treeStanding = true;
    }
    
    private Image image(){
        return treeStanding ? BattleScene.treeImages[type] : BattleScene.stumpImage;
    }
    
    public final void drawBase(Graphics g){
        g.drawImage(image(), x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    // Drawn on the screen over the unit on the tile above.
    public final void drawOverlay(Graphics g){
        g.drawImage(image(), x + BattleScene.scrollX, y, Graphics.TOP | Graphics.LEFT);
    }
}
