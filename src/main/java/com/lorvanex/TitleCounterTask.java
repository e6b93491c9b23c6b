package com.lorvanex;

import java.util.TimerTask;

/**
 * TimerTask implementation that updates the message counter in the message form title.
 */
final class TitleCounterTask extends TimerTask
{
    /** Reference to the main application */
    private final StealthMSlite app;

    /**
     * Constructor.
     * @param app Reference to the main application.
     */
    TitleCounterTask(StealthMSlite app)
    {
        this.app = app;
    }

    /**
     * Called when the timer is triggered.
     */
    public final void run()
    {
        try
        {
            // Get message length.
            int msgLength = app.get_tbMessage().getString().length();
            app.get_tbMessage().setTitle(
                    "Вже " + msgLength + " з " + Integer.toString(StealthMSlite.getMaxChars(app)) + " симв.");
        }
        catch (Exception e)
        {
        }
    }
}
