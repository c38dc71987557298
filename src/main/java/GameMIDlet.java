/*
 * Creates one BattleScene and drives it from a frame thread that keeps running only while the loop
 * field still refers to it. Pausing or destroying clears that field so the thread leaves its loop.
 * Pausing also frees the board buffer, and a later start rebuilds it once a game is loaded.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet implements Runnable
{
    public BattleScene scene;
    // 帧循环的线程；置空即停止
    private Thread loop;

    protected final void startApp(){
        if(scene == null) scene = new BattleScene(this);
        // A resumed game gets back the board buffer that pauseApp released.
        else if(scene.loaded) scene.ensureBuffer();
        Display.getDisplay(this).setCurrent(scene);
        loop = new Thread(this);
        loop.start();
    }

    protected final void pauseApp(){
        loop = null;
        scene.releaseBuffer();
    }

    protected final void destroyApp(boolean unconditional){
        loop = null;
    }
    
    // 结束画面之后离开游戏
    public final void exit(){
        destroyApp(true);
        notifyDestroyed();
    }

    // About ten frames a second.
    public final void run(){
        Thread self = Thread.currentThread();
        Display display = Display.getDisplay(this);
        while(loop == self){
            // Queues Scene.run, which moves the keys pressed since the last frame into inputFlags
            // before the paint reads them.
            display.callSerially(scene);
            scene.repaint();
            scene.serviceRepaints();
            try{
                Thread.sleep(100);
            }
            catch(InterruptedException e){
            }
        }
    }
}
