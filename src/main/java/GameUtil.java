/*
 * Holds the battle's shared static state, the magic, unit and stage tables, the text list and
 * small drawing helpers that scenes and units read and write directly. The fields are static, so
 * they keep their values across scenes and across a restart inside one VM until some code resets
 * them. Random numbers come from one generator and are kept non-negative, so ranges can be taken
 * by remainder. Text is looked up by index, and drawText fills a box behind each string before
 * drawing it.
 */
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil
{
    // 关卡与战斗状态
    public static byte stage;
    public static byte battleState;
    public static byte playerCount;
    public static byte enemyCount;
    
    // 手牌与选择
    public static byte handCount;
    /**
     * Unit.drawUnit sets handCount to 0 and handDirty to true whenever a unit dies.
     */
    public static boolean handDirty;
    public static boolean choosingMagic;
    public static byte actionChoice;
    
    // 魔法与效果
    public static byte currentMagic;
    public static byte magicFrames;
    public static byte magicCharge;
    public static byte magicStep;
    public static boolean magicHasCharge;
    public static boolean effectActive;
    public static boolean effectOnBoard;
    public static boolean enemyEffectOnBoard;
    public static byte effectWidth;
    public static byte effectHeight;
    public static int effectX;
    public static int effectY;
    public static byte effectCol;
    public static byte effectRow;
    /**
     * Goes up by one on each drawHud call, whether or not the magic window shows.
     */
    public static int animFrame;
    
    // 图片
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    /**
     * Indexed by digit, 0..9, for Unit.drawNumber.
     */
    public static Image[] numberImages = new Image[10];
    public static Image magicWindow;
    public static Image unitOverlay;
    public static Image magicImage;
    
    /**
     * One row a magic: 0 aim (0: a tile of the other board, picked with the cursor; else the
     * caster's own board), 1 power (hp taken; for magic 6 the charge each unit gains), 2 effect
     * width, 3 frame height, 4 unused, 5 height the effect starts raised by, 6 step it falls by
     * each frame, 7 frame count (2 or more).
     */
    public static final byte[][] magicTable = {
        {0, 5, 20, 20, 0, 0, 0, 4},
        {0, 6, 20, 20, 0, 40, 8, 3},
        {0, 7, 20, 30, 0, 0, 0, 4},
        {0, 8, 24, 24, 0, 30, 10, 3},
        {0, 10, 20, 20, 0, 0, 0, 5},
        {1, 0, 20, 20, 0, 0, 0, 4},   // 隐藏3x3内的单位
        {1, 10, 20, 20, 0, 0, 0, 4},  // 全体蓄力
        {1, 0, 20, 20, 0, 0, 0, 4},   // 治疗一个单位
        {0, 15, 30, 40, 0, 60, 12, 3},// 强力一击
        {0, 8, 20, 20, 0, 0, 0, 4}    // 攻击3x3
    };
    
    // 每个单位的普通与特殊魔法
    public static final byte[][] magicIds = {
        {0, 5}, {1, 6}, {2, 7}, {3, 9}, {4, 9},
        {0, 8}, {1, 8}, {2, 9}, {3, 9}, {4, 8}
    };
    
    // 每关五个敌人的单位编号
    public static final byte[][] enemyTypes = {
        {5, 5, 6, 6, 7},
        {6, 7, 7, 8, 8},
        {7, 8, 8, 9, 9}
    };
    
    // 每个单位的出生区域：首列、末列、首行、末行，互不重叠
    public static final byte[][] spawnTable = {
        {0, 2, 0, 1}, {3, 5, 0, 1}, {0, 2, 2, 3}, {3, 5, 2, 3}, {0, 5, 4, 5}
    };
    
    private static final Random random = new Random();
    
    /**
     * Callers use these by index: 0 title caption, 1 title prompt, 2..6 main menu lines, 7 font
     * label, 8..10 the three sizes, 11..14 help pages, 15 ending, 16 and 17 the two magic choices;
     * story texts are counted from 16.
     */
    private static final String[] texts = {
        "\u5bf9\u6218\u6e38\u620f",
        "\u8bf7\u6309\u4efb\u610f\u952e",
        "\u5f00\u59cb\u6e38\u620f",
        "\u7ee7\u7eed\u6e38\u620f",
        "\u9009\u9879",
        "\u5e2e\u52a9",
        "\u9000\u51fa\u6e38\u620f",
        "\u5b57\u4f53",
        "\u5c0f",
        "\u4e2d",
        "\u5927",
        "\u5de6\u53f3\u952e\u9009\u62e9\u5355\u4f4d\uff0c\u786e\u8ba4\u952e\u6253\u5f00\u9b54\u6cd5\uff0c\u4e0a\u4e0b\u952e\u9009\u666e\u901a\u6216\u7279\u6b8a\uff0c\u518d\u6309\u786e\u8ba4\u65bd\u653e\u3002",
        "\u666e\u901a\u9b54\u6cd5\u6253\u5411\u654c\u65b9\uff1a\u65b9\u5411\u952e\u79fb\u52a8\u5149\u6807\uff0c\u786e\u8ba4\u65bd\u653e\u3002\u6253\u4e2d\u7684\u654c\u4eba\u73b0\u8eab\u5e76\u6263\u8840\uff0c\u6811\u6728\u5012\u4e0b\u3002\u63097\u8fd4\u56de\u3002",
        "\u6bcf\u6b21\u666e\u901a\u9b54\u6cd5\u84c4\u529b10\uff0c\u84c4\u6ee120\u624d\u80fd\u7528\u7279\u6b8a\u9b54\u6cd5\uff1a\u9690\u85cf\u4e00\u7247\u5355\u4f4d\u3001\u5168\u4f53\u84c4\u529b\u3001\u6cbb\u7597\u4e00\u4e2a\u5355\u4f4d\u6216\u653b\u51fb\u4e00\u7247\u3002",
        "\u654c\u4eba\u4f1a\u53cd\u51fb\u3002\u6d88\u706d\u5168\u90e8\u654c\u4eba\u5373\u83b7\u80dc\u3002\u5de6\u8f6f\u952e\uff1a\u4e3b\u83dc\u5355\uff1b\u53f3\u8f6f\u952e\uff1a\u6218\u6597\u83dc\u5355\u3002",
        "\u8c22\u8c22\u6e38\u73a9\uff0c\u518d\u89c1\uff01",
        "\u666e\u901a\u9b54\u6cd5",
        "\u7279\u6b8a\u9b54\u6cd5",
        "\u6b63\u5728\u52a0\u8f7d...",
        "\u4e09\u573a\u6218\u6597\u7ed3\u675f\u4e86\uff0c\u68ee\u6797\u91cd\u5f52\u5b81\u9759\u3002\u9b54\u6cd5\u5e08\u4eec\u653e\u4e0b\u6cd5\u6756\uff0c\u56de\u5230\u4e86\u5404\u81ea\u7684\u5bb6\u4e61\u3002"
    };
    
    private GameUtil(){
    }
    
    public static int nextRandom(){
        // The shift clears the sign bit, so the result lies in 0..2^31-1 and a remainder taken of
        // it is never negative.
        return random.nextInt() >>> 1;
    }
    
    public static int randomBetween(int low, int high){
        // Both ends are included: randomBetween(3, 5) is 3 plus a remainder of 3, giving 3, 4 or
        // 5. high must be at least low.
        return low + nextRandom() % (high - low + 1);
    }
    
    public static Image loadImage(String path){
        try{
            // Returns null when the resource can't be read, so callers must allow for a missing
            // image.
            return Image.createImage(path);
        }
        catch(IOException e){
            return null;
        }
    }
    
    public static String getText(int index){
        return texts[index];
    }
    
    // The story told after stage s starts at text 16+s; the closing scene asks for stage 3.
    public static String getStoryText(int stage, int part){
        // The closing scene's part 0 reads the last entry, 19; any index past it throws
        // ArrayIndexOutOfBoundsException.
        return texts[16 + stage + part];
    }
    
    public static String[] wrapText(String text, int n){
        // Rounds up: ten characters with n 4 give (10+3)/4 = 3 lines, cut at 0-4, 4-8 and 8-10,
        // and an empty text gives no lines. It cuts by character count, not by pixel width, and n
        // must be positive.
        String[] lines = new String[(text.length() + n - 1) / n];
        for(int i = 0; i < lines.length; i++)
            lines[i] = text.substring(i * n, Math.min(text.length(), (i + 1) * n));
        return lines;
    }
    
    // The box behind the text takes the font's height below y, so y is the top.
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int fg, int bg){
        Font f = g.getFont();
        int w = f.stringWidth(text);
        // Only the horizontal anchor bits count, and the text is always drawn from its top left.
        // With anchor 17 (TOP|HCENTER), x 64 and a string 40 px wide, left is 44 and the box spans
        // 42 to 86.
        int left = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
        g.setColor(bg);
        g.fillRect(left - 2, y, w + 4, f.getHeight());
        g.setColor(fg);
        g.drawString(text, left, y, Graphics.TOP | Graphics.LEFT);
    }
    
    public static void drawHud(Graphics g){
        animFrame++;
        // Draws nothing while no magic is being chosen, but the frame count above has still gone
        // up.
        if(!choosingMagic) return;
        g.drawImage(magicWindow, 64, 84, Graphics.TOP | Graphics.HCENTER);
        // The choice held in actionChoice gets white text on the band colour and the other gets
        // black on white. Choice 0, the normal magic, is the upper line and 1, the special, the
        // lower.
        drawText(g, texts[16], 64, 88, 17, actionChoice == 0 ? 0xFFFFFF : 0, actionChoice == 0 ? 0x6666 : 0xFFFFFF);
        drawText(g, texts[17], 64, 104, 17, actionChoice == 1 ? 0xFFFFFF : 0, actionChoice == 1 ? 0x6666 : 0xFFFFFF);
    }
}
