package BelnoLia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The suite's second MIDlet: the ID typed here goes to the gateway through connect, and its answer
 * or an error screen is shown.
 */
public class lock_gprs extends MIDlet implements CommandListener
{
	public Form idForm = new Form("GPRS");
	public TextField idField = new TextField("ID", "", 20, TextField.ANY);
	public Command sendCommand = new Command("G\u00d6NDER", Command.OK, 1);
	public Command backCommand = new Command("GER\u0130", Command.BACK, 1);
	public Command exitCommand = new Command("\u00c7IKI\u015e", Command.EXIT, 2);

	public lock_gprs()
	{
		idForm.append(idField);
		idForm.addCommand(sendCommand);
		idForm.addCommand(exitCommand);
		idForm.setCommandListener(this);
	}

	public void startApp()
	{
		Display.getDisplay(this).setCurrent(idForm);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}

	// called by connect with the gateway's answer
	public void proccessMsg(String msg)
	{
		showMessage("CEVAP", msg);
	}

	// called by connect when the request fails
	public void errorScreen()
	{
		showMessage("HATA", "BA\u011eLANTI HATASI!");
	}

	public void showMessage(String title, String text)
	{
		Form form = new Form(title);
		form.append(text);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		Display.getDisplay(this).setCurrent(form);
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command == sendCommand)
		{
			new connect(this, idField.getString());
		}
		else if (command == backCommand)
		{
			Display.getDisplay(this).setCurrent(idForm);
		}
		else if (command == exitCommand)
		{
			destroyApp(true);
			notifyDestroyed();
		}
	}
}
