/*
 * Shows one game canvas each time the platform starts the app, and reports back to the platform
 * when it is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 海滩游戏的MIDlet
 * 创建一个BeachCanvas并显示
 */
public class BeachMIDlet extends MIDlet {

    /** 游戏画布，只创建一次 */
    BeachCanvas canvas;

    protected void startApp() {
        // A resume after pauseApp reuses the existing canvas and its state instead of building a
        // new one.
        if (canvas == null) {
            canvas = new BeachCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
