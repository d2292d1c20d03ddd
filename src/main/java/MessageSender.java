/*
 * Sends one wireless message on a background thread and reports the outcome through a numeric
 * status code. start stores the canvas, seeds status from its signature and launches run. run
 * opens a connection to address if none is held, lets the canvas panel fill and supply the
 * message, sends it and closes the connection, clearing running on each handled outcome.
 */
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;

public final class MessageSender implements Runnable
{
	private Thread worker;

	private GameCanvas context;

	private MessageConnection messageConnection;

	/**
	 * Must be set before start, because run passes it to Connector.open; a malformed value ends
	 * the run with status 1.
	 */
	String address;

	public String errorText = "";

	public boolean running;

	/**
	 * Codes 1 to 4 mark open failures, 5 to 9 send failures, 10 a refused start and 11 a failed
	 * close; otherwise it holds the canvas signature.
	 */
	int status = 0;

	final int start(GameCanvas canvas)
	{
		context = canvas;
		if (worker == null) {
			status = context.signature;
			running = true;
			worker = new Thread(this);
			worker.start();
		} else {
			// worker is only ever assigned once, so every call after the first lands here and
			// starts no thread.
			status = 10;
		}
		return status;
	}

	public final void run()
	{
		if (messageConnection == null) {
			try {
				messageConnection = ((MessageConnection)Connector.open(address));
			} catch (ConnectionNotFoundException e) {
				status = 3;
				running = false;
				return;
			} catch (IllegalArgumentException e) {
				status = 1;
				running = false;
				return;
			} catch (IOException e) {
				status = 2;
				running = false;
				return;
			} catch (SecurityException e) {
				status = 4;
				running = false;
				return;
			}
		}

		try {
			context.panel.fillMessage(messageConnection);
			messageConnection.send(context.panel.getMessage());
		} catch (IllegalArgumentException e) {
			status = 5;
			running = false;
			return;
		} catch (InterruptedIOException e) {
			status = 6;
			running = false;
			return;
		} catch (NullPointerException e) {
			status = 7;
			running = false;
			return;
		} catch (SecurityException e) {
			status = 8;
			running = false;
			return;
		} catch (IOException e) {
			status = 9;
			running = false;
			return;
		}
		try
		{
			messageConnection.close();
		} catch (Exception e) {
			// A failed close happens after the send went through; status records it and running is
			// still cleared below.
			status = 11;
		}
		running = false;
	}
}
