/*
 * Full-screen canvas that turns key presses into bit flags and draws the menu screens around the
 * battle. keyPressed sets a bit in pressedKeys. run is queued each frame by the frame thread and
 * moves those bits into inputFlags only once the previous frame's flags are cleared. The draw
 * methods test the bits with hasInput, switch screens through goTo and then paint. sceneId picks
 * the screen: 2 title, 3 main menu, 6 options, 7 help and 16 ending. The layout assumes a 128x128
 * screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Scene extends Canvas implements Runnable
{
    /**
     * Indexed by fontSize, 0..2.
     */
    public static final int[] FONT_SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    public static final byte HELP_PAGES = 4;
    
    public GameMIDlet owner;
    public Font font;
    public byte fontSize;
    
    // 场景
    public byte sceneId;
    /**
     * Help page shown, 0..HELP_PAGES-1; it is set to 0 on entering help.
     */
    public byte param;
    public byte savedScene;
    public byte fromBattle;
    public byte menuChoice;
    
    // 输入：每个输入码一位
    public int inputFlags;
    public int pressedKeys;
    
    // 加载
    public byte loadStep;
    public boolean loadRequested;
    public boolean loaded;

    public Scene(GameMIDlet owner){
        this.owner = owner;
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, FONT_SIZES[0]);
        sceneId = 2;
    }
    
    // Digits give 0..9, soft keys 17 and 18, the game actions 10..14.
    protected final synchronized void keyPressed(int keyCode){
        int code = -1;
        // Digit key codes are consecutive, so key 7 sets bit 7.
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) code = keyCode - KEY_NUM0;
        else if(keyCode == -6) code = 17;
        else if(keyCode == -7) code = 18;
        else switch(getGameAction(keyCode)){
            case LEFT: code = 10; break;
            case UP: code = 11; break;
            case RIGHT: code = 12; break;
            case DOWN: code = 13; break;
            case FIRE: code = 14; break;
        }
        // Presses inside one frame are ORed together, so pressing one key twice counts once.
        if(code >= 0) pressedKeys |= 1 << code;
    }
    
    // The frame loop calls this serially with paint, before each frame: the keys pressed since
    // go to the next frame once the last frame has read and cleared its own, so each press gets
    // one frame.
    public final synchronized void run(){
        // While the last frame's flags are still set, new presses wait in pressedKeys. Both
        // methods are synchronized, so no press is lost between the copy and the clear.
        if(inputFlags != 0) return;
        inputFlags = pressedKeys;
        pressedKeys = 0;
    }
    
    public final boolean hasInput(byte code){
        return (inputFlags & (1 << code)) != 0;
    }
    
    public final void goTo(byte id){
        sceneId = id;
        menuChoice = 0;
    }
    
    private boolean backPressed(){
        // Fire and either soft key all count as back.
        return hasInput((byte)14) || hasInput((byte)17) || hasInput((byte)18);
    }
    
    // White field with two bands and the caption in the top band, as in the in-battle menu.
    private void drawBands(Graphics g, String caption){
        // Fills the whole 128x128 screen and then draws 30 px bands at the top and bottom.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0x6666);
        g.fillRect(0, 0, 128, 30);
        g.fillRect(0, 98, 128, 30);
        g.setColor(0xFFFFFF);
        g.drawString(caption, 64, 8, Graphics.TOP | Graphics.HCENTER);
    }
    
    final void drawTitle(Graphics g){
        // Any key at all leaves the title for the main menu.
        if(inputFlags != 0){goTo((byte)3); return;}
        drawBands(g, GameUtil.getText(0));
        g.setColor(0);
        g.drawString(GameUtil.getText(1), 64, 56, Graphics.TOP | Graphics.HCENTER);
    }
    
    final void drawMainMenu(Graphics g){
        // 继续游戏 is offered only while a game left from the battle is loaded.
        boolean canContinue = loaded && fromBattle == 1;
        int count = canContinue ? 5 : 4;
        if(hasInput((byte)11) && menuChoice > 0) menuChoice--;
        else if(hasInput((byte)13) && menuChoice < count - 1) menuChoice++;
        // Maps the screen row to the menu item. Without continue, row 1 is options (item 2) and
        // row 3 is exit (item 4).
        int item = !canContinue && menuChoice > 0 ? menuChoice + 1 : menuChoice;
        if(hasInput((byte)14)){
            switch(item){
            case 0: GameUtil.stage = 0; goTo((byte)1); break;
            // Only reachable while continue is shown; it returns to the scene stored in
            // savedScene.
            case 1: goTo(savedScene); break;
            case 2: goTo((byte)6); break;
            case 3: param = 0; goTo((byte)7); break;
            case 4: goTo((byte)16); break;
            }
            return;
        }
        drawBands(g, GameUtil.getText(0));
        int y = 32;
        for(int i = 0; i < 5; i++){
            if(i == 1 && !canContinue) continue;
            // Item i uses text 2+i and is highlighted when it is the chosen item; rows step down
            // by the font height from y 32.
            GameUtil.drawText(g, GameUtil.getText(2 + i), 64, y, 17, i == item ? 0xFFFFFF : 0, i == item ? 0x6666 : 0xFFFFFF);
            y += font.getHeight();
        }
    }
    
    final void drawOptions(Graphics g){
        byte size = fontSize;
        if(hasInput((byte)10) && fontSize > 0) fontSize--;
        else if(hasInput((byte)12) && fontSize < FONT_SIZES.length - 1) fontSize++;
        // A new font is built only when the size has changed.
        if(size != fontSize) font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, FONT_SIZES[fontSize]);
        if(backPressed()){goTo((byte)3); return;}
        drawBands(g, GameUtil.getText(4));
        GameUtil.drawText(g, GameUtil.getText(7) + " < " + GameUtil.getText(8 + fontSize) + " >", 64, 56, 17, 0xFFFFFF, 0x6666);
    }
    
    final void drawHelp(Graphics g, byte page){
        // Left and right step param, bounded by the page argument, with 0 and HELP_PAGES-1 as the
        // limits.
        if(hasInput((byte)10) && page > 0) param--;
        else if(hasInput((byte)12) && page < HELP_PAGES - 1) param++;
        if(backPressed()){goTo((byte)3); return;}
        // The caption shows the page counted from 1, for example 2/4 for param 1.
        drawBands(g, GameUtil.getText(5) + " " + (param + 1) + "/" + HELP_PAGES);
        // The help texts are 11..14. Each line holds at most ten characters, and lines are drawn
        // one font height apart from y 32.
        String[] lines = GameUtil.wrapText(GameUtil.getText(11 + param), 10);
        g.setColor(0);
        for(int i = 0; i < lines.length; i++)
            g.drawString(lines[i], 4, 32 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    
    final void drawEnding(Graphics g){
        // Any key ends the MIDlet through owner.exit.
        if(inputFlags != 0){owner.exit(); return;}
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0xFFFFFF);
        g.drawString(GameUtil.getText(15), 64, 56, Graphics.TOP | Graphics.HCENTER);
    }
}
