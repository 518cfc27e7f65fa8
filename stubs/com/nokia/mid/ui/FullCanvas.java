/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * a Canvas that takes the whole screen, with no soft-key labels.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas also defines soft-key constants and rejects addCommand; this stub has
 * neither.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
