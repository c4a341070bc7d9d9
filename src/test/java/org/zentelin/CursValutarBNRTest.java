/*
 * Tests run the MIDlet in a headless emulator and check what its form shows. Each test boots it
 * fresh with an in-memory record store, waits for its form, then presses its commands through
 * commandAction. A loopback HTTP server, reached by setting the HTTP proxy properties, stands in
 * for the rate site. Since downloads run on their own thread, helpers poll the form's text until
 * it changes, and the proxy host is cleared after each test.
 */
package org.zentelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import com.sun.net.httpserver.HttpServer;

public class CursValutarBNRTest {
	private CursValutarBNR midlet;
	private Form form;

	@Before
	public void start() throws Exception {
		// The emulator runs CursValutarBNR through the system class loader, so MIDletBridge can
		// return that same instance to cast.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", CursValutarBNR.class.getName()});
		midlet = (CursValutarBNR) MIDletBridge.getCurrentMIDlet();
		// The host shows the form on its own event thread, a moment after setCurrent.
		for (int wait = 0; form == null && wait < 200; wait++) {
			// Up to 200 polls of 50 ms, about ten seconds, before form is left null.
			Thread.sleep(50);
			form = (Form) Display.getDisplay(midlet).getCurrent();
		}
	}

	@After
	public void noProxy() {
		System.clearProperty("http.proxyHost");
	}

	@Test
	public void startShowsTodayTheCurrenciesFromEuroThePromptAndBothCommands() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		assertEquals(day.format(new Date()), day.format(((DateField) form.get(0)).getDate()));
		ChoiceGroup currencies = (ChoiceGroup) form.get(1);
		// Thirty currencies, with EUR preselected.
		assertEquals(30, currencies.size());
		assertEquals("EUR", currencies.getString(currencies.getSelectedIndex()));
		assertEquals("Click Afiseaza pentru a vizualiza cursul!", shown());
		assertNotNull(command("Afiseaza"));
		assertNotNull(command("Iesire"));
	}

	@Test
	public void afiseazaShowsTheRateOfTheCurrencyAndDateAboveTheEarlierOnes() throws Exception {
		List<String> asked = new ArrayList<>();
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer rateServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		rateServer.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().toString());
			// The first request gets 5.1743, the second 4.3512, and any later one an empty body.
			byte[] rate = (asked.size() == 1 ? "5.1743" : asked.size() == 2 ? "4.3512" : "").getBytes("US-ASCII");
			// A length of -1 sends 304 with no body at all.
			exchange.sendResponseHeaders(rate.length > 0 ? 200 : 304, rate.length > 0 ? rate.length : -1);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(rate);
			}
		});
		rateServer.start();
		try {
			// Because the server acts as the proxy, the request URI carries the whole URL, which
			// is what the asked list records.
			useProxy(rateServer.getAddress().getPort());
			// Index 2 is CHF. Calendar.MARCH is 2 but appears as 3 in the URL, "2024/3/5".
			show(2, 2024, Calendar.MARCH, 5);
			show(1, 2026, Calendar.DECEMBER, 17);
			// The newest rate comes first, and a blank line separates it from the earlier one.
			assertEquals("USD=4.3512 RON 17/12/2026\n\nCHF=5.1743 RON 5/3/2024\n", shown());
			// Not modified, with no body: no rate to show.
			show(0, 2026, Calendar.DECEMBER, 18);
		} finally {
			rateServer.stop(0);
		}
		assertEquals(Arrays.asList("http://www.infovalutar.ro/2024/3/5/chf.bnr",
				"http://www.infovalutar.ro/2026/12/17/usd.bnr", "http://www.infovalutar.ro/2026/12/18/eur.bnr"), asked);
		assertTrue(shown().startsWith("Verificati conexiunea la Internet!\n"));
	}

	@Test(timeout = 5000)
	public void afiseazaLeavesThePhoneFreeAndWithoutAConnectionAsksToCheckIt() throws Exception {
		// A backlog of one queues the connection but nothing ever answers it. Closing the socket
		// makes the download fail.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			useProxy(silent.getLocalPort());
			// This call must return quickly even though nothing answers; the five-second timeout
			// catches a blocked command handler.
			midlet.commandAction(command("Afiseaza"), form);
		}
		waitForChange("Click Afiseaza pentru a vizualiza cursul!");
		assertTrue(shown().startsWith("Verificati conexiunea la Internet!\n"));
	}

	@Test
	public void iesireHandsThePhoneBackToTheLauncher() throws Exception {
		midlet.commandAction(command("Iesire"), form);
		// After Iesire, the emulator's launcher becomes the current MIDlet.
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	private void show(int currency, int year, int month, int day) throws Exception {
		((ChoiceGroup) form.get(1)).setSelectedIndex(currency, true);
		Calendar date = Calendar.getInstance();
		// The month is zero-based, and the time of day stays at now.
		date.set(year, month, day);
		((DateField) form.get(0)).setDate(date.getTime());
		// The text is captured before pressing, so a rate identical to the old text would wait the
		// full ten seconds.
		String before = shown();
		midlet.commandAction(command("Afiseaza"), form);
		waitForChange(before);
	}

	/** Afiseaza downloads on a thread of its own: waits until the rate or message replaces this text. */
	private void waitForChange(String text) throws InterruptedException {
		for (int wait = 0; shown().equals(text) && wait < 200; wait++) {
			Thread.sleep(50);
		}
	}

	private String shown() {
		return ((StringItem) form.get(2)).getText();
	}

	/** The form's command with this label; MIDP hands the commands of a screen to the phone alone. */
	private Command command(String label) throws Exception {
		// Reflection reaches Displayable's getCommands, which returns the commands added to the
		// form as a Vector.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		for (Object command : (Vector<?>) getCommands.invoke(form)) {
			if (((Command) command).getLabel().equals(label)) {
				return (Command) command;
			}
		}
		// Returns null when no command has the label, which lets assertNotNull fail the test.
		return null;
	}

	private static void useProxy(int port) {
		// Routes the MIDlet's plain HTTP requests to the loopback port given.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}
}
