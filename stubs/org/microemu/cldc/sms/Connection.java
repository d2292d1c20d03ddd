// Stand-in for the phone's SMS service (a device). MicroEmulator opens an "sms://" address through
// this class (its ConnectorImpl loads org.microemu.cldc.<scheme>.Connection); the one in
// microemu-jsr-120 opens nothing. This one takes each text message and appends it to a log, one
// message a line: the address, a tab, the text. The log is the file the system property "sms.log"
// names, else sms.log in the user's home directory. No reply ever comes back.
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        Text message = new Text();
        message.address = address;
        return message;
    }

    public void send(Message message) throws IOException {
        Text text = (Text) message;
        File log = new File(System.getProperty("sms.log", new File(System.getProperty("user.home"), "sms.log").getPath()));
        Writer out = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
        try {
            out.write(text.address + "\t" + text.payload + "\n");
        } finally {
            out.close();
        }
        text.sent = new Date();
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no message ever arrives");
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        String address;
        String payload;
        Date sent;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return sent;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
