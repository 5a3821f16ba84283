import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

// listen on a port and hand each client to its own thread.
// usage: Server port [debug]

class Server {
    public static void main(String[] args) throws IOException {
	int port = Integer.parseInt(args[0]);
	byte debug = 0;
	if (args.length > 1) {
	    debug = Byte.parseByte(args[1]);
	}
	ServerSocket server = new ServerSocket(port);
	// The loop never ends, and each client runs on its own thread so accept keeps taking new ones.
	while (true) {
	    Socket sock = server.accept();
	    new ClientThread(sock, debug).start();
	}
    }
}
