/*
 * Runs GatewayStub in its own JVM on a free port as the HTTP proxy and drives lock_gprs. An ID
 * sent while the gateway runs must come back in a CEVAP form, and sending after the gateway is
 * killed must bring up HATA.
 */
package BelnoLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GatewayTest
{
	@Test
	public void sendsTheIdToTheGatewayAndShowsItsRefusalThenTheErrorScreenWithNothingListening() throws Exception
	{
		int port;
		// Binding port 0 lets the system pick a free port, and the socket is closed again so the
		// gateway can bind that port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process gateway = new ProcessBuilder(java, "stubs/gateway/GatewayStub.java", "" + port).redirectErrorStream(true).start();
		try
		{
			// The gateway prints this line only after server.start, so reading it first means the
			// port is bound before any request is sent.
			assertTrue(new BufferedReader(new InputStreamReader(gateway.getInputStream())).readLine().contains("listening"));
			// The emulator runs in this JVM, so these properties route the MIDlet's HTTP request
			// to the local gateway.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + port);

			Phone.start("BelnoLia.lock_gprs");
			lock_gprs midlet = (lock_gprs) MIDletBridge.getCurrentMIDlet();
			Display display = Display.getDisplay(midlet);
			assertEquals(midlet.idForm, waitForForm(display, "GPRS"));

			midlet.idField.setString("12345");
			midlet.commandAction(midlet.sendCommand, midlet.idForm);
			Form answer = waitForForm(display, "CEVAP");
			String text = ((StringItem) answer.get(0)).getText();
			assertTrue(text, text.contains("ID 12345") && text.contains("DEVICE 128x128"));

			midlet.commandAction(midlet.backCommand, answer);
			assertEquals(midlet.idForm, waitForForm(display, "GPRS"));
			gateway.destroy();
			gateway.waitFor();
			midlet.commandAction(midlet.sendCommand, midlet.idForm);
			waitForForm(display, "HATA");
		}
		finally
		{
			gateway.destroy();
		}
	}

	static Form waitForForm(Display display, String title)
	{
		// Polls every 50 ms, for up to about 10 seconds, because the screen can change after
		// commandAction returns.
		for (int i = 0; i < 200; i++)
		{
			Displayable current = display.getCurrent();
			if (current instanceof Form && title.equals(current.getTitle()))
				return (Form) current;
			Phone.sleep(50);
		}
		throw new AssertionError("no " + title + " screen");
	}
}
