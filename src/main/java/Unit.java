/*
 * One fighter: its cell on its side's board, its drawing position, hp, charge and a number shown
 * over it for ten frames. drawUnit also detects death. Once hp is zero or less, it marks the unit
 * dead, lowers that side's count and empties the hand instead of drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit
{
    public Image image;
    // 0..4 玩家，5..9 敌人
    public byte index;
    public byte col;
    public byte row;
    public int pixelX;
    public int pixelY;
    public int hp;
    public int charge;
    
    // 显示一会儿的数字
    public byte damage;
    public byte lostHp;
    public byte chargeGain;
    public byte shownFrames;
    
    public boolean alive;
    public boolean revealed;
    public boolean selected;
    public boolean exposed;

    public Unit(Image image, byte index, byte col, byte row){
        this.image = image;
        this.index = index;
        this.col = col;
        this.row = row;
        // Players sit in the right half of the buffer and enemies in the left. A player at column
        // 2 starts at 172 and an enemy at 44; with the scroll at -128 the player shows at 44 on
        // screen.
        pixelX = (index < 5 ? 132 : 4) + 20 * col;
        pixelY = 4 + 20 * row;
        hp = 20;
        alive = true;
        exposed = true;
    }
    
    public final void drawUnit(Graphics g){
        if(hp <= 0){
            // drawUnits calls this only for living units, so a unit dies once.
            alive = false;
            if(index < 5) GameUtil.playerCount--;
            else GameUtil.enemyCount--;
            GameUtil.handCount = 0;
            GameUtil.handDirty = true;
            return;
        }
        g.drawImage(image, pixelX + BattleScene.scrollX, pixelY, Graphics.TOP | Graphics.LEFT);
        // Damage wins over lost hp, which wins over charge gain; after ten frames all three are
        // cleared together.
        if(damage != 0 || lostHp != 0 || chargeGain != 0){
            drawNumber(g, damage != 0 ? damage : lostHp != 0 ? lostHp : chargeGain);
            if(++shownFrames == 10){
                damage = 0;
                lostHp = 0;
                chargeGain = 0;
                shownFrames = 0;
            }
        }
    }
    
    // Digits right to left, ending at the unit's centre.
    private void drawNumber(Graphics g, int value){
        // For 15 at screen x 0, the 5 goes at 4 and the 1 at -2; each digit moves 6 px further
        // left.
        int x = pixelX + BattleScene.scrollX + 10;
        do{
            x -= 6;
            g.drawImage(GameUtil.numberImages[value % 10], x, pixelY, Graphics.TOP | Graphics.LEFT);
            value /= 10;
        }while(value > 0);
    }
    
    public final void drawHealthBar(Graphics g){
        g.setColor(0xFF0000);
        g.fillRect(pixelX + BattleScene.scrollX, pixelY + 18, 20, 2);
        g.setColor(0x00FF00);
        // The green width is hp in pixels over the 20 px red bar, so hp 13 shows 13 px of green.
        g.fillRect(pixelX + BattleScene.scrollX, pixelY + 18, hp, 2);
    }
    
    public final void drawHighlight(Graphics g){
        g.setColor(0xFFFF00);
        // drawRect covers width plus one, so 19 outlines the whole 20 px unit.
        g.drawRect(pixelX + BattleScene.scrollX, pixelY, 19, 19);
    }
}
