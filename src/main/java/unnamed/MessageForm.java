/*
 * Shows a message as the text of a form and handles the form's two commands itself. The BACK
 * command puts the screen given to the constructor back on the display. The OK command copies the
 * kept message into the app's text box and shows that box.
 */
package unnamed;

import com.lorvanex.StealthMSlite;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

public final class MessageForm extends Form
  implements CommandListener
 {
  private StealthMSlite app;

  /**
   * Kept apart from the appended form item so the open command can copy the same text into the
   * text box.
   */
  private String message;

  private Command openCommand;
  private Command backCommand;

  /**
   * Screen shown again on the back command, stored exactly as the caller passed it.
   */
  private Displayable returnScreen;


  public MessageForm(StealthMSlite app, String title,String msg,Displayable returnScreen)
  {
   super(title);
   this.app=app;

   this.returnScreen = returnScreen;

   this.append(msg);
   message=msg;

   openCommand=new Command("Відкрити",Command.OK,0);
   backCommand=new Command("Назад",Command.BACK,1);

   this.addCommand(openCommand);
   this.addCommand(backCommand);

   this.setCommandListener(this);
  }


  public final void commandAction(Command c, Displayable s)
  {
   if (c == backCommand) {
       app.getDisplay().setCurrent(returnScreen);
   }
   // The text box comes from the app rather than being made here, so setString replaces whatever
   // that shared box last held before it is shown.
   if (c == openCommand) {
    TextBox tbMessage=app.get_tbMessage();
    tbMessage.setString(message);
       app.getDisplay().setCurrent(tbMessage);
   }
  }

}
