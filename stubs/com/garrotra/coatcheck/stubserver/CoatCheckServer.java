/*
 * Stand-in for the business's server, which cannot be had here: a small working replacement on
 * the JDK's HttpServer and Gson. It keeps merchants, businesses with their card readers, device
 * registrations, tickets, payment intents and QR payment requests in memory, seeded from
 * stubs/server-seed.json, and answers from what it holds. Requests carry query parameters and
 * form-encoded bodies; answers are JSON; refusals are HTTP 400 {"message": ...}.
 * Start: CoatCheckServer [port, default 8080] [seed file]; the app's base URL is then
 * http://localhost:<port>/api/.
 */
package com.garrotra.coatcheck.stubserver;

import com.garrotra.coatcheck.MyApp;
import com.garrotra.coatcheck.models.DeviceRegistration;
import com.garrotra.coatcheck.models.Merchant;
import com.garrotra.coatcheck.models.MerchantBusinesses;
import com.garrotra.coatcheck.models.TicketModel;
import com.garrotra.coatcheck.models.TransactionSummary;
import com.garrotra.coatcheck.models.TransactionSummaryDynamic;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class CoatCheckServer {
    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter DATES = DateTimeFormatter.ofPattern(MyApp.PHP_DATE_TIME_FORMAT_ZULU).withZone(ZoneOffset.UTC);

    private final List<SeedMerchant> merchants;
    private final Map<String, MerchantBusinesses> businesses = new HashMap<>();
    private final Map<String, DeviceRegistration> devices = new HashMap<>();
    private final List<TicketModel> tickets = new ArrayList<>();
    /**
     * By id; public so that a run can see what was paid.
     */
    public final Map<String, JsonObject> paymentIntents = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, JsonObject> qrPayments = Collections.synchronizedMap(new HashMap<>());
    private int lastId;
    private HttpServer http;

    static class SeedMerchant extends Merchant {
        String business_id;
    }

    static class Seed {
        List<SeedMerchant> merchants;
        List<MerchantBusinesses> businesses;
    }

    static class ApiException extends Exception {
        ApiException(String message) {
            super(message);
        }
    }

    interface Call {
        Object answer(Map<String, String> params) throws ApiException;
    }

    public CoatCheckServer(Path seedFile) throws IOException {
        Seed seed = GSON.fromJson(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8), Seed.class);
        merchants = seed.merchants;
        for (MerchantBusinesses business : seed.businesses) businesses.put(business.id, business);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server-seed.json");
        new CoatCheckServer(seed).start(port);
        System.out.println("Server stand-in: http://localhost:" + port + "/api/");
    }

    /**
     * Listens on this machine's loopback; port 0 takes a free one. Returns the port.
     */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("merchant/login", this::signIn);
        route("coat_ticket/create", this::createTicket);
        route("coat_ticket/list", this::listTickets);
        route("coat_ticket/report_summary", this::reportSummary);
        route("stripe/connection_token", this::connectionToken);
        route("stripe/payment_intent", this::createPaymentIntent);
        route("stripe/capture_payment_intent", this::capturePaymentIntent);
        route("qr_payment/create", this::createQrPayment);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void route(String path, Call call) {
        http.createContext("/api/" + path, exchange -> {
            int code = 200;
            Object answer;
            try {
                String query = exchange.getRequestURI().getRawQuery();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> params = decode(query);
                params.putAll(decode(body));
                synchronized (this) {
                    answer = call.answer(params);
                }
            } catch (ApiException e) {
                code = 400;
                answer = Collections.singletonMap("message", e.getMessage());
            } catch (RuntimeException e) {
                code = 500;
                answer = Collections.singletonMap("message", String.valueOf(e));
            }
            byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String required(Map<String, String> params, String name) throws ApiException {
        String value = params.get(name);
        if (value == null || value.isEmpty()) throw new ApiException(name + " is required");
        return value;
    }

    private static BigDecimal positiveAmount(Map<String, String> params) throws ApiException {
        try {
            BigDecimal amount = new BigDecimal(required(params, "amount"));
            if (amount.signum() > 0) return amount;
        } catch (NumberFormatException ignored) {
        }
        throw new ApiException("The amount must be above zero");
    }

    private MerchantBusinesses business(Map<String, String> params) throws ApiException {
        MerchantBusinesses business = businesses.get(params.get("business_id"));
        if (business == null) throw new ApiException("Unknown business");
        return business;
    }

    private DeviceRegistration device(Map<String, String> params, MerchantBusinesses business) throws ApiException {
        DeviceRegistration device = devices.get(params.get("device_id"));
        if (device == null || !device.business_id.equals(business.id)) throw new ApiException("Unknown device");
        return device;
    }

    private String nextId() {
        return String.valueOf(++lastId);
    }

    /**
     * A device is registered with its business the first time it signs in.
     */
    private Object signIn(Map<String, String> params) throws ApiException {
        String deviceId = required(params, "device_id");
        SeedMerchant merchant = merchants.stream()
                .filter(m -> m.username.equals(params.get("username")) && m.password.equals(params.get("password")))
                .findFirst().orElseThrow(() -> new ApiException("Invalid username or password"));
        MerchantBusinesses business = businesses.get(merchant.business_id);
        DeviceRegistration device = devices.values().stream()
                .filter(d -> d.business_id.equals(business.id) && d.device_id.equals(deviceId))
                .findFirst().orElse(null);
        if (device == null) {
            device = new DeviceRegistration();
            device.id = nextId();
            device.business_id = business.id;
            device.device_id = deviceId;
            device.status = "active";
            device.name = "Till " + device.id;
            device.is_tap_to_pay = true;
            devices.put(device.id, device);
        }
        Merchant signedIn = GSON.fromJson(GSON.toJson(merchant), Merchant.class);
        signedIn.password = null;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("merchant", signedIn);
        answer.put("business", business);
        answer.put("device", device);
        return answer;
    }

    /**
     * Tickets of a business are numbered 1, 2, 3... in the order they are made.
     */
    private Object createTicket(Map<String, String> params) throws ApiException {
        MerchantBusinesses business = business(params);
        DeviceRegistration device = device(params, business);
        String type = required(params, "type");
        TicketModel ticket = new TicketModel();
        ticket.setId(nextId());
        ticket.setTicket_number(String.valueOf(tickets.stream().filter(t -> t.business_id.equals(business.id)).count() + 1));
        ticket.setBusiness_id(business.id);
        ticket.setDevice_id(device.id);
        ticket.setPhone_number(params.getOrDefault("phone_number", ""));
        ticket.setType(type);
        ticket.setAmount(type.equals("paid") ? positiveAmount(params).toPlainString() : "");
        ticket.created_at = DATES.format(Instant.now());
        tickets.add(ticket);
        return ticket;
    }

    private List<TicketModel> ticketsOf(DeviceRegistration device) {
        return tickets.stream().filter(t -> t.device_id.equals(device.id)).collect(Collectors.toList());
    }

    private Object listTickets(Map<String, String> params) throws ApiException {
        List<TicketModel> list = ticketsOf(device(params, business(params)));
        Collections.reverse(list);
        return list;
    }

    /**
     * today, yesterday and last_3_days (three days back to the end of today), ending on to_date
     * (yyyy-MM-dd, default today), each counted from the device's tickets.
     */
    private Object reportSummary(Map<String, String> params) throws ApiException {
        List<TicketModel> own = ticketsOf(device(params, business(params)));
        String to = params.get("to_date");
        LocalDate day = to == null || to.isEmpty() ? LocalDate.now(ZoneOffset.UTC) : LocalDate.parse(to);
        List<TransactionSummaryDynamic> answer = new ArrayList<>();
        answer.add(summary("Today", "today", day, day, own));
        answer.add(summary("Yesterday", "yesterday", day.minusDays(1), day.minusDays(1), own));
        answer.add(summary("Last 3 Days", "last_3_days", day.minusDays(3), day, own));
        return answer;
    }

    private static TransactionSummaryDynamic summary(String title, String filter, LocalDate from, LocalDate to, List<TicketModel> own) {
        TransactionSummaryDynamic dynamic = new TransactionSummaryDynamic();
        dynamic.title = title;
        dynamic.filter = filter;
        dynamic.from_date = DATES.format(from.atStartOfDay(ZoneOffset.UTC));
        dynamic.to_date = DATES.format(to.plusDays(1).atStartOfDay(ZoneOffset.UTC).minusSeconds(1));
        // the fixed-width date strings sort as the dates do
        List<TicketModel> inRange = own.stream()
                .filter(t -> t.created_at.compareTo(dynamic.from_date) >= 0 && t.created_at.compareTo(dynamic.to_date) <= 0)
                .collect(Collectors.toList());
        List<TicketModel> paid = inRange.stream().filter(t -> t.type.equals("paid")).collect(Collectors.toList());
        TransactionSummary report = new TransactionSummary();
        report.total = String.valueOf(inRange.size());
        report.total_paid = String.valueOf(paid.size());
        report.total_free = String.valueOf(inRange.size() - paid.size());
        report.total_paid_amount = paid.stream().map(t -> new BigDecimal(t.amount)).reduce(BigDecimal.ZERO, BigDecimal::add)
                .setScale(2).toPlainString();
        dynamic.report = report;
        return dynamic;
    }

    private Object connectionToken(Map<String, String> params) throws ApiException {
        business(params);
        required(params, "location_id");
        // The secret is made up here rather than issued by Stripe. Only this package's simulated
        // Terminal, which never reads the token, accepts it.
        return Collections.singletonMap("secret", "pst_" + UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * amount is in minor units (1250 for 12.50).
     */
    private Object createPaymentIntent(Map<String, String> params) throws ApiException {
        MerchantBusinesses business = business(params);
        long amount;
        try {
            // Any whole positive amount is taken, even 1, where Stripe refuses amounts below its
            // minimum for the currency. An amount such as "12.5" passes positiveAmount but fails
            // longValueExact, and becomes the minor-units refusal.
            amount = positiveAmount(params).longValueExact();
        } catch (ArithmeticException e) {
            throw new ApiException("The amount must be a whole number of minor units");
        }
        JsonObject intent = new JsonObject();
        String id = "pi_" + nextId();
        intent.addProperty("id", id);
        intent.addProperty("client_secret", id + "_secret_" + UUID.randomUUID().toString().replace("-", ""));
        intent.addProperty("amount", amount);
        intent.addProperty("currency", required(params, "currency").toLowerCase());
        intent.addProperty("status", "requires_payment_method");
        intent.addProperty("transaction_type", params.get("transaction_type"));
        intent.addProperty("business_id", business.id);
        intent.addProperty("s_terminal_id", params.get("s_terminal_id"));
        paymentIntents.put(id, intent);
        return Collections.singletonMap("payment_intent", intent);
    }

    private Object capturePaymentIntent(Map<String, String> params) throws ApiException {
        MerchantBusinesses business = business(params);
        JsonObject intent = paymentIntents.get(params.get("payment_intent_id"));
        if (intent == null || !intent.get("business_id").getAsString().equals(business.id))
            throw new ApiException("No such payment intent");
        // Only a second capture is refused. An intent in any other status, such as
        // requires_payment_method, is captured too, where Stripe captures only intents in
        // requires_capture.
        if (intent.get("status").getAsString().equals("succeeded"))
            throw new ApiException("This payment intent has already been captured");
        intent.addProperty("status", "succeeded");
        // No card is charged or checked. The charge entry is built from the stored amount and the
        // s_terminal_id given in this request alone.
        JsonObject cardPresent = new JsonObject();
        cardPresent.addProperty("reader", params.get("s_terminal_id"));
        JsonObject details = new JsonObject();
        details.add("card_present", cardPresent);
        JsonObject charge = new JsonObject();
        charge.addProperty("amount", intent.get("amount").getAsLong());
        charge.add("payment_method_details", details);
        JsonArray data = new JsonArray();
        data.add(charge);
        JsonObject charges = new JsonObject();
        charges.add("data", data);
        intent.add("charges", charges);
        return intent;
    }

    private Object createQrPayment(Map<String, String> params) throws ApiException {
        MerchantBusinesses business = business(params);
        if (!business.qr_permission) throw new ApiException("QR payments are not enabled for this business");
        JsonObject request = new JsonObject();
        String id = "qr_" + nextId();
        request.addProperty("id", id);
        request.addProperty("business_id", business.id);
        request.addProperty("amount", positiveAmount(params).toPlainString());
        request.addProperty("created_at", DATES.format(Instant.now()));
        qrPayments.put(id, request);
        return Collections.singletonMap("url", "http://localhost:" + http.getAddress().getPort() + "/api/qr_payment/" + id);
    }
}
