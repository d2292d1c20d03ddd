/*
 * Runs one HTTP exchange on a background thread, chosen by mode: 0 posts the game's encoded save
 * buffer and shows a text built from a three-byte reply, 1 downloads a data file into the save
 * buffer, 2 builds a parameterised request, decodes the keyed reply into the save buffer and hands
 * it to the game's script interpreter. launch sets mode and starts the thread, and cancel can stop
 * it between steps. status reads 2 while starting, 1 once connected, 0 when finished and negative
 * after an error.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class ScoreUploader implements Runnable
{
	GameScreen game;

	private HttpConnection connection;

	private OutputStream outputStream;
	private InputStream inputStream;

	/**
	 * Filled once from byteTable using offsetTable entries 146 to 157, then reused by later
	 * submissions.
	 */
	private String urlParts[] = new String[11];

	private byte mode = 0;

	byte status = 0;
	private boolean cancelled;

	private int retryCount = 0;
	private int errorCount = 0;

	byte responseBuffer[] = new byte[3];

	int requestType = 0;

	private byte keyStream[] = new byte[14];
	private int keyIndex = 0;

	public final void run()
	{
		try {
			if (mode == 0) {
				String sRootUrl = "http://studio.example/mantis/submit.php";

				String sLength = Integer.toString(game.encodeLength);
				connection = (HttpConnection)Connector.open(sRootUrl);
				if (!cancelled) {
					status = 1;

					connection.setRequestMethod("POST");
					connection.setRequestProperty("Connection", "close");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection.setRequestProperty("User-Agent", userAgent());
					connection.setRequestProperty("Content-Length", sLength);

					outputStream = ((OutputConnection)connection).openOutputStream();
					outputStream.write(game.saveBuffer, 0, game.encodeLength);

					inputStream = ((InputConnection)connection).openInputStream();
					// Reply layout is a result code then a big-endian number; for bytes 1, 0x01,
					// 0x2C the shown number is 256 + 44 = 300.
					inputStream.read(responseBuffer, 0, 3);

					if (responseBuffer[0] == 1) {
						game.statusItem.setText("Баг №" + (((responseBuffer[1] & 0xFF) << 8) + (responseBuffer[2] & 0xFF)) + " успешно отправлен");
					} else if (responseBuffer[0] == 2) {
						game.statusItem.setText("Ошибка передачи данных");
					} else if (responseBuffer[0] == 3) {
						game.statusItem.setText("Ошибка базы данных");
					}
				}
			} else if (mode == 1) {
				loadData();
			} else if (mode == 2) {
				submitScore();
			}
			// Also reached when cancel stopped the exchange early, so 0 does not by itself mean
			// data arrived.
			status = 0;
		} catch (SecurityException e) {
			status = -1;
			e.printStackTrace();
		} catch (ConnectionNotFoundException e) {
			status = -2;
			e.printStackTrace();
		} catch (IOException e) {
			status = -5;
			e.printStackTrace();
		} catch (Exception e) {
			status = -5;
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Cleared so that cancel and the next run never touch a closed connection or stream.
			connection = null;
			inputStream = null;
			outputStream = null;
		}

		// Only a failed score request (mode 2) triggers action 61; action 95 moves to 96 whatever
		// the outcome.
		if ((mode == 2) && (status < 0)) {
			game.setAction(61, true);
		}
		if (game.action == 95) {
			game.setAction(96, true);
		}
	}

	/**
	 * status is set to 2 before the thread starts, so a caller polling it never sees the previous
	 * result.
	 */
	final void launch(byte newMode) {
		cancelled = false;
		mode = newMode;
		status = 2;
		new Thread(this).start();
	}

	private void loadData() throws IOException {
		// Both indices stay 0, so the padded name is always "00" and "0000000".
		int i = 0;
		int j = 0;

		String sPlayer = String.valueOf(i);
		for (; sPlayer.length() < 2;)
			sPlayer = "0" + sPlayer;
		String sLevel = String.valueOf(j);
		for (; sLevel.length() < 7;) {
			sLevel = "0" + sLevel;
		}
		connection = (HttpConnection)Connector.open("http://studio.example/mantis/data/" + sPlayer + "_" + sLevel + ".txt");
		if (cancelled) {
			return;
		}
		status = 1;

		connection.setRequestMethod("POST");
		connection.setRequestProperty("Connection", "close");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestProperty("User-Agent", userAgent());

		inputStream = ((InputConnection)connection).openInputStream();
		// getLength gives -1 when the server sends no length, which passes the size check and
		// reads nothing.
		int dataLength = (int)((ContentConnection)connection).getLength();
		if (dataLength > game.saveBuffer.length) {
			throw new IOException("Data length " + dataLength + " exceeds buffer size");
		}
		for (int index = 0; index < dataLength; index++) {
			if (cancelled) {
				return;
			}
			int value = inputStream.read();
			if (value < 0) {
				throw new IOException("Response ends before its data");
			}
			game.saveBuffer[index] = (byte)value;
		}
	}

	private void submitScore() throws IOException {
		if ((urlParts[0] == null) || (urlParts[0] == "")) {
			for (int i = 0; i < 11; i++) {
				urlParts[i] = "";
				for (int j = game.offsetTable[146 + i]; j < game.offsetTable[146 + i + 1]; j++) {
					urlParts[i] += (char)(game.byteTable[j] & 0xFF);
				}
			}
		}

		String baseUrl = urlParts[0];
		String typeParam = "" + requestType;
		String playerParam = "" + game.playerId;
		String protocolParam = "2";
		String urlByte = "" + game.canvas.versionCode;

		// moves the three lowest bits up to bits 7..5
		int reversedId = game.cameraY2;
		// Bit 0 goes to bit 7, bit 1 to bit 6, bit 2 to bit 5; for cameraY2 = 3 the result is 192.
		for (int i = 0; i < 3; i++) {
			reversedId = reversedId & ~(1 << i) | (reversedId >> i & 0x1) << 7 - i;
		}
		String urlId = "" + reversedId;

		String urlByte2 = "" + game.phase2;
		String urlHash = "0";
		String hashSuffix = null;
		String sessionId = "" + game.canvas.sessionId;
		String paramValue = "";

		// response key: base url characters mixed with the player id bytes
		for (int i = 0; i < keyStream.length; i++) {
			// Needs baseUrl of at least 21 characters; key byte i uses character i + 7 and byte i
			// % 4 of playerId, lowest byte first, otherwise charAt throws and run sets status -5.
			keyStream[i] = (byte)(baseUrl.charAt(i + 7) ^ game.playerId >> 8 * (i % 4) & 0xFF);
		}

		String extraParams = "";
		// Type 1 sends mode minus one, type 2 the selected item id, type 3 nothing extra, type 4
		// the packet bytes as score text.
		if (requestType == 1) {
			paramValue = "" + (game.mode - 1);
			extraParams = "&did=" + paramValue;
		} else if (requestType == 2) {
			paramValue = "" + game.itemIds[game.cursorPos2];
			extraParams = "&did=" + paramValue;
		} else if (requestType == 3) {
		} else if (requestType == 4) {
			for (int i = 0; i < game.packetLength; i++) {
				paramValue = paramValue + (char)game.packet[i];
			}
			extraParams = "&score=" + paramValue;
		}

		String requestUrl = baseUrl + urlParts[4] + typeParam + urlParts[5] + playerParam + urlParts[6] + protocolParam + urlParts[9] + sessionId + urlParts[7] + urlByte + urlParts[8] + urlByte2 + urlParts[10] + urlId + "&chan=" + urlHash + extraParams;
		connection = (HttpConnection)Connector.open(requestUrl);
		if (cancelled) {
			return;
		}
		status = 1;
		// Only score submissions set POST headers; every other type uses a plain GET.
		if (requestType == 4) {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("User-Agent", userAgent());
		} else {
			connection.setRequestMethod("GET");
		}
		inputStream = ((InputConnection)connection).openInputStream();
		// Four big-endian bytes; any read returning -1 makes the combined value negative, as does
		// a first byte of 0x80 or above.
		int dataLength = inputStream.read() << 24 | inputStream.read() << 16 | inputStream.read() << 8 | inputStream.read();
		if (dataLength < 0) {
			throw new IOException("Response ends before its data length");
		}
		if (dataLength > game.saveBuffer.length) {
			throw new IOException("Data length " + dataLength + " exceeds buffer size");
		}
		// Reset so each reply is decoded from key byte 0.
		keyIndex = 0;
		for (int i = 0; i < dataLength; i++) {
			if (cancelled) {
				return;
			}
			game.saveBuffer[i] = (byte)readKeyedByte();
		}

		// The first decoded byte is the script length and the script starts at position 1.
		game.scriptLength = game.saveBuffer[0];
		game.scriptPos = 1;
		game.opIndex = 0;
		game.subStep = 0;
		game.runScript();
	}

	/**
	 * Key bytes repeat every 14 reads, so byte 14 of the reply is combined with key byte 0 again.
	 */
	private int readKeyedByte() throws IOException {
		int value = inputStream.read();
		if (value < 0) {
			throw new IOException("Response ends before its data");
		}
		value ^= keyStream[keyIndex];
		keyIndex = ((keyIndex + 1) % keyStream.length);
		return value;
	}

	/**
	 * The flag is checked after each open and before each byte; closing the connection from here
	 * can also break a blocking read, and a close failure is ignored.
	 */
	final void cancel() {
		cancelled = true;
		Thread.yield();
		try {
			if (connection != null)
				connection.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Prefixes the device platform when the runtime reports one.
	 */
	private static String userAgent() {
		String platform = System.getProperty("microedition.platform");
		if (platform != null) {
			return platform + " " + "aow22";
		}
		return "aow22";
	}

	public ScoreUploader() {
		mode = 0;
		status = 0;
		retryCount = 0;
		errorCount = 0;
		requestType = 0;

		keyIndex = 0;

		cancelled = false;
	}
}
