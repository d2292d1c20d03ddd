/*
 * Runs a two-player socket link on a background thread that the game drives through `state`: 0
 * hosts by listening, 1 sends the save buffer with a length prefix, and any other non-negative
 * value receives one into it. A joining side calls fetch to scan the port range and collect each
 * host's announced player id, then open to connect to one of them. A host sends its id on every
 * accepted connection and keeps only a peer that answers with the byte 1, so lookups from fetch
 * are dropped. The session streams are shared between the worker and those callers.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.StreamConnection;

public final class GameConfig
implements Runnable {
    boolean running = true;
    /**
     * Command for the worker: negative means idle, and run sets it back to -1 after each step,
     * whether it succeeded or failed, so each command runs once.
     */
    int state = -1;
    /**
     * Set to -1 when a send or receive fails; nothing here sets it back.
     */
    int linkStatus = 0;
    int errorCode = -1;
    byte[] saveBuffer;
    int bufferLength = 0;
    Vector items = new Vector();
    StreamConnection pending;
    /**
     * True only after listen has accepted a joining peer; cleared while listening and by reset.
     */
    boolean ready = false;
    /**
     * When set, the next send closes the session after flushing and clears the flag.
     */
    boolean exitFlag = false;
    int selectedIndex = -1;
    private GameCanvas canvas;
    private String linkHost;
    private int firstPort;
    /**
     * Sized by link_ports; fetch overwrites its front slots with the ports that answered, in
     * order, so open(i) pairs with element i of items.
     */
    private int[] peerPorts;
    private ServerSocketConnection server;
    private DataInputStream input;
    private DataOutputStream output;

    public GameConfig(GameCanvas gameCanvas) {
        this.canvas = gameCanvas;
        this.linkHost = this.setting("link_host", "localhost");
        this.firstPort = Integer.parseInt(this.setting("link_port", "7700"));
        // Ports firstPort to firstPort + count - 1 are used, e.g. 7700 and 4 give 7700 through
        // 7703.
        this.peerPorts = new int[Integer.parseInt(this.setting("link_ports", "4"))];
        new Thread(this).start();
    }

    private String setting(String name, String fallback) {
        String value = this.canvas.host.getAppProperty(name);
        return value == null ? fallback : value;
    }

    public final void run() {
        while (this.running) {
            int step = this.state;
            if (step < 0) {
                GameCanvas.sleep(10L);
                continue;
            }
            try {
                if (step == 0) {
                    this.ready = false;
                    this.listen();
                    this.ready = true;
                } else if (step == 1) {
                    this.output.writeInt(this.bufferLength);
                    this.output.write(this.saveBuffer, 0, this.bufferLength);
                    this.output.flush();
                    if (this.exitFlag) {
                        this.exitFlag = false;
                        this.closeSession();
                    }
                } else {
                    int length = this.input.readInt();
                    this.input.readFully(this.saveBuffer, 0, length);
                    this.bufferLength = length;
                }
            } catch (Exception exception) {
                // A failed listen only leaves ready false; a failed transfer marks the link down
                // and drops the streams.
                if (step != 0) {
                    this.linkStatus = -1;
                    this.closeSession();
                }
            }
            this.state = -1;
        }
        this.reset();
    }

    private void listen() throws IOException {
        // Binds the first free port in the range, e.g. with 7700 taken, 7701 is used.
        for (int i = 0; this.server == null && i < this.peerPorts.length; ++i) {
            try {
                this.server = (ServerSocketConnection)Connector.open("socket://:" + (this.firstPort + i));
            } catch (IOException iOException) {
                // the port is taken: the next one is tried
            }
        }
        while (this.pending == null) {
            StreamConnection connection = this.server.acceptAndOpen();
            DataInputStream in = null;
            DataOutputStream out = null;
            try {
                out = connection.openDataOutputStream();
                out.writeUTF(String.valueOf(this.canvas.panel.playerId));
                out.flush();
                in = connection.openDataInputStream();
                // Only a peer that writes 1, as open does, becomes the session; any other is
                // closed and the loop waits for the next.
                if (in.read() == 1) {
                    this.input = in;
                    this.output = out;
                    this.pending = connection;
                    break;
                }
            } catch (IOException iOException) {
                // the peer only looked us up
            }
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                connection.close();
            } catch (IOException iOException) {
                // the link is dropped either way
            }
        }
        // The listening socket is closed once a peer has joined, so later scans find no host here.
        this.server.close();
        this.server = null;
    }

    final boolean fetch() {
        this.items.removeAllElements();
        for (int i = 0; i < this.peerPorts.length; ++i) {
            try {
                StreamConnection connection = (StreamConnection)Connector.open("socket://" + this.linkHost + ":" + (this.firstPort + i));
                DataInputStream in = connection.openDataInputStream();
                // Compacts the answering ports to the front, e.g. with hosts only on 7701 and
                // 7703, peerPorts starts 7701, 7703 and items holds their two ids.
                this.peerPorts[this.items.size()] = this.firstPort + i;
                this.items.addElement(in.readUTF());
                in.close();
                connection.close();
            } catch (ConnectionNotFoundException connectionNotFoundException) {
                // Either of these ends the scan at once with false, keeping whatever was found so
                // far.
                return false;
            } catch (SecurityException securityException) {
                return false;
            } catch (IOException iOException) {
                // no peer listens on this port
            }
        }
        return true;
    }

    final boolean open(int index) {
        try {
            // Index refers to the ports fetch recorded; the host's id is read and discarded, then
            // the byte 1 asks the host to keep this connection.
            StreamConnection connection = (StreamConnection)Connector.open("socket://" + this.linkHost + ":" + this.peerPorts[index]);
            DataInputStream in = connection.openDataInputStream();
            DataOutputStream out = connection.openDataOutputStream();
            in.readUTF();
            out.write(1);
            out.flush();
            this.input = in;
            this.output = out;
            this.pending = connection;
            this.selectedIndex = index;
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    final void closeSession() {
        try {
            if (this.pending != null) {
                this.pending.close();
                this.input.close();
                this.output.close();
            }
        } catch (IOException iOException) {
            // the link is dropped either way
        }
        this.pending = null;
        this.input = null;
        this.output = null;
    }

    final void reset() {
        this.closeSession();
        try {
            if (this.server != null) {
                this.server.close();
            }
        } catch (IOException iOException) {
            // the link is dropped either way
        }
        this.server = null;
        this.ready = false;
    }
}
