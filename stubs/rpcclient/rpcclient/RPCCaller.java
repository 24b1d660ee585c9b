/*
 * Stand-in for the outside RPC client library: turns a method and its arguments into a request
 * line (each argument URL-encoded, one space apart) and the reply line ("0 result" or a negative
 * error code) into the result or an RPCException.
 */
package rpcclient;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class RPCCaller {

    private final RPCConnection connection;

    public RPCCaller(RPCConnection connection) {
        this.connection = connection;
    }

    public String call(String method, String... args) throws RPCException, IOException {
        StringBuilder request = new StringBuilder(method);
        for (String arg : args) {
            request.append(' ').append(URLEncoder.encode(arg, StandardCharsets.UTF_8));
        }
        String reply = connection.call(request.toString()).trim();
        String[] parts = reply.split(" ", 2);
        int code;
        try {
            code = Integer.parseInt(parts[0]);
        } catch (NumberFormatException ex) {
            throw new IOException("bad reply: " + reply);
        }
        if (code != 0) {
            throw new RPCException(code);
        }
        return parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
    }

    public static class RPCException extends Exception {

        private final int errorCode;

        public RPCException(int errorCode) {
            super("RPC error " + errorCode);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }
}
