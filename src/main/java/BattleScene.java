/*
 * Runs a two-board battle on a 128x128 screen, with paint dispatching on sceneId to loading,
 * battle, pause menu, result, stage picture and credits screens. Loading advances loadStep once a
 * frame, and startGame then builds both 6x6 tile grids, spawns players into units[0..4] and
 * enemies into units[5..9], and paints background and tiles into a shared 256x128 off-screen
 * buffer. During battle GameUtil.battleState drives the turn: 2 picks a hand unit and action, 3
 * plays the player's magic, 7 plays the enemy's reply, and 10 shows the result. The buffer is
 * drawn at scrollX, which slides between 0 and -128 to show one board or the other.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene extends Scene
{
    // 地图
    public Tile[][] leftGrid;
    /**
     * Tiles at buffer x 132+col*20, visible when scrollX is -128. Player units stand here.
     */
    public Tile[][] rightGrid;
    /**
     * Screen x at which the 256-wide buffer is drawn. It rests at 0 or -128, and only scrollLeft
     * and scrollRight step it between those values.
     */
    public static int scrollX;
    
    
    // 光标位置
    public static byte cursorX;
    /**
     * Both stay in 0..5 through moveCursor, so they always name a tile.
     */
    public static byte cursorY;
    
    // 单位
    public byte unitCount;
    /**
     * Slots 0-4 hold the player units and slots 5-9 the enemies, filled in that order through
     * unitCount. Every slot is dereferenced each frame, so all ten must be filled before battle
     * starts.
     */
    public static Unit[] units = new Unit[10];
    
    // 游戏状态
    public boolean attackPending;
    public boolean unitHit;
    /**
     * attackPending opens a hold once an effect resolves. unitHit lengthens that hold to 24 frames
     * instead of 12, and frameCount counts the held frames.
     */
    public byte frameCount;
    
    // 梗概文本
    public String[] creditLines;
    
    // 图片
    public Image backgroundImage;
    public Image cursorImage;
    public Image[] enemyImages;
    public Image[] playerImages;
    
    // 木头
    public static Image[] treeImages = new Image[2];
    public static Image stumpImage;
    
    // 手牌
    public byte[] handSlots;
    public byte selectedSlot;
    public byte altSlot;
    
    public Image stageImage;
    public byte menuIndex;
    /**
     * Counts result-screen frames up to 40.
     */
    public byte resultTimer;
    /**
     * units index of the enemy chosen by chooseAttacker. updateEnemyEffect later credits charge to
     * it.
     */
    public byte attackerIndex;
    
    // 状态
    public boolean needCreditLines;
    public boolean creditsEnded;
    public byte creditsTimer;

    /**
     * Only the grid arrays are allocated here. Their tiles and the units are created in startGame,
     * so the battle can't be drawn before loading finishes.
     */
    public BattleScene(GameMIDlet owner){
        super(owner);
        leftGrid = new Tile[6][6];
        rightGrid = new Tile[6][6];
        attackPending = false;
        unitHit = false;
        frameCount = 0;
        creditLines = null;
        enemyImages = new Image[5];
        playerImages = new Image[5];
        handSlots = null;
        selectedSlot = 0;
        altSlot = 0;
        stageImage = null;
        menuIndex = 0;
        resultTimer = 0;
        needCreditLines = true;
        creditsEnded = false;
        creditsTimer = 0;
    }

    public final void paint(Graphics g){
    try{
        g.setFont(font);
        // Magic drawing narrows the clip and leaves it narrowed, so each frame starts by restoring
        // the full screen.
        g.setClip(0, 0, 128, 128);
        switch(sceneId){
        case 1: drawLoading(g); break; // 加载资源
        case 2: drawTitle(g); break; // 标题
        case 3: drawMainMenu(g); break; // 菜单
        case 4: drawGame(g); break;              // 游戏
        case 6: drawOptions( g);break; // 选项
        case 7: drawHelp(g, param); break; // 帮助
        case 11: drawBattleMenu(g); break; // 菜单
        case 14: drawCredits(g); break;
        case 15: drawStageImage(g); break;
        case 16: drawEnding(g); break;
        }
    }
    catch(Exception e){
    }
    finally{inputFlags = 0;}
    }
    
    /**
     * Input 18 moves to the next stage. Once the stage reaches 3 the credits scene 14 follows;
     * otherwise scene 1 reloads assets for the new stage.
     */
    private void drawStageImage(Graphics g){
        if(hasInput((byte)18)){
            stageImage=null;
            if(++GameUtil.stage==3){goTo((byte)14);}
            else{goTo((byte)1);}
        }
        else{
            g.drawImage(stageImage,0,0,0);
        }
    }
    
    /**
     * Builds the buffer only when none exists. A new image is blank, so the background and tiles
     * are repainted into it at once.
     */
    public final void ensureBuffer(){
        if(GameUtil.bufferGraphics==null){
            GameUtil.bufferImage=Image.createImage(256,128);
            GameUtil.bufferGraphics=GameUtil.bufferImage.getGraphics();
            redrawBuffer();
        }
    }
    
    public final void releaseBuffer(){
        GameUtil.bufferGraphics=null;
        GameUtil.bufferImage=null;
    }
    
    /**
     * Input 14 or 18 acts on menuIndex. Up and down set it to 0 or 1, and the highlighted entry
     * swaps its colours.
     */
    private void drawBattleMenu(Graphics g){
        if(hasInput((byte)14)||hasInput((byte)18)){
            handleMenuSelection();
        }
        else if(hasInput((byte)11)){menuIndex=0;}
        else if(hasInput((byte)13)){menuIndex=1;}
        g.setColor(0xFFFFFF);
        g.fillRect(0,0,128,128);
        g.setColor(0x6666);
        g.fillRect(0,0,128,30);
        g.fillRect(0,98,128,30);
        GameUtil.drawText(g,"\u7ee7\u7eed\u6e38\u620f",64,40,17,menuIndex==0?0xFFFFFF:0,menuIndex==0?0x6666:0xFFFFFF);
        GameUtil.drawText(g,"\u8fd4\u56de\u5230\u4e3b\u83dc\u5355",64,55,17,menuIndex==1?0xFFFFFF:0,menuIndex==1?0x6666:0xFFFFFF);
    }
    
    private void handleMenuSelection(){
        switch(menuIndex){
        // Entry 0 returns to whichever scene stored savedScene before opening this menu.
        case 0:goTo(savedScene);break;
        case 1:goTo((byte)3);fromBattle=1;break;
        }
    }
    
    /**
     * Both unit counters are zeroed first because the init methods increment them once per unit
     * spawned.
     */
    private void startGame(){
        GameUtil.enemyCount = 0;
        GameUtil.playerCount = 0;
        
        scrollX = 0;
        cursorX = 0;
        cursorY = 0;
        initPlayerBoard();
        initEnemyBoard();
        
        GameUtil.bufferImage = Image.createImage(256, 128);
        GameUtil.bufferGraphics = GameUtil.bufferImage.getGraphics();
        
        // This must follow both init calls, because drawTiles reads every tile of both grids.
        redrawBuffer();
        
        handSlots = new byte[5];
        // The init calls have just filled units[0..9] through unitCount, so resetting it here lets
        // the next startGame fill from slot 0 again.
        unitCount = 0;
        GameUtil.battleState = 2;
        GameUtil.actionChoice = 0;
        // handCount is reset because refreshHand appends living units starting at handCount.
        // handDirty makes the first game frame build handSlots.
        GameUtil.handDirty = true;
        GameUtil.handCount = 0;
        selectedSlot = 0;
        GameUtil.choosingMagic = false;
        attackPending = false;
        unitHit = false;
    }
    
    // 加载
    private void loadAssets(){
        // One case runs per frame as drawLoading increments loadStep, and steps with no case just
        // advance the bar. Step 12 sets loadRequested, so the following frame finishes loading.
        switch(loadStep){
            // Only stage 0 paints with this image in drawBackground.
            case 4: if(GameUtil.stage==0){
                        backgroundImage=GameUtil.loadImage("/background.png");
                    } break;
            case 6: cursorImage=GameUtil.loadImage("/mouse.png"); break;
            case 9:
            for(byte i=0;i<GameUtil.numberImages.length;i++)
                GameUtil.numberImages[i]=GameUtil.loadImage("/num"+i+".png");
            break;
            case 7: GameUtil.magicWindow=GameUtil.loadImage("/magicwin.png");
                    GameUtil.unitOverlay=GameUtil.loadImage("/uniton.png"); break;
            // File names join the stage and index, for example stage 1 index 0 gives
            // "/tree10.png".
            case 1: for(byte i=0;i<treeImages.length;i++)
                        treeImages[i]=GameUtil.loadImage("/tree"+GameUtil.stage+i+".png");
                    stumpImage=GameUtil.loadImage("/treed.png"); break;
            case 8: for(byte i=0;i<enemyImages.length;i++){
                        enemyImages[i]=GameUtil.loadImage("/enemy"+(i+1)+".png");
                        playerImages[i]=GameUtil.loadImage("/player"+(i+1)+".png");
                    } break;
            case 12:loadRequested=true;break;
        }
    }
    
    /**
     * The finishing branch runs once, on the frame after step 12. It resets loadStep, so a later
     * reload starts from the first step.
     */
    private void drawLoading(Graphics g){
        if(loadRequested){
            loadStep=0;
            startGame();
            loaded=true;
            loadRequested=false;
            goTo((byte)4);
            return;
        }
        loadAssets();
        loadStep++;
        g.setColor(0);
        g.fillRect(0,0,128,128);
        g.setColor(0xFFFFFF);
        g.drawString(GameUtil.getText(18),64,60,17);
        // The bar grows 10 px per step and stops at 100 px. Step 4, for example, draws 40 px
        // starting at x 14.
        g.fillRect(14,100,(loadStep>10?10:loadStep)*10,5);
    }

    /**
     * Returns true when the frame's input switched scenes, so drawGame skips the rest of the
     * frame. Both branches store savedScene so the menu can come back to the battle.
     */
    private boolean handleNavigation(){
        if(inputFlags==0) return false;
        boolean handled=false;
        if(hasInput((byte)17)){
            savedScene=sceneId;
            goTo((byte)3);
            fromBattle=1;
            handled=true;
        }
        else if(hasInput((byte)18)){
            menuIndex=0;
            savedScene=sceneId;
            goTo((byte)11);
            handled=true;
        }
        return handled;
    }
    
    private void drawGame(Graphics g){
        if(handleNavigation())return;
        // Anchor 20 is TOP|LEFT, so the buffer's left edge sits at scrollX.
        g.drawImage(GameUtil.bufferImage,scrollX,0,20);
        drawUnits(g);
        switch(GameUtil.battleState){
        case 1: moveCursor(); drawCursor(g); break;
        case 2:
            // Selection only starts once the view has reached the player board at -128.
            if(scrollLeft()){
                handleSelectInput();
            drawSelectionMarker(g,selectedSlot);
                units[handSlots[selectedSlot]].drawHighlight(g);
            }
            break;
        case 3:
            // Column 0 of magicTable chooses the board. A value of 0 scrolls to the enemy board
            // for aiming with the cursor; any other value stays on the player's own board.
            if(GameUtil.magicTable[GameUtil.currentMagic][0]==0){
        if(scrollRight()){
            if(!GameUtil.effectActive&&!attackPending){
                moveCursor();
                drawCursor(g);
        handleMagicConfirm();
            }
            else{updateMagicEffect();drawMagicEffect(g);}
        }
            }
            else{
        if(scrollLeft()){
        if(!GameUtil.effectActive&&!attackPending){
                drawMagicMode(g);
        handleMagicConfirm();
        }
        else{updateMagicEffect();drawMagicEffect(g);}
        }
            }
            // This runs every state-3 frame but does nothing until an effect resolves and sets
            // attackPending.
            finishAttackAnim();
            break;
        case 7:
            // The enemy's reply mirrors this choice: board magic is shown on the player board at
            // -128, and other magic is shown on the enemy side at 0.
            if(GameUtil.magicTable[GameUtil.currentMagic][0]==0){
        if(scrollLeft())if(GameUtil.effectActive){updateEnemyEffect();drawMagicEffect(g);}
            }
            else{
        if(scrollRight())if(GameUtil.effectActive){updateEnemyEffect();drawMagicEffect(g);}
            }
            finishHitAnim();
            break;
        case 10:
            drawResult(g);
            break;
        }
        // Runs after the state switch, so a win or loss found here shows on the next frame.
        updateVictory();
        refreshHand();
    }
    
    private static void updateVictory(){
        // On stage 2, losing units[9] also ends the battle, whatever enemyCount says.
        if(GameUtil.stage==2&&!units[9].alive)GameUtil.battleState=10;
        if(GameUtil.enemyCount==0||GameUtil.playerCount==0)GameUtil.battleState=10;
    }
    
    private void drawResult(Graphics g){
        if((GameUtil.stage==2&&!units[9].alive)||GameUtil.enemyCount==0)
            GameUtil.drawText(g,"\u6e38\u620f\u80dc\u5229",64,100,17,0,0xFFFFFF);
        else
            GameUtil.drawText(g,"\u6e38\u620f\u5931\u8d25",64,100,17,0,0xFFFFFF);
        // After 40 frames a win loads that stage's picture for scene 15. A loss clears loaded and
        // resets the stage, so the next start reloads from stage 0.
        if(++resultTimer==40){
            if((GameUtil.stage==2&&!units[9].alive)||GameUtil.enemyCount==0){
                stageImage=GameUtil.loadImage("/spw"+GameUtil.stage+".png");
                goTo((byte)15);
            }
            else{
                loaded=false;
                GameUtil.stage=0;
                goTo((byte)3);
            }
            resultTimer=0;
        }
    }
    
    private void drawBackground(Graphics g){
        switch(GameUtil.stage){
        case 1: g.setColor(0xFFFFFF); g.fillRect(0,0,256,128); break;
        case 0: 
            // 16x8 copies of the 16 px background image cover the full 256x128 buffer.
            for(byte x=0;x<16;x++)
            for(byte y=0;y<8;y++)
            g.drawImage(backgroundImage, x<<4, y<<4, 20);
            break;
        case 2: g.setColor(0x3A5D5F); g.fillRect(0, 0, 256, 128); break;
        }
    }
    
    private void drawTiles(Graphics g){
        for(int row=0; row<6; row++)
        for(int col=5; col>=0; col--){
        leftGrid[col][row].drawBase(g);
        rightGrid[col][row].drawBase(g);
        }
    }

    private void drawUnits(Graphics g){
        for(int i=0; i<units.length; i++){
        // Hidden enemies stay undrawn until hitEnemyUnitsAt reveals them.
        if(units[i].alive&&units[i].revealed){
            units[i].drawUnit(g);
            
            if(i<5){
            // The tile one row below the unit, when there is one, has its overlay repainted over
            // the unit. Only player units get a health bar.
            if(units[i].row+1<6)
                rightGrid[units[i].col][units[i].row+1].drawOverlay(g);
            units[i].drawHealthBar(g);
        }
            else{
                if(units[i].row+1<6)
                leftGrid[units[i].col][units[i].row+1].drawOverlay(g);
            }
        }
        }
        GameUtil.drawHud(g);
    }
    
    private void drawCursor(Graphics g){
        // Screen x is 14+cursorX*20, for example 54 for column 2. At scrollX 0 that is the middle
        // of leftGrid column 2, which spans 44..64.
        g.drawImage(cursorImage,4+cursorX*20+10,4+cursorY*20+10,20);
    }
    
    private void moveCursor(){
        // Vertical and horizontal moves are tested separately, so one frame can move the cursor
        // diagonally.
        if(hasInput((byte)11)&&cursorY>0)cursorY--;
        else if(hasInput((byte)13)&&cursorY<5)cursorY++;
        if(hasInput((byte)10)&&cursorX>0)cursorX--;
        else if(hasInput((byte)12)&&cursorX<5)cursorX++;
    }
    
    private void refreshHand(){
        if(!GameUtil.handDirty)return;
        // Clears the flag on the old selection before handSlots is rebuilt.
        units[handSlots[selectedSlot]].selected=false;
        for(byte i=0;i<5;i++)handSlots[i]=5;
        // Living units are appended from handCount, so it must be 0 here. With units 0, 2 and 3
        // alive, for example, handSlots becomes {0,2,3,5,5} and handCount becomes 3.
        for(byte i=0;i<5;i++)if(units[i].hp>0){handSlots[GameUtil.handCount]=i;GameUtil.handCount++;}
        selectedSlot=0;
        units[handSlots[selectedSlot]].selected=true;
        GameUtil.handDirty=false;
    }
    
    private void drawSelectionMarker(Graphics g,byte slot){
        // Anchor 36 is BOTTOM|LEFT. Subtracting animFrame%4 bobs the marker up by 0 to 3 px.
        g.drawImage(GameUtil.unitOverlay,units[handSlots[slot]].pixelX+scrollX+6,units[handSlots[slot]].pixelY+24-GameUtil.animFrame%4,36);
    }

    private void handleSelectInput(){
        moveSelection();
        if(GameUtil.choosingMagic){
        if(hasInput((byte)11)){GameUtil.actionChoice=0;}
        else{if(hasInput((byte)13))GameUtil.actionChoice=1;}
        }
        // The first press opens the choice at actionChoice 0. A later press confirms the choice
        // and enters state 3 with magicIds[unit][choice].
        if(hasInput((byte)14)){
        if(GameUtil.choosingMagic){
            // The special (choice 1) is taken only when the unit is charged. Otherwise the press
            // is ignored and the choice stays open.
            if(GameUtil.actionChoice==0||(GameUtil.actionChoice==1&&isCharged(handSlots[selectedSlot]))){
        GameUtil.currentMagic=GameUtil.magicIds[handSlots[selectedSlot]][GameUtil.actionChoice];
        GameUtil.choosingMagic=false;
        GameUtil.battleState=3;
            }
        }
        else{GameUtil.choosingMagic=true;GameUtil.actionChoice=0;}
        }
        if(hasInput((byte)7)){GameUtil.choosingMagic=false;}
}
    
    private static boolean isCharged(byte unitIndex){
        // A unit counts as charged at 20 or more.
        return units[unitIndex].charge>=20;
    }

    private void moveSelection(){
        if(hasInput((byte)10)){
        if(selectedSlot>0){
        units[handSlots[selectedSlot]].selected=false;
        selectedSlot--;
        units[handSlots[selectedSlot]].selected=true;
        }
        }
        else if(hasInput((byte)12)){
        // The slot stays within 0..handCount-1, and the selected flag moves with it.
        if(selectedSlot<GameUtil.handCount-1){
        units[handSlots[selectedSlot]].selected=false;
        selectedSlot++;
        units[handSlots[selectedSlot]].selected=true;
        }
        }
        }
        
    private void moveAltSelection(){
        if(hasInput((byte)10)){if(altSlot>0)altSlot--;}
        else if(hasInput((byte)12)){if(altSlot<GameUtil.handCount-1)altSlot++;}
}

    private void drawMagicMode(Graphics g){
        // Magic 5 aims a tile with the cursor, 6 marks all five hand slots at once, and 7 steps
        // altSlot across the hand to pick one unit.
        if(GameUtil.currentMagic==5){
            moveCursor();
            drawCursor(g);
        }
        else if(GameUtil.currentMagic==6){
            for(byte i=0;i<handSlots.length;i++)drawSelectionMarker(g,i);
        }
        else if(GameUtil.currentMagic==7){
            moveAltSelection();
            drawSelectionMarker(g,altSlot);
        }
    }

    private void finishAttackAnim(){
        // After a hit the result holds for 24 frames, otherwise for 12. Then an enemy attacker is
        // chosen and state 7 starts with its effect already active.
        if(attackPending&&unitHit){
        if(++frameCount==24){
            frameCount=0;
            attackPending=false;
            unitHit=false;
            chooseAttacker();
            GameUtil.battleState=7;
            GameUtil.effectActive=true;
        }
        }
        else if(attackPending){
        if(++frameCount==12){
        frameCount=0;
        attackPending=false;
        chooseAttacker();
        GameUtil.battleState=7;
        GameUtil.effectActive=true;
        }
        }
    }

    /**
     * The same hold as finishAttackAnim, except that it ends the enemy reply and hands the turn
     * back to state 2.
     */
    private void finishHitAnim(){
        if(attackPending&&unitHit){
        if(++frameCount==24){
        frameCount=0;
        attackPending=false;
        unitHit=false;
        GameUtil.battleState=2;
        }
        }
        else if(attackPending){
        if(++frameCount==12){
        frameCount=0;
        attackPending=false;
        GameUtil.battleState=2;
        }
        }
    }

    private void handleMagicConfirm(){
        // Input 14 starts the effect and input 7 cancels back to selection. The effect-active
        // check in drawGame stops this method from being reached again while the effect plays.
        if(hasInput((byte)14)){
        loadMagicParams();
        System.out.println("M="+GameUtil.currentMagic);
        GameUtil.effectActive=true;
        }
        if(hasInput((byte)7)){GameUtil.battleState=2;GameUtil.actionChoice=0;}
    }

    private void loadMagicParams(){
        // Columns of the magic's row: 7 is a frame count (stored less one), 5 the starting lift, 6
        // the lift drop per frame, and 2 and 3 the drawn width and height.
        GameUtil.magicFrames=(byte)(GameUtil.magicTable[GameUtil.currentMagic][7]-1);
        GameUtil.magicCharge=GameUtil.magicTable[GameUtil.currentMagic][5];
        GameUtil.magicStep=GameUtil.magicTable[GameUtil.currentMagic][6];
        GameUtil.effectWidth=GameUtil.magicTable[GameUtil.currentMagic][2];
        GameUtil.effectHeight=GameUtil.magicTable[GameUtil.currentMagic][3];
        GameUtil.magicHasCharge=GameUtil.magicTable[GameUtil.currentMagic][5]!=0;
        if(GameUtil.magicTable[GameUtil.currentMagic][0]==0){
            GameUtil.effectOnBoard=true;
            // The effect point is the tile's horizontal centre at its bottom edge. Cursor (1,2),
            // for example, gives x 34 and y 64.
            GameUtil.effectX=4+cursorX*20+10;
            GameUtil.effectY=4+cursorY*20+20;
            GameUtil.effectCol=cursorX;
            GameUtil.effectRow=cursorY;
        }
        else{
            GameUtil.effectOnBoard=false;
            if(GameUtil.currentMagic==5){
        GameUtil.effectX=4+cursorX*20+10;
        GameUtil.effectY=4+cursorY*20+20;
        GameUtil.effectCol=cursorX;
        GameUtil.effectRow=cursorY;
            }
            else if(GameUtil.currentMagic==6){
        // Unit positions are buffer coordinates, so scrollX is added to place the effect on
        // screen.
        GameUtil.effectX=units[handSlots[altSlot]].pixelX+10+scrollX;
        GameUtil.effectY=units[handSlots[altSlot]].pixelY+20;
        GameUtil.effectCol=units[handSlots[altSlot]].col;
        GameUtil.effectRow=units[handSlots[altSlot]].row;
            }
            else if(GameUtil.currentMagic==7){
        GameUtil.effectX=units[handSlots[altSlot]].pixelX+10+scrollX;
        GameUtil.effectY=units[handSlots[altSlot]].pixelY+20;
        GameUtil.effectCol=units[handSlots[altSlot]].col;
        GameUtil.effectRow=units[handSlots[altSlot]].row;
            }
        }
        GameUtil.magicImage=GameUtil.loadImage("/magic"+GameUtil.currentMagic+".png");
    }

    private void updateMagicEffect(){
        // Two phases. While magicHasCharge, magicCharge drops by magicStep each frame, so 30 with
        // step 6 ends on the fifth frame. Then magicFrames counts down to 0 and the effect
        // resolves.
        if(GameUtil.magicHasCharge){
        if((GameUtil.magicCharge-=GameUtil.magicStep)<=0)GameUtil.magicHasCharge=false;
        return;
        }
        if(--GameUtil.magicFrames!=0)return;
        GameUtil.effectActive=false;
        if(GameUtil.effectOnBoard){
        if(GameUtil.currentMagic==9){
        // Magic 9 hits the 3x3 block around the target, clipped to the board. Any other board
        // magic hits only the target tile.
        for(byte col=(byte)(GameUtil.effectCol-1);col<=GameUtil.effectCol+1;col++)
            for(byte row=(byte)(GameUtil.effectRow-1);row<=GameUtil.effectRow+1;row++)
                if(col>=0&&col<6&&row>=0&&row<6)hitEnemyUnitsAt(col,row);
        }
        else hitEnemyUnitsAt(GameUtil.effectCol,GameUtil.effectRow);
        }
        else{
        if(GameUtil.currentMagic==5){
            for(byte col=(byte)(GameUtil.effectCol-1);col<=GameUtil.effectCol+1;col++)
            for(byte row=(byte)(GameUtil.effectRow-1);row<=GameUtil.effectRow+1;row++){
            if(col>=0&&col<6&&row>=0&&row<6){
                // Raises the trees of the 3x3 block round the target on rightGrid, clipped to the
                // board, and hides the player units inside it.
                rightGrid[col][row].treeStanding=true;
                    for(int i=0;i<5;i++)if(units[i].col==col&&units[i].row==row)units[i].exposed=false;
                    }
            }
        }
        else if(GameUtil.currentMagic==6){
            // Every living player among units[0..4] gains the charge in column 1.
            for(byte i=0;i<handSlots.length;i++)if(units[i].alive){
            units[i].chargeGain=GameUtil.magicTable[GameUtil.currentMagic][1];
            units[i].charge+=units[i].chargeGain;
            }
        }
        else if(GameUtil.currentMagic==7){
            // lostHp records how much the heal restored, and hp is set back to 20.
            units[handSlots[altSlot]].lostHp=(byte)(20-units[handSlots[altSlot]].hp);
            units[handSlots[altSlot]].hp=20;
        }
        }
        // Tree changes are baked into the buffer, so it is repainted before the next frame.
        redrawBuffer();
        // The caster gains 10 charge for the basic action, while the special spends all of it.
        if(GameUtil.actionChoice==0){units[handSlots[selectedSlot]].charge+=10;}
        else{units[handSlots[selectedSlot]].charge=0;}
        attackPending=true;
    }

    private void chooseAttacker(){
        // enemyTypes entries are used directly as units indices. A dead pick is redrawn from 5..9
        // until a living enemy turns up, so at least one must be alive.
        attackerIndex=GameUtil.enemyTypes[GameUtil.stage][GameUtil.nextRandom()%5];
        while(!units[attackerIndex].alive)attackerIndex=(byte)(5+GameUtil.nextRandom()%5);
        byte col=(byte)(GameUtil.nextRandom()%6);
        byte row=(byte)(GameUtil.nextRandom()%6);
        // This loop ends only once it draws a tile whose tree stands, so at least one rightGrid
        // tree must stand before an enemy turn. The loop below then replaces the pick with the
        // last alive player unit that is exposed.
        while(!rightGrid[col][row].treeStanding){col=(byte)(GameUtil.nextRandom()%6);row=(byte)(GameUtil.nextRandom()%6);}
        boolean hasTarget=false;
        for(int i=0;i<5;i++){
            if(units[i].exposed&&units[i].alive){col=units[i].col;row=units[i].row;hasTarget=true;}
        }
        // At 20 charge the special is used, which costs all charge. Special 8 is used only when an
        // exposed target exists, special 9 only when none does, and the basic action is used
        // otherwise.
        if(units[attackerIndex].charge>=20){
            if(GameUtil.magicIds[attackerIndex][1]==8){
        if(hasTarget){GameUtil.currentMagic=GameUtil.magicIds[attackerIndex][1];units[attackerIndex].charge=0;}
        else{GameUtil.currentMagic=GameUtil.magicIds[attackerIndex][0];}
            }
        else if(GameUtil.magicIds[attackerIndex][1]==9){
        if(!hasTarget){GameUtil.currentMagic=GameUtil.magicIds[attackerIndex][1];units[attackerIndex].charge=0;}
        else{GameUtil.currentMagic=GameUtil.magicIds[attackerIndex][0];}
            }
        else{GameUtil.currentMagic=GameUtil.magicIds[attackerIndex][1];units[attackerIndex].charge=0;}
        }
        else{GameUtil.currentMagic=GameUtil.magicIds[attackerIndex][0];}
        
        GameUtil.magicFrames=(byte)(GameUtil.magicTable[GameUtil.currentMagic][7]-1);
        GameUtil.magicCharge=GameUtil.magicTable[GameUtil.currentMagic][5];
        GameUtil.magicStep=GameUtil.magicTable[GameUtil.currentMagic][6];
        GameUtil.effectWidth=GameUtil.magicTable[GameUtil.currentMagic][2];
        GameUtil.effectHeight=GameUtil.magicTable[GameUtil.currentMagic][3];
        GameUtil.magicHasCharge=GameUtil.magicTable[GameUtil.currentMagic][5]!=0;
        if(GameUtil.magicTable[GameUtil.currentMagic][0]==0){
        GameUtil.enemyEffectOnBoard=true;
        // This is the same screen formula as the cursor. At scrollX -128, rightGrid column c sits
        // at 132+c*20-128 = 4+c*20, so the effect lands on the player tile.
        GameUtil.effectX=4+col*20+10;
        GameUtil.effectY=4+row*20+20;
        GameUtil.effectCol=col;
        GameUtil.effectRow=row;
        }
        else{
            GameUtil.enemyEffectOnBoard=false;
            if(GameUtil.currentMagic==5){
        GameUtil.effectX=4+col*20+10;
        GameUtil.effectY=4+row*20+20;
        GameUtil.effectCol=col;
        GameUtil.effectRow=row;
            }
        }
        GameUtil.magicImage=GameUtil.loadImage("/magic"+GameUtil.currentMagic+".png");
    }

    private void updateEnemyEffect(){
        // The same two-phase countdown as updateMagicEffect, but it resolves against the player
        // units.
        if(GameUtil.magicHasCharge){
        if((GameUtil.magicCharge-=GameUtil.magicStep)<=0)GameUtil.magicHasCharge=false;return;
        }
        if(--GameUtil.magicFrames!=0)return;
        GameUtil.effectActive=false;
        if(GameUtil.enemyEffectOnBoard){
        if(GameUtil.currentMagic==9){
        for(byte col=(byte)(GameUtil.effectCol-1);col<=GameUtil.effectCol+1;col++)
        for(byte row=(byte)(GameUtil.effectRow-1);row<=GameUtil.effectRow+1;row++)
        if(col>=0&&col<6&&row>=0&&row<6)hitPlayerUnitsAt(col,row);
        }
        else hitPlayerUnitsAt(GameUtil.effectCol,GameUtil.effectRow);
        }
        else{
        if(GameUtil.currentMagic==5){
            for(byte col=(byte)(GameUtil.effectCol-1);col<=GameUtil.effectCol+1;col++)
            for(byte row=(byte)(GameUtil.effectRow-1);row<=GameUtil.effectRow+1;row++){
                // Enemy magic 5 raises the trees in the 3x3 block on rightGrid, clipped to the
                // board.
                if(col>=0&&col<6&&row>=0&&row<6)rightGrid[col][row].treeStanding=true;
            }
        }
        }
        redrawBuffer();
        // The attacker gains 8 charge for each resolved action.
        units[attackerIndex].charge+=8;
        attackPending=true;
    }

    private void hitPlayerUnitsAt(byte col,byte row){
        // The tree on the struck tile falls. Every player unit on that tile takes the damage in
        // column 1, and unitHit lengthens the hold that follows.
        rightGrid[col][row].treeStanding=false;
        for(byte i=0;i<5;i++){
            if(units[i].col==col&&units[i].row==row){
        units[i].damage=GameUtil.magicTable[GameUtil.currentMagic][1];
        units[i].hp-=units[i].damage;
        units[i].revealed=true;
        unitHit=true;
            }
        }
    }
    
    private void hitEnemyUnitsAt(byte col,byte row){
        // The enemy-side twin of hitPlayerUnitsAt, working on leftGrid and units[5..9].
        leftGrid[col][row].treeStanding=false;
        for(byte i=5;i<units.length;i++){
            if(units[i].col==col&&units[i].row==row){
        units[i].damage=GameUtil.magicTable[GameUtil.currentMagic][1];
        units[i].hp-=units[i].damage;
        // Enemies start hidden, and drawUnits draws only revealed units.
        units[i].revealed=true;
        unitHit=true;
            }
        }
    }

    private void drawMagicEffect(Graphics g){
        if(GameUtil.currentMagic==5){
        // Magic 5 repeats the effect at nine points 20 px apart around the target, one per tile of
        // its 3x3 block.
        for(int col=GameUtil.effectX-20;col<=GameUtil.effectX+20;col+=20)
        for(int row=GameUtil.effectY-20;row<=GameUtil.effectY+20;row+=20){
        // Each clip window is effectWidth by effectHeight and sits just above its point, raised by
        // magicCharge.
        g.setClip(col-GameUtil.effectWidth/2,row-GameUtil.effectHeight-GameUtil.magicCharge,GameUtil.effectWidth,GameUtil.effectHeight);
        // Anchor 33 is BOTTOM|HCENTER. Pushing the image down by effectHeight*magicFrames shows
        // one band of a vertical strip, so the band shown changes as magicFrames counts down.
        g.drawImage(GameUtil.magicImage,col,row+GameUtil.effectHeight*GameUtil.magicFrames-GameUtil.magicCharge,33);
        }
        return;
        }
        if(GameUtil.currentMagic==6){
        for(byte i=0;i<handSlots.length;i++){
        // Magic 6 draws over each of units[0..4] at their screen positions.
        g.setClip(units[i].pixelX+10+scrollX-GameUtil.effectWidth/2,units[i].pixelY+20-GameUtil.effectHeight-GameUtil.magicCharge,GameUtil.effectWidth,GameUtil.effectHeight);
        g.drawImage(GameUtil.magicImage,units[i].pixelX+10+scrollX,units[i].pixelY+20+GameUtil.effectHeight*GameUtil.magicFrames-GameUtil.magicCharge,33);
        }
        return;
        }
        g.setClip(GameUtil.effectX-GameUtil.effectWidth/2,GameUtil.effectY-GameUtil.effectHeight-GameUtil.magicCharge,GameUtil.effectWidth,GameUtil.effectHeight);
        g.drawImage(GameUtil.magicImage,GameUtil.effectX,GameUtil.effectY+GameUtil.effectHeight*GameUtil.magicFrames-GameUtil.magicCharge,33);
    }
    
    // 逐帧减小scrollX直至-128，到位时返回true
    private static boolean scrollLeft(){
        boolean atEdge=false;
        if(scrollX!=-128){
        // Steps from 0 go 2, 4, 8, 12, then 16 while mid-way, then 4 and 2, passing 2, 6, 14, 26
        // ... 122, 126 and landing exactly on 128. True is returned only on the frame after
        // arrival.
        if(-scrollX==0||-scrollX==126)scrollX-=2;
        else if(-scrollX==2||-scrollX==122)scrollX-=4;
        else if(-scrollX==6)scrollX-=8;
        else if(-scrollX==14)scrollX-=12;
        else scrollX-=16;
        }
        else{atEdge=true;}
        return atEdge;
    }
    
    // 逐帧增大scrollX直至0，到位时返回true
    private static boolean scrollRight(){
        boolean atEdge=false;
        if(scrollX!=0){
        // The mirror of scrollLeft, passing 126, 122, 114, 102 ... 6, 2 and landing exactly on 0.
        if(-scrollX==128||-scrollX==2)scrollX+=2;
        else if(-scrollX==126||-scrollX==6)scrollX+=4;
        else if(-scrollX==122)scrollX+=8;
        else if(-scrollX==114)scrollX+=12;
        else scrollX+=16;
        }
        else{atEdge=true;}
        return atEdge;
    }

    private void initPlayerBoard(){
        for(int row=0; row<6; row++)
        for(int col=0; col<6; col++)
        rightGrid[col][row]=new Tile((byte)(GameUtil.nextRandom()%2),132+col*20,4+row*20);
        for(byte i=0; i<5; i++){
        // Row i of spawnTable gives the column and row ranges for unit i. Enemies use the same
        // rows, so both sides spawn in matching areas.
        byte col=(byte)GameUtil.randomBetween(GameUtil.spawnTable[i][0],GameUtil.spawnTable[i][1]);
        byte row=(byte)GameUtil.randomBetween(GameUtil.spawnTable[i][2],GameUtil.spawnTable[i][3]);
        // Slots come from unitCount, so this must run before initEnemyBoard for players to take
        // 0-4.
        units[unitCount]=new Unit(playerImages[i],i,col,row);
        units[unitCount].revealed=true;
        unitCount++;
        GameUtil.playerCount++;
        }
    }
    
    private void initEnemyBoard(){
        for(int row=0;row<6;row++)
        for(int col=0;col<6;col++)
        leftGrid[col][row]=new Tile((byte)(GameUtil.nextRandom()%2),4+col*20,4+row*20);
        for(byte i=0;i<5;i++){
        byte col=(byte)GameUtil.randomBetween(GameUtil.spawnTable[i][0],GameUtil.spawnTable[i][1]);
        byte row=(byte)GameUtil.randomBetween(GameUtil.spawnTable[i][2],GameUtil.spawnTable[i][3]);
        // The enemyTypes entry becomes the unit's id, and that entry minus 5 picks its image.
        units[unitCount]=new Unit(enemyImages[GameUtil.enemyTypes[GameUtil.stage][i]-5],GameUtil.enemyTypes[GameUtil.stage][i],col,row);
        units[unitCount].revealed=false;
        unitCount++;
        GameUtil.enemyCount++;
        }
    }
    
    private void redrawBuffer(){
        // bufferGraphics must already exist, and every tile must be built, before this is called.
        drawBackground(GameUtil.bufferGraphics);
        drawTiles(GameUtil.bufferGraphics);
    }
    
    private void drawCredits(Graphics g){
        g.setColor(0);
        g.fillRect(0,0,128,128);
        // Grey rises by 51 each frame, reaching full white (255) once creditsTimer hits 5.
        g.setColor(51*creditsTimer,51*creditsTimer,51*creditsTimer);
        if(creditsEnded){
            g.drawString("\u611f\u8c22\u60a8\u7684\u53c2\u4e0e\u3002",64,100,17);
        }
        else{
            if(needCreditLines){
                // The story text is wrapped once and kept until needCreditLines is set again.
                creditLines=GameUtil.wrapText(GameUtil.getStoryText(GameUtil.stage,0),10);
                needCreditLines=false;
            }
            for(byte i=0;i<creditLines.length;i++){
                g.drawString(creditLines[i],8,20+15*i,20);
            }
        }
        // Input is ignored until the fade finishes.
        if(creditsTimer < 5) {
        creditsTimer++;
            return;
        }
        if(inputFlags==0)return;
        // The first press after the fade switches to the closing line and restarts the fade. A
        // press after that clears loaded, resets the stage and returns to the main menu.
        creditsTimer=0;
        if(creditsEnded){
        needCreditLines=true;
        creditsEnded=false;
        loaded=false;
        GameUtil.stage=0;
        goTo((byte)3);
        }
        else{
        creditsEnded=true;
        }
    }
}
