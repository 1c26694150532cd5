/*
 * Stand-in for the customer-support servers: the S3 buckets of the knowledge base (objects put with
 * putObject, served to signed GETs from the bucket named first in the path) and the help-desk proxy
 * (a Zendesk-style REST API v2 keeping tickets, users and comments in memory; Basic auth is not
 * checked).
 */
package stubserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SupportRoutes {
    private static final Map<String, Map<String, String>> buckets = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> tickets = new LinkedHashMap<>();
    private static final Map<String, JSONObject> users = new LinkedHashMap<>();
    private static final Map<String, JSONArray> comments = new LinkedHashMap<>();
    private static final Pattern TICKET_PATH = Pattern.compile("tickets/(\\d+)/(comments|audits)\\.json");
    private static long clock;

    /** Registers the routes; the S3 endpoint is base/s3 (objects at base/s3/bucket/key), the proxy url base/helpdesk/. */
    public static void register() throws IOException {
        StandInServer.route("/s3/", request -> {
            List<String> auth = request.headers.get("Authorization");
            // Only the scheme prefix of Authorization and the presence of X-amz-date are checked
            // here; the signature itself is never verified, unlike S3, which answers 403 when a
            // signature does not match.
            if (auth == null || !auth.get(0).startsWith("AWS4-HMAC-SHA256 Credential=") || request.headers.get("X-amz-date") == null) {
                return new StandInServer.Response(403, "");
            }
            String[] bucketAndKey = request.path.substring("/s3/".length()).split("/", 2);
            Map<String, String> objects = buckets.get(bucketAndKey[0]);
            String body = objects == null || bucketAndKey.length < 2 ? null : objects.get(bucketAndKey[1]);
            // A missing bucket or key gives an empty 404 here, where S3 answers with an XML error
            // document.
            return body == null ? null : new StandInServer.Response(200, body);
        });
        StandInServer.route("/helpdesk/api/v2/", request -> {
            try {
                synchronized (SupportRoutes.class) {
                    return helpDesk(request);
                }
            } catch (JSONException e) {
                return new StandInServer.Response(400, "");
            }
        });
    }

    /** Stores an object in a bucket, e.g. putObject("kb-bucket", "faq/en.json", json). */
    public static void putObject(String bucket, String key, String content) {
        buckets.computeIfAbsent(bucket, name -> new ConcurrentHashMap<>()).put(key, content);
    }

    /** An agent answers a ticket. */
    public static synchronized void agentReply(String ticketId, String text) throws JSONException {
        users.put("1", new JSONObject().put("id", "1").put("name", "Support").put("email", "agent@helpdesk").put("role", "agent"));
        comment(tickets.get(ticketId), "1", text);
    }

    private static StandInServer.Response helpDesk(StandInServer.Request request) throws JSONException {
        String[] pathAndQuery = request.path.substring("/helpdesk/api/v2/".length()).split("\\?", 2);
        String path = pathAndQuery[0];
        Map<String, String> params = new LinkedHashMap<>();
        if (pathAndQuery.length > 1) {
            for (String pair : pathAndQuery[1].split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        if (request.method.equals("POST") && path.equals("tickets.json")) {
            JSONObject in = new JSONObject(request.body).getJSONObject("ticket");
            JSONObject requester = in.getJSONObject("requester");
            String userId = null;
            for (JSONObject user : users.values()) {
                if (user.getString("email").equals(requester.getString("email"))) userId = user.getString("id");
            }
            if (userId == null) {
                userId = String.valueOf(100 + users.size());
                users.put(userId, new JSONObject().put("id", userId).put("name", requester.getString("name"))
                        .put("email", requester.getString("email")).put("role", "end-user"));
            }
            // Ticket ids here, like user ids, are strings, while Zendesk gives ids as numbers.
            String id = String.valueOf(1000 + tickets.size());
            JSONObject ticket = new JSONObject().put("id", id).put("subject", in.getString("subject"))
                    .put("description", in.getJSONObject("comment").getString("body")).put("status", "open")
                    .put("requester_id", userId).put("custom_fields", in.optJSONObject("custom_fields"));
            tickets.put(id, ticket);
            comments.put(id, new JSONArray());
            comment(ticket, userId, in.getJSONObject("comment").getString("body"));
            ticket.put("created_at", ticket.getString("updated_at"));
            return new StandInServer.Response(201, new JSONObject().put("ticket", ticket).toString());
        }
        if (path.equals("search.json")) {
            JSONArray results = new JSONArray();
            for (JSONObject ticket : tickets.values()) {
                if (matches(ticket, params.get("query"))) results.put(ticket);
            }
            return new StandInServer.Response(200, new JSONObject().put("results", results).put("count", results.length()).toString());
        }
        Matcher m = TICKET_PATH.matcher(path);
        if (m.matches() && tickets.containsKey(m.group(1))) {
            JSONArray list = comments.get(m.group(1));
            JSONArray involved = new JSONArray();
            for (JSONObject user : users.values()) {
                boolean wrote = user.getString("id").equals(tickets.get(m.group(1)).getString("requester_id"));
                for (int i = 0; i < list.length(); i++) wrote |= list.getJSONObject(i).getString("author_id").equals(user.getString("id"));
                if (wrote) involved.put(user);
            }
            // The audits route returns the same comment objects under "audits", whereas Zendesk
            // audits are objects that hold an events array.
            String key = m.group(2).equals("comments") ? "comments" : "audits";
            return new StandInServer.Response(200, new JSONObject().put(key, list).put("users", involved).toString());
        }
        return null;
    }

    /** Evaluates a help-desk search: type:, -status:closed, fieldvalue:, -<id>, requester:, updated>. */
    private static boolean matches(JSONObject ticket, String query) throws JSONException {
        // A type: term, like any other term not handled below, matches every ticket, and updated>
        // compares timestamps as text, whereas Zendesk search filters by type: and parses dates,
        // including relative ones.
        for (String term : query.trim().split("\\s+")) {
            if (term.equals("-status:closed")) {
                if (ticket.getString("status").equals("closed")) return false;
            } else if (term.startsWith("fieldvalue:")) {
                JSONObject fields = ticket.optJSONObject("custom_fields");
                boolean found = false;
                for (Iterator<String> it = fields == null ? new ArrayList<String>().iterator() : fields.keys(); it.hasNext(); ) {
                    found |= fields.optString(it.next()).equals(term.substring("fieldvalue:".length()));
                }
                if (!found) return false;
            } else if (term.startsWith("requester:")) {
                if (!users.get(ticket.getString("requester_id")).getString("email").equals(term.substring("requester:".length()))) return false;
            } else if (term.startsWith("updated>")) {
                if (ticket.getString("updated_at").compareTo(term.substring("updated>".length())) <= 0) return false;
            } else if (term.matches("-\\d+")) {
                if (ticket.getString("id").equals(term.substring(1))) return false;
            }
        }
        return true;
    }

    private static void comment(JSONObject ticket, String authorId, String body) throws JSONException {
        clock = Math.max(System.currentTimeMillis(), clock + 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date(clock));
        comments.get(ticket.getString("id")).put(new JSONObject().put("author_id", authorId).put("body", body).put("created_at", now));
        ticket.put("updated_at", now);
    }

    private SupportRoutes() {
    }
}
