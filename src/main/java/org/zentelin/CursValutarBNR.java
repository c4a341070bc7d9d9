/*
 * Shows a form with a date, a popup of thirty currency codes and a text item, and when the user
 * presses Afiseaza it downloads that day's rate from infovalutar.ro as plain text and displays it
 * above earlier results. startApp builds the form once. commandAction handles both commands: for
 * Afiseaza it starts a background thread that calls commandAction again with a null screen, so the
 * blocking download in invokeInfoValutar does not stall the user interface. That thread locks the
 * MIDlet, so only one lookup runs at a time. The form items and strItemHistory are shared between
 * the UI and these threads.
 */
package org.zentelin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CursValutarBNR extends MIDlet implements CommandListener {
	private static final Command CMD_EXIT = new Command("Iesire",
			Command.EXIT, 1);
	private static final Command CMD_OK = new Command("Afiseaza", Command.OK,
			2);

	private Form mainForm;
	
	ChoiceGroup currencyGroup;
	
	StringItem strItem;
	DateField currentDate;

	Calendar cal = Calendar.getInstance();

	/**
	 * Past results, newest first, one per line; it starts empty and grows with every successful
	 * lookup for as long as the MIDlet runs.
	 */
	String strItemHistory = "";

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	protected void pauseApp() {
	}

	protected void startApp() throws MIDletStateChangeException {
		// startApp runs again when the MIDlet resumes after pauseApp, so this keeps the existing
		// form, selection and history instead of rebuilding them.
		if (mainForm != null) {
			return;
		}
		mainForm = new Form("Curs valutar BNR");
		currentDate = new DateField("Data: ", DateField.DATE);
		currentDate.setDate(new Date());
		mainForm.append(currentDate);

		currencyGroup = new ChoiceGroup("Valuta: ", ChoiceGroup.POPUP);
		currencyGroup.append ("EUR", null);
		currencyGroup.append ("USD", null);
		currencyGroup.append ("CHF", null);
		currencyGroup.append ("AED", null);
		currencyGroup.append ("AUD", null);
		currencyGroup.append ("BGN", null);
		currencyGroup.append ("BRL", null);
		currencyGroup.append ("CAD", null);
		currencyGroup.append ("CNY", null);
		currencyGroup.append ("CZK", null);
		currencyGroup.append ("DKK", null);
		currencyGroup.append ("EGP", null);
		currencyGroup.append ("GBP", null);
		currencyGroup.append ("HUF", null);
		currencyGroup.append ("INR", null);
		currencyGroup.append ("JPY", null);
		currencyGroup.append ("KRW", null);
		currencyGroup.append ("MDL", null);
		currencyGroup.append ("MXN", null);
		currencyGroup.append ("NOK", null);
		currencyGroup.append ("NZD", null);
		currencyGroup.append ("PLN", null);
		currencyGroup.append ("RSD", null);
		currencyGroup.append ("RUB", null);
		currencyGroup.append ("SEK", null);
		currencyGroup.append ("TRY", null);
		currencyGroup.append ("UAH", null);
		currencyGroup.append ("XAU", null);
		currencyGroup.append ("XDR", null);
		currencyGroup.append ("ZAR", null);

		mainForm.append(currencyGroup);

		strItem = new StringItem("", "Click Afiseaza pentru a vizualiza cursul!");
		mainForm.append(strItem);

		mainForm.addCommand(CMD_OK);
		mainForm.setCommandListener(this);

		mainForm.addCommand(CMD_EXIT);
		mainForm.setCommandListener(this);

		Display.getDisplay(this).setCurrent(mainForm);
	}

	String invokeInfoValutar(String url) throws IOException {
		HttpConnection connection = null;
		InputStream inputStream = null;
		StringBuffer buffer = new StringBuffer();
		try {
			connection = (HttpConnection)Connector.open(url);
			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("IF-Modified-Since",
					"20 Jan 2001 16:19:14 GMT");
			connection.setRequestProperty("User-Agent",
					"Profile/MIDP-1.0 Configuration/CLDC-1.0");
			connection.setRequestProperty("Content-Language", "en-CA");
			// Any status other than 200 becomes an IOException carrying the server's message,
			// which commandAction catches and reports as a connection failure.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException(connection.getResponseMessage());
			}
			inputStream = connection.openDataInputStream();
			int ch;
			// Each byte is cast straight to a char, so only single-byte text is decoded correctly;
			// the whole body, for example a number like 4.9750, becomes the rate shown.
			while ((ch = inputStream.read()) != -1) {
				buffer.append( (char) ch);
			}
		} finally {
			// The stream is closed before the connection, and both are closed even when the read
			// throws.
			if ( inputStream != null ) inputStream.close();
			if ( connection != null ) connection.close();
		}
		return buffer.toString();
	}

	public void commandAction(Command command, Displayable displayable) {
		String selectedCoin = null;
		int year,month,day;
		String currencyValue = null;
		if (command == CMD_EXIT) {
			try {
				destroyApp(false);
			} catch (MIDletStateChangeException exception) {
				exception.printStackTrace();
			}
			notifyDestroyed();
		}
		// A non-null screen means the user pressed the command; the background thread passes null,
		// so its call skips this block and falls through to the download below.
		if (command == CMD_OK && displayable != null) {
			// The download blocks, so it runs one at a time on a thread of its own, off the phone's
			// event thread; that thread comes back here with no screen.
			new Thread() {
				public void run() {
					synchronized (CursValutarBNR.this) {
						commandAction(CMD_OK, null);
					}
				}
			}.start();
			return;
		}
		if (command == CMD_OK) {
			// The bound 30 matches the thirty codes appended in startApp, so adding or removing a
			// currency means changing it; with a popup exactly one index is selected.
			for (int i = 0; i < 30; i++) {
				if (currencyGroup.isSelected(i)) {
					selectedCoin = currencyGroup.getString(i);
				}
			}
			cal.setTime(currentDate.getDate());
			year = cal.get(Calendar.YEAR);
			// Calendar.MONTH counts from zero, so month index 2 becomes 3, and day 5 with EUR
			// gives a path ending in /3/5/eur.bnr.
			month = cal.get(Calendar.MONTH) + 1;
			day = cal.get(Calendar.DAY_OF_MONTH);
			try {
				currencyValue = invokeInfoValutar("http://www.infovalutar.ro/" + year + "/" + month + "/" + day + "/" + selectedCoin.toLowerCase() + ".bnr");
			} catch (IOException exception) {
				exception.printStackTrace();
			}
			// currencyValue stays null only when the download threw, since invokeInfoValutar
			// otherwise returns at least an empty string.
			if (currencyValue == null) {
				strItem.setText("Verificati conexiunea la Internet!\nCursul cerut nu a putut fi afisat datorita lipsei conexiunii la Internet.");
				return;
			}
			strItem.setText(selectedCoin + "=" + currencyValue + " RON "
					+ day + "/" + month + "/" + year + "\n\n"
					+ strItemHistory);
			// The history is updated after the display text is built, so the current result is not
			// shown twice.
			strItemHistory = selectedCoin + "=" + currencyValue + " RON "
					+ day + "/" + month + "/" + year + "\n"
					+ strItemHistory;
		}
	}
}
