// Stand-in SDK server, part: the ad-attribution reports ManweiSDK sends when TouTiao_channle is set:
// /payment/pay/checkorder (an order's paid state, kept by Orders), /test/notice, /Adm/IData/GameDeduct/GameDeductAPI
// and /Adm/IData/API/tfuserdata on the SDK server, and the report host
// go.game-sdk.example (HttpReportTask's fixed URLs, served on port 443): /v1/ping and /v1/api/callback/<recordId>.
// A test's own call marks a source (bid) as deducted, or queues a purchase record that the report host
// hands out in its ping answers until the app's callback confirms it.
package com.melredor.stub;

import static com.melredor.stub.SdkServer.form;
import static com.melredor.stub.SdkServer.put;
import static com.melredor.stub.SdkServer.reply;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Reports {

    /** A purchase the report host asks the app to report (ping's data) until the callback confirms it. */
    public static final class Record {
        public final String recordId, orderId;
        public final int amount;
        public volatile boolean confirmed;

        Record(String recordId, String orderId, int amount) {
            this.recordId = recordId;
            this.orderId = orderId;
            this.amount = amount;
        }
    }

    /** Sources (bids) for which GameDeductAPI answers IsDeduct true: their purchases are not reported. */
    public final Set<String> deducted = ConcurrentHashMap.newKeySet();
    /** false: ping answers carry no extData (SdkServer.reset sets it back). */
    public volatile boolean pingExtData = true;
    private final List<Record> records = Collections.synchronizedList(new ArrayList<>());
    private final Accounts accounts;
    private final Orders orders;

    Reports(SdkServer server) {
        this.accounts = server.accounts;
        this.orders = server.orders;
        server.handle("/payment/pay/checkorder", this::checkOrder);
        server.handle("/Adm/IData/API/tfuserdata", this::userData);
        server.handle("/test/notice", this::notice);
        server.handle("/Adm/IData/GameDeduct/GameDeductAPI", this::gameDeduct);
        server.handle("/v1/ping", this::ping);
        server.handle("/v1/api/callback/", this::callback);
    }

    /** Queues a purchase for the report host to hand out. */
    public Record addRecord(String orderId, int amount) {
        Record r = new Record("r" + (1000 + records.size()), orderId, amount);
        records.add(r);
        return r;
    }

    /** E14: a paid order's amount, orderId and product as a JSON string in data.data; an unpaid one is not answered 200. */
    private void checkOrder(HttpExchange ex) throws Exception {
        Orders.Order o = orders.order(form(ex).get("orderId"));
        if (o == null) {
            reply(ex, 404, "订单不存在", null);
            return;
        }
        if (!o.paid()) {
            reply(ex, 202, "订单未支付", null);
            return;
        }
        JSONObject paid = put(put(new JSONObject(), "orderId", o.orderId), "amount", o.amount);
        put(put(paid, "productId", o.productId), "productName", o.request.get("productName"));
        reply(ex, 200, "ok", put(new JSONObject(), "data", paid.toString()));
    }

    /** E15: the account's total paid (Charge, in yuan like the _sbxg<price> limit in a bid). */
    private void userData(HttpExchange ex) throws Exception {
        Accounts.Account a = accounts.session(ex);
        if (a == null) {
            return;
        }
        reply(ex, 200, "ok", put(new JSONObject(), "Charge", orders.charge(a.userId) / 100));
    }

    /** E17: logRegister or logPay. */
    private void notice(HttpExchange ex) throws Exception {
        String event = form(ex).get("eventName");
        if (!"logRegister".equals(event) && !"logPay".equals(event)) {
            reply(ex, 400, "unknown eventName " + event, null);
            return;
        }
        reply(ex, 200, "ok", null);
    }

    /** E16: whether the source's purchases are deducted (not reported). */
    private void gameDeduct(HttpExchange ex) throws Exception {
        String source = form(ex).get("source");
        if (source == null || source.isEmpty()) {
            reply(ex, 400, "source missing", null);
            return;
        }
        reply(ex, 200, "ok", put(new JSONObject(), "IsDeduct", deducted.contains(source)));
    }

    /** E18: a report (cmd paySuc carries amount and orderId); answers the oldest unconfirmed record, if any. */
    private void ping(HttpExchange ex) throws Exception {
        Map<String, String> f = form(ex);
        if (f.get("userId") == null || f.get("userId").isEmpty()) {
            reply(ex, 400, "userId missing", null);
            return;
        }
        JSONObject data = new JSONObject();
        synchronized (records) {
            for (Record r : records) {
                if (!r.confirmed) {
                    put(data, "recordId", r.recordId);
                    put(data, "orderId", r.orderId);
                    put(data, "amount", r.amount);
                    break;
                }
            }
        }
        JSONObject o = put(put(new JSONObject(), "result", 200), "msg", "ok");
        put(o, "data", data);
        if (pingExtData) {
            put(o, "extData", new JSONObject());
        }
        SdkServer.send(ex, 200, "application/json; charset=utf-8", o.toString());
    }

    /** E19: state 1 for a record's order confirms it was reported. */
    private void callback(HttpExchange ex) throws Exception {
        String id = ex.getRequestURI().getPath().substring("/v1/api/callback/".length());
        Map<String, String> f = form(ex);
        synchronized (records) {
            for (Record r : records) {
                if (r.recordId.equals(id) && r.orderId.equals(f.get("ext_orderId")) && "1".equals(f.get("state"))) {
                    r.confirmed = true;
                    reply(ex, 200, "ok", null);
                    return;
                }
            }
        }
        reply(ex, 404, "no record " + id + " for order " + f.get("ext_orderId"), null);
    }
}
