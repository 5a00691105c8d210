// The ERP service stand-in (see Stub.java).
import com.sun.net.httpserver.HttpExchange;

class Erp implements Stub.Handler {

    @Override
    public void handle(HttpExchange ex, String body) throws Exception {
        Stub.reply(ex, 404, "");
    }
}
