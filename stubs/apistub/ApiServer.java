// Replaces the payment API server behind API_ENDPOINT (data/ApiConstants.kt), which cannot be had here: a small
// working HTTP JSON server that the tests and the start class run in-process on 127.0.0.1 (a free port). Its state
// lives in memory, loaded at each start() from api-data.json beside this file; every answer is computed from the
// request and that state, in the shape its caller in the app reads.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start with {@link #start()}, point API_ENDPOINT at {@link #url()}, {@link #stop()} at the end. All requests are
 * POST with a JSON body; all but /auth need "Authorization: Bearer token" (HTTP 401 otherwise). Refusals the app
 * reads from the body come as HTTP 200 with a non-200 "status" and a "message".
 */
public final class ApiServer {
    private static final Set<String> ROUTES = Set.of("/auth", "/pax/getVarejoParam", "/pax/checkCodbar",
            "/pax/getParcelasPax", "/pax/responsePax", "/pax/payCash", "/pax/getComprovantes", "/pax/receiveLog",
            "/pax/consultaFatura", "/boleto/receive", "/boleto/pay");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    private static final Locale BR = new Locale("pt", "BR");
    private static final BigDecimal ZERO = BigDecimal.ZERO.setScale(2);

    private final HttpServer http;
    private final JSONObject data;
    private final Map<String, JSONObject> terminals = new HashMap<>(), brands = new HashMap<>(), companies = new HashMap<>();
    private final Map<String, JSONObject[]> cesanByLine = new HashMap<>(); // line -> {customer, invoice}
    private final Map<String, JSONObject[]> liggaById = new HashMap<>();   // idTituloBanco -> {customer, slip}
    private final Map<Integer, String> slipSessions = new HashMap<>();     // dados.id of /boleto/receive -> idTituloBanco
    private final Set<String> tokens = new HashSet<>(), paid = new HashSet<>(); // paid: 48-digit lines
    private final List<JSONObject> payments = new ArrayList<>();
    private final List<String> logs = new ArrayList<>(), requests = new ArrayList<>();
    private int seq;

    /** A refusal: HTTP status http, body {status, message}. */
    private static final class Answer extends RuntimeException {
        final int http, status;
        Answer(int http, int status, String message) { super(message); this.http = http; this.status = status; }
    }

    private ApiServer(JSONObject data) throws IOException, JSONException {
        this.data = data;
        for (JSONObject t : list(data, "terminals")) terminals.put(t.getString("serialPax"), t);
        for (JSONObject b : list(data, "brands")) brands.put(key(b.getString("bandeira")), b);
        for (JSONObject c : list(data, "companies")) companies.put(c.getString("codigo"), c);
        for (JSONObject b : list(data, "bills")) load(b);
        for (JSONObject c : list(data, "cesan")) for (JSONObject f : list(c, "faturas")) {
            load(f);
            cesanByLine.put(f.getString("linha"), new JSONObject[] {c, f});
        }
        for (JSONObject c : list(data, "ligga")) for (JSONObject s : list(c, "boletos")) {
            load(s);
            if (money(s.getString("valorTotal")).compareTo(money(s.getString("valor")).add(money(s.getString("juros")))) != 0)
                throw new IllegalStateException("api-data.json: valorTotal != valor + juros for " + s.getString("idTituloBanco"));
            liggaById.put(s.getString("idTituloBanco"), new JSONObject[] {c, s});
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
    }

    /** Loads fresh state from api-data.json, binds 127.0.0.1 on a free port and starts serving. */
    public static ApiServer start() throws IOException {
        String text;
        try (InputStream in = ApiServer.class.getResourceAsStream("api-data.json")) {
            if (in == null) throw new IOException("api-data.json is not on the class path beside apistub.ApiServer");
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        StringBuilder json = new StringBuilder();
        for (String line : text.split("\n")) if (!line.trim().startsWith("//")) json.append(line).append('\n');
        ApiServer server;
        try {
            server = new ApiServer(new JSONObject(json.toString()));
        } catch (JSONException e) {
            throw new IOException("api-data.json: " + e.getMessage(), e);
        }
        server.http.start();
        return server;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** The log lines received by /pax/receiveLog, in order. */
    public synchronized List<String> receivedLogs() { return new ArrayList<>(logs); }

    /** The path of every request received, in order (e.g. to count retries). */
    public synchronized List<String> requestPaths() { return new ArrayList<>(requests); }

    /**
     * Copies of every recorded sale, oldest first (/pax/responsePax, /pax/payCash, /boleto/pay): the request's
     * fields plus "path", "linha", "approved" ("1" or "0" for a decline) and, when approved, "receipt" (object).
     */
    public synchronized List<JSONObject> payments() {
        List<JSONObject> out = new ArrayList<>();
        try {
            for (JSONObject p : payments) out.add(new JSONObject(p.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Whether a 48-digit line, or the Ligga slip with this idTituloBanco, is paid. */
    public synchronized boolean isPaid(String linhaOrIdTituloBanco) {
        JSONObject[] s = liggaById.get(linhaOrIdTituloBanco);
        return paid.contains(s == null ? linhaOrIdTituloBanco : s[1].optString("linha"));
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            out = dispatch(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    ex.getRequestHeaders().getFirst("Authorization"), body);
        } catch (Answer a) {
            code = a.http;
            out = msg(a.status, a.getMessage());
        } catch (JSONException e) {
            code = 400;
            out = msg(400, "JSON inválido: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            code = 400;
            out = msg(400, "Requisição inválida: " + e.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            out = msg(500, "Erro interno: " + e);
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private synchronized JSONObject dispatch(String method, String path, String auth, String body) throws JSONException {
        requests.add(path);
        if (!ROUTES.contains(path)) throw new Answer(404, 404, "Rota não encontrada: " + path);
        if (!"POST".equals(method)) throw new Answer(405, 405, "Use POST");
        JSONObject in = body.isBlank() ? new JSONObject() : new JSONObject(body);
        boolean authorized = auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7).trim());
        if (!path.equals("/auth") && !authorized) throw new Answer(401, 401, "Token inválido ou ausente");
        switch (path) {
            case "/auth": return auth(in);
            case "/pax/getVarejoParam": return varejo(in);
            case "/pax/checkCodbar": return checkCodbar(in);
            case "/pax/getParcelasPax": return parcelas(in);
            case "/pax/payCash": return cash(in);
            case "/pax/getComprovantes": return comprovantes(in);
            case "/pax/receiveLog": return receiveLog(in);
            case "/pax/consultaFatura": return consulta(in);
            case "/boleto/receive": return boletoReceive(in);
            default: return sale(in, path); // /pax/responsePax, /boleto/pay
        }
    }

    private JSONObject auth(JSONObject in) throws JSONException {
        JSONObject c = (JSONObject) data.get("credentials");
        if (!c.getString("username").equals(in.optString("username")) || !c.getString("password").equals(in.optString("password")))
            return msg(401, "Usuário ou senha inválidos");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return msg(200, "").put("access_token", token).put("token_type", "Bearer");
    }

    private JSONObject varejo(JSONObject in) throws JSONException {
        JSONObject t = terminals.get(in.optString("serialPax"));
        if (t == null) return msg(404, "Terminal " + in.optString("serialPax") + " não cadastrado");
        JSONObject d = new JSONObject();
        for (String k : new String[] {"isPix", "isDebito", "isCash", "isCredito", "passAuth"}) d.put(k, t.getString(k));
        return msg(200, "").put("data", d.toString());
    }

    private JSONObject checkCodbar(JSONObject in) throws JSONException {
        String linha = line(in, "linha");
        JSONObject co = company(linha);
        JSONObject d = new JSONObject().put("isPos", co.getString("isPos")).put("isPosCash", co.getString("isPosCash"))
                .put("isPosPix", co.getString("isPosPix")).put("isPago", paid.contains(linha) ? 1 : 0)
                .put("tarifaPix", data.getString("tarifaPix")).put("empresa", co.getString("nome"))
                .put("valor", amount(linha).toPlainString());
        return msg(200, "").put("data", d.toString());
    }

    private JSONObject parcelas(JSONObject in) throws JSONException {
        JSONObject b = brands.get(key(in.optString("bandeira")));
        if (b == null) return msg(400, "Bandeira não aceita: " + in.optString("bandeira"));
        String linha = in.has("linha") ? line(in, "linha") : null;
        BigDecimal v = in.has("value") ? money(in.optString("value")) : linha != null ? amount(linha) : ZERO;
        if (v.signum() <= 0) return msg(400, "Valor inválido");
        JSONObject p = new JSONObject();
        for (int n = 1; n <= b.getInt("maxParcelas"); n++) p.put(String.valueOf(n), parcela(v, b, n));
        return msg(200, "").put("parcelas", p.toString());
    }

    /** n installments of v: service fee on v, installment interest on v + fee; valor = one installment. */
    private static JSONObject parcela(BigDecimal v, JSONObject b, int n) throws JSONException {
        JSONArray rates = (JSONArray) b.get("taxasParcela");
        BigDecimal taxaServico = BigDecimal.valueOf(b.getDouble("taxaServico"));
        BigDecimal taxaParcela = BigDecimal.valueOf(rates.getDouble(Math.min(n, rates.length()) - 1));
        BigDecimal servico = pct(v, taxaServico), juros = pct(v.add(servico), taxaParcela);
        BigDecimal total = v.add(servico).add(juros);
        return new JSONObject().put("parcela", n)
                .put("valor", total.divide(BigDecimal.valueOf(n), 2, RoundingMode.HALF_UP).doubleValue())
                .put("taxaServico", taxaServico.doubleValue()).put("taxaParcela", taxaParcela.doubleValue())
                .put("valorTotal", total.doubleValue()).put("valorJuros", juros.doubleValue());
    }

    /** A card or PIX sale record (/pax/responsePax) or a slip's PIX record (/boleto/pay): "AA" pays, "AN" is kept. */
    private JSONObject sale(JSONObject in, String path) throws JSONException {
        boolean slip = path.equals("/boleto/pay");
        JSONObject[] s = slip ? slip(in) : null;
        String linha = slip ? s[1].getString("linha") : line(in, "codBar");
        BigDecimal fatura = slip ? money(s[1].getString("valorTotal")) : amount(linha);
        JSONObject co = company(linha);
        String status = in.optString("statusAuth");
        JSONObject rec = record(in, path, linha);
        if (status.equals("AN")) {
            payments.add(rec.put("approved", "0"));
            return msg(200, "Transação recusada registrada");
        }
        if (!status.equals("AA")) return msg(400, "statusAuth inválido: " + status);
        String aut = clean(in.optString("codAutorizacao")), nsu = clean(in.optString("nsuTipagos"));
        for (JSONObject p : payments) // a retry of a sale already recorded gets the same receipt
            if (p.optString("approved").equals("1") && p.optString("linha").equals(linha) && !aut.isEmpty()
                    && aut.equals(clean(p.optString("codAutorizacao"))) && nsu.equals(clean(p.optString("nsuTipagos"))))
                return msg(200, "").put("data", p.get("receipt").toString());
        if (paid.contains(linha)) return msg(409, "Esta fatura consta como paga em nosso sistema.");
        int id = ++seq;
        int n = Math.max(1, parseInt(in.optString("parcelas"), 1));
        BigDecimal fallback = in.optString("tipoPagamento").equals("4") ? fatura.add(money(data.getString("tarifaPix"))) : fatura;
        BigDecimal total = decimal(in.optString("valorTotal"), fallback), juros = decimal(in.optString("valorJuros"), ZERO);
        JSONObject r = receipt(linha, co, in.optString("tipoPagamento"), in, fatura, total, juros, n,
                aut.isEmpty() ? String.format("%06d", id) : aut, nsu.isEmpty() ? String.format("%09d", id) : nsu);
        return approve(rec, linha, r);
    }

    private JSONObject cash(JSONObject in) throws JSONException {
        String linha = line(in, "codBar");
        JSONObject co = company(linha);
        if (!co.getString("isPos").equals("1") || !co.getString("isPosCash").equals("1"))
            return msg(403, "Esta fatura não pode ser paga em dinheiro.");
        if (paid.contains(linha)) return msg(409, "Esta fatura consta como paga em nosso sistema.");
        BigDecimal fatura = amount(linha), total = decimal(in.optString("valorTotal"), fatura);
        if (total.compareTo(fatura) != 0)
            return msg(400, "Valor " + total.toPlainString() + " difere do valor da fatura " + fatura.toPlainString());
        int id = ++seq;
        JSONObject r = receipt(linha, co, "3", in, fatura, fatura, ZERO, 1, String.format("%06d", id), String.format("%09d", id));
        return approve(record(in, "/pax/payCash", linha), linha, r);
    }

    private JSONObject approve(JSONObject rec, String linha, JSONObject receipt) throws JSONException {
        paid.add(linha);
        payments.add(rec.put("approved", "1").put("receipt", receipt));
        return msg(200, "").put("data", receipt.toString());
    }

    private JSONObject receipt(String linha, JSONObject co, String tipo, JSONObject in, BigDecimal fatura, BigDecimal total,
                               BigDecimal juros, int n, String aut, String nsu) throws JSONException {
        String forma;
        switch (tipo) {
            case "1": forma = "CREDITO"; break;
            case "2": forma = "DEBITO"; break;
            case "3": forma = "DINHEIRO"; break;
            case "4": forma = "PIX"; break;
            default: throw new Answer(200, 400, "tipoPagamento inválido: " + tipo);
        }
        boolean card = tipo.equals("1") || tipo.equals("2");
        String stamp = LocalDateTime.now().format(STAMP), card4 = clean(in.optString("creditCard"));
        JSONObject r = new JSONObject().put("dataHora", stamp).put("empresa", co.getString("nome"))
                .put("codBarP1", pretty(linha.substring(0, 24))).put("codBarP2", pretty(linha.substring(24)))
                .put("formaPgto", forma).put("bandeira", card ? clean(in.optString("bandeira")).toUpperCase(BR) : "")
                .put("numeroCartao", !card || card4.contains("*") || card4.length() < 4 ? (card ? card4 : "")
                        : "**** **** **** " + card4.substring(card4.length() - 4))
                .put("cpfConta", clean(in.optString("cpfConta")))
                .put("tipoPagamento", n > 1 ? "PARCELADO " + n + "X" : "A VISTA").put("parcelas", String.valueOf(n))
                .put("jurosCartao", "R$ " + brl(juros))
                .put("valorParcela", "R$ " + brl(total.divide(BigDecimal.valueOf(n), 2, RoundingMode.HALF_UP)))
                .put("valorFatura", "R$ " + brl(fatura))
                .put("taxaServico", "R$ " + brl(total.subtract(fatura).subtract(juros).max(ZERO)))
                .put("valorTotal", "R$ " + brl(total)).put("autorizacao", aut).put("nsu", nsu)
                .put("autenticacao", authentication(linha + "|" + total + "|" + in.optString("serialPax") + "|" + stamp + "|" + nsu + "|" + seq))
                .put("isCesan", "0");
        JSONObject[] cesan = cesanByLine.get(linha);
        if (cesan != null) {
            JSONObject f = cesan[1];
            r.put("isCesan", "1").put("matriculaCesan", cesan[0].getString("matricula"))
                    .put("referenciaCesan", f.getString("mesReferencia")).put("origemCesan", String.valueOf(f.getInt("origemFatura")))
                    .put("parcelamentoCesan", f.optString("parcelamento").isEmpty() ? "0" : "1")
                    .put("codigoParcCesan", f.optString("parcelamento")).put("parcelaParcCesan", f.optString("parcela"));
        }
        return r;
    }

    private JSONObject comprovantes(JSONObject in) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = payments.size() - 1; i >= 0; i--) { // newest first
            JSONObject p = payments.get(i);
            if (p.optString("approved").equals("1") && p.optString("serialPax").equals(in.optString("serialPax"))) {
                JSONObject r = new JSONObject(p.get("receipt").toString());
                out.put(r.put("parcelas", Integer.parseInt(r.getString("parcelas"))));
            }
        }
        return msg(200, "").put("data", out);
    }

    private JSONObject receiveLog(JSONObject in) throws JSONException {
        Object arr = in.opt("logs");
        if (!(arr instanceof JSONArray)) return msg(400, "logs ausente");
        JSONArray a = (JSONArray) arr;
        for (int i = 0; i < a.length(); i++) {
            Object o = a.get(i);
            logs.add(o instanceof JSONObject ? ((JSONObject) o).optString("log") : String.valueOf(o));
        }
        return msg(200, a.length() + " log(s) recebido(s)").put("count", a.length());
    }

    /** apiLigga: the CPF's open slips; apiCesan: the CPF + matrícula's invoices. Nothing found: HTTP 404. */
    private JSONObject consulta(JSONObject in) throws JSONException {
        String api = in.optString("apiCall"), cpf = in.optString("apiCallOptions").replaceAll("\\D", "");
        JSONArray out = new JSONArray();
        if (api.equals("apiLigga")) {
            for (JSONObject c : list(data, "ligga")) if (c.getString("cpf").equals(cpf))
                for (JSONObject s : list(c, "boletos")) if (!paid.contains(s.getString("linha")))
                    out.put(new JSONObject().put("nome", c.getString("nome")).put("dataVencimento", s.getString("dataVencimento"))
                            .put("valor", brl(money(s.getString("valor")))).put("juros", brl(money(s.getString("juros"))))
                            .put("diasEmAberto", daysOpen(s.getString("dataVencimento")))
                            .put("valorTotal", brl(money(s.getString("valorTotal")))).put("idTituloBanco", s.getString("idTituloBanco")));
            if (out.length() == 0) throw new Answer(404, 404, "Nenhum boleto em aberto para o CPF informado");
        } else if (api.equals("apiCesan")) {
            String mat = in.optString("apiCallOptionsValue").trim();
            JSONObject cust = null;
            for (JSONObject c : list(data, "cesan"))
                if (c.getString("cpf").equals(cpf) && c.getString("matricula").equals(mat)) cust = c;
            if (cust == null) throw new Answer(404, 404, "Matrícula não encontrada para o CPF informado");
            for (JSONObject f : list(cust, "faturas")) {
                String l = f.getString("linha");
                boolean pago = paid.contains(l);
                out.put(new JSONObject().put("matricula", mat).put("dataVencimento", f.getString("dataVencimento"))
                        .put("valor", brl(amount(l))).put("valorCalc", amount(l).doubleValue())
                        .put("mesReferencia", f.getString("mesReferencia"))
                        .put("diasEmAberto", pago ? "0" : String.valueOf(daysOpen(f.getString("dataVencimento"))))
                        .put("juros", brl(money(f.getString("juros")))).put("multa", brl(money(f.getString("multa"))))
                        .put("desconto", brl(money(f.getString("desconto")))).put("linhaDigitavel", l)
                        .put("origemFatura", f.getInt("origemFatura")).put("isPay", pago ? "1" : "0")
                        .put("parcelamento", f.optString("parcelamento")).put("parcela", f.optString("parcela")));
            }
            if (out.length() == 0) throw new Answer(404, 404, "Nenhuma fatura encontrada para a matrícula " + mat);
        } else {
            throw new Answer(400, 400, "apiCall desconhecido: " + api);
        }
        return new JSONObject().put("status", 200).put("codigo", 200).put("message", new JSONObject().put("data", out));
    }

    /** codBar = the slip's idTituloBanco. Card: parcelas = JSON text array; PIX ("4"): parcelas = the PIX fee. */
    private JSONObject boletoReceive(JSONObject in) throws JSONException {
        JSONObject[] s = slip(in);
        String linha = s[1].getString("linha");
        if (paid.contains(linha)) return msg(409, "Este boleto consta como pago.");
        BigDecimal total = money(s[1].getString("valorTotal"));
        int id = ++seq;
        slipSessions.put(id, s[1].getString("idTituloBanco"));
        JSONObject dados = new JSONObject().put("id", id).put("idTituloBanco", s[1].getString("idTituloBanco"))
                .put("nome", s[0].getString("nome")).put("linhaDigitavel1", pretty(linha.substring(0, 24)))
                .put("linhaDigitavel2", pretty(linha.substring(24))).put("dataVencimento", s[1].getString("dataVencimento"));
        String parcelas;
        if (in.optString("tipoPagamento").equals("4")) {
            parcelas = data.getString("tarifaPix");
        } else {
            JSONObject b = brands.get(key(in.optString("bandeira")));
            if (b == null) b = brands.get(key(data.getString("brandPadrao")));
            JSONArray a = new JSONArray();
            for (int n = 1; n <= b.getInt("maxParcelas"); n++) a.put(parcela(total, b, n));
            parcelas = a.toString();
        }
        return msg(200, "").put("valor", total.toPlainString()).put("dados", dados).put("parcelas", parcelas);
    }

    /** The slip of a request: by idResponse (from /boleto/receive), else by codBar as idTituloBanco. */
    private JSONObject[] slip(JSONObject in) {
        String id = slipSessions.get(parseInt(in.optString("idResponse"), -1));
        JSONObject[] s = liggaById.get(id != null ? id : in.optString("codBar").trim());
        if (s == null) throw new Answer(200, 404, "Boleto não encontrado");
        return s;
    }

    private JSONObject record(JSONObject in, String path, String linha) throws JSONException {
        return new JSONObject(in.toString()).put("path", path).put("linha", linha);
    }

    private String line(JSONObject in, String key) {
        String l = in.optString(key).trim(), err = lineError(l);
        if (err != null) throw new Answer(200, 400, err);
        return l;
    }

    private JSONObject company(String linha) {
        JSONObject c = companies.get(linha.substring(16, 20));
        if (c == null) throw new Answer(200, 404, "Convênio " + linha.substring(16, 20) + " não cadastrado");
        return c;
    }

    /** Checks a data-file line (check digits, value field = valor) and takes its "pago" flag. */
    private void load(JSONObject e) throws JSONException {
        String l = e.getString("linha"), err = lineError(l);
        if (err != null || amount(l).compareTo(money(e.getString("valor"))) != 0)
            throw new IllegalStateException("api-data.json: line " + l + ": " + (err != null ? err : "value field != valor"));
        if (e.optString("pago").equals("1")) paid.add(l);
    }

    /** null if the 48-digit line is valid: first digit 8, 4 block check digits and the general one (index 3). */
    static String lineError(String l) {
        if (l == null || !l.matches("\\d{48}")) return "O código de barras deve ter 48 dígitos.";
        if (l.charAt(0) != '8') return "Somente é permitido Contas de Consumo.";
        boolean m11 = l.charAt(2) == '8' || l.charAt(2) == '9';
        for (int b = 0; b < 4; b++)
            if (dv(l.substring(12 * b, 12 * b + 11), m11) != l.charAt(12 * b + 11) - '0')
                return "Dígito verificador do campo " + (b + 1) + " inválido.";
        String bc = l.substring(0, 11) + l.substring(12, 23) + l.substring(24, 35) + l.substring(36, 47);
        if (dv(bc.substring(0, 3) + bc.substring(4), m11) != bc.charAt(3) - '0') return "Dígito verificador geral inválido.";
        return null;
    }

    static int dv(String digits, boolean m11) { return m11 ? mod11(digits) : modulo10(digits); }

    /** CPFUtil.mod11: weights 2..9 repeating from the right; 11 - sum % 11, 10 or 11 -> 0. */
    static int mod11(String n) {
        int s = 0, p = 2;
        for (int i = n.length() - 1; i >= 0; i--) {
            s += (n.charAt(i) - '0') * p++;
            if (p > 9) p = 2;
        }
        s = 11 - s % 11;
        return s >= 10 ? 0 : s;
    }

    /** CPFUtil.modulo10: weights 2, 1 from the right, digits of a product above 9 added; 10 - sum % 10, 10 -> 0. */
    static int modulo10(String n) {
        int r = 0, m = 2;
        for (int i = n.length() - 1; i >= 0; i--) {
            int v = (n.charAt(i) - '0') * m;
            r += v > 9 ? v / 10 + v % 10 : v;
            m = 3 - m;
        }
        int d = 10 - r % 10;
        return d == 10 ? 0 : d;
    }

    /** The amount of a line: digits 4..10 + 12..15, in cents. */
    static BigDecimal amount(String l) { return new BigDecimal(new BigInteger(l.substring(4, 11) + l.substring(12, 16)), 2); }

    /** 24 digits of a line as "xxxxxxxxxxx-x xxxxxxxxxxx-x". */
    private static String pretty(String s) {
        return s.substring(0, 11) + "-" + s.charAt(11) + " " + s.substring(12, 23) + "-" + s.charAt(23);
    }

    private static String authentication(String text) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 12; i++) sb.append(i > 0 && i % 2 == 0 ? "." : "").append(String.format("%02X", h[i]));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long daysOpen(String dueDate) {
        return Math.max(0, ChronoUnit.DAYS.between(LocalDate.parse(dueDate, DAY), LocalDate.now()));
    }

    private static List<JSONObject> list(JSONObject o, String k) throws JSONException {
        JSONArray a = (JSONArray) o.get(k);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add((JSONObject) a.get(i));
        return out;
    }

    private static JSONObject msg(int status, String message) {
        try {
            return new JSONObject().put("status", status).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String key(String brand) { return brand.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    /** The text the app sends for an absent value ("null") counts as empty. */
    private static String clean(String s) { return s == null || s.equals("null") ? "" : s.trim(); }

    private static BigDecimal money(String s) { return new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP); }

    private static BigDecimal decimal(String s, BigDecimal fallback) { return clean(s).isEmpty() ? fallback : money(s); }

    private static BigDecimal pct(BigDecimal v, BigDecimal rate) {
        return v.multiply(rate).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String brl(BigDecimal v) { return String.format(BR, "%,.2f", v); }
}
