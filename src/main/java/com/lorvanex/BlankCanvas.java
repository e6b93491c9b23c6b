package com.lorvanex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Empty <code>Canvas</code>.
 */
final class BlankCanvas extends Canvas
{
    /**
     * Constructor.
     * @param app Reference to the main application.
     */
    BlankCanvas(StealthMSlite app)
    {
    }

    /**
     * Draws nothing.
     * 
     * @param g
     *        The Graphics context.
     */
    protected final void paint(Graphics g)
    {
    }
}
