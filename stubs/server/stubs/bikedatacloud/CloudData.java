/*
 * State and answers of the stand-in for the bike data cloud server, for tests and the start of
 * the app (the real server can't be had). The state starts from the JSON seed and changes only
 * through the API. JSON names are those of the client's models (de.quavobex...bikedatacloud.models).
 */
package stubs.bikedatacloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Seed layout: app_adjust (answered as is), Pages (path to HTML), Accounts (by e-mail: Password,
 * General, Legal, SOS, Push_Store, Events) and Units (by ICCID: Registration_Code, Owner, Online,
 * Contract, the BIKE/CAN/GPS/OBU telemetry, KEYS, Man_Routes and the recorded Track, whose points
 * are keyed by time). Manual, automatic and free routes are all cut from the Track. Times are UTC,
 * "yyyy-MM-dd HH:mm:ss" where the app parses that form and "yyyy-MM-dd'T'HH:mm:ss'Z'" elsewhere.
 */
final class CloudData {
    private static final DateTimeFormatter PLAIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static final Pattern TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}:\\d{2}Z?");
    /** A pause longer than this splits the Track into automatic routes. */
    private static final long TRIP_GAP_MINUTES = 15;

    final String baseUrl;
    private final JsonObject appAdjust;
    private final JsonObject pages;
    private final JsonObject accounts;
    private final JsonObject units;

    /** Moves every seeded time by whole months, so that Seed_Month becomes the current month. */
    CloudData(JsonObject seed, String baseUrl) {
        this.baseUrl = baseUrl;
        long months = YearMonth.parse(seed.get("Seed_Month").getAsString()).until(YearMonth.from(now()), ChronoUnit.MONTHS);
        JsonObject state = shift(seed, months).getAsJsonObject();
        appAdjust = state.getAsJsonObject("app_adjust");
        pages = state.getAsJsonObject("Pages");
        accounts = state.getAsJsonObject("Accounts");
        units = state.getAsJsonObject("Units");
    }

    /** An HTTP status and the JSON answered with it. */
    static final class Reply {
        final int code;
        final JsonElement json;

        Reply(int code, JsonElement json) {
            this.code = code;
            this.json = json;
        }

        static Reply ok(JsonElement json) {
            return new Reply(200, json);
        }

        /** An AssetsResult-shaped answer. */
        static Reply status(int code, String status) {
            JsonObject json = new JsonObject();
            json.addProperty("status", status);
            return new Reply(code, json);
        }
    }

    // ---- accounts ----

    synchronized String login(String user, String password) {
        String account = accountOf(user);
        return account != null && password.equals(str(accounts.getAsJsonObject(account), "Password")) ? account : null;
    }

    synchronized Reply appAdjust() {
        JsonObject adjust = appAdjust.deepCopy();
        adjust.add("Legal", legalUrls(adjust.getAsJsonObject("Legal")));
        return Reply.ok(wrap("app_adjust", adjust));
    }

    synchronized Reply myUser(String account) {
        JsonObject stored = accounts.getAsJsonObject(account);
        JsonObject user = new JsonObject();
        user.add("App", appAdjust.get("App").deepCopy());
        user.add("Legal", legalUrls(stored.getAsJsonObject("Legal").deepCopy()));
        JsonObject contract = new JsonObject();
        for (String iccid : owned(account)) {
            contract.add(iccid, units.getAsJsonObject(iccid).get("Contract").deepCopy());
        }
        user.add("Contract", contract);
        for (String section : new String[]{"General", "SOS", "Push_Store"}) {
            user.add(section, stored.get(section).deepCopy());
        }
        return Reply.ok(wrap("my_User", user));
    }

    /** Merges the sections sent; General.User_Password changes the password. */
    synchronized Reply putMyUser(String account, JsonObject body) {
        JsonObject sent = obj(body, "my_User");
        if (sent == null) {
            return Reply.status(400, "NO my_User");
        }
        JsonObject stored = accounts.getAsJsonObject(account);
        JsonObject general = obj(sent, "General");
        if (general != null) {
            String password = str(general, "User_Password");
            general.remove("User_Password");
            if (password != null) {
                stored.addProperty("Password", password);
            }
        }
        for (String section : new String[]{"General", "Legal", "SOS"}) {
            merge(stored.getAsJsonObject(section), obj(sent, section));
        }
        JsonObject push = obj(sent, "Push_Store");
        if (push != null) {
            for (String list : new String[]{"Android_tokens", "iOS_tokens"}) {
                JsonElement tokens = push.get(list);
                if (tokens == null || tokens.isJsonNull()) {
                    continue;
                }
                // The token PUT of the app sends one token as an object, not as a list.
                JsonArray items = tokens.isJsonArray() ? tokens.getAsJsonArray() : new JsonArray();
                if (tokens.isJsonObject()) {
                    items.add(tokens);
                }
                JsonArray storedTokens = stored.getAsJsonObject("Push_Store").getAsJsonArray(list);
                for (JsonElement item : items) {
                    String token = str(item.getAsJsonObject(), "Push_Token");
                    if (token == null) {
                        continue;
                    }
                    storedTokens.asList().removeIf(t -> token.equals(str(t.getAsJsonObject(), "Push_Token")));
                    if (num(item.getAsJsonObject(), "Delete") != 1) {
                        JsonObject kept = new JsonObject();
                        kept.addProperty("Phone_Name", str(item.getAsJsonObject(), "Phone_Name"));
                        kept.addProperty("Push_Token", token);
                        storedTokens.add(kept);
                    }
                }
            }
        }
        return Reply.status(200, "OK");
    }

    /** Creates an account from my_User.General, or with my_User.Reset_Password sets a new password. */
    synchronized Reply registerNewUser(JsonObject body) {
        JsonObject sent = obj(body, "my_User");
        JsonObject reset = obj(sent, "Reset_Password");
        if (reset != null) {
            String account = accountOf(str(reset, "User_Login_Email"));
            if (account == null || str(reset, "User_Password") == null) {
                return Reply.status(404, "USER NOT FOUND");
            }
            accounts.getAsJsonObject(account).addProperty("Password", str(reset, "User_Password"));
            return Reply.status(200, "OK");
        }
        JsonObject general = obj(sent, "General");
        String email = str(general, "User_Login_Email");
        String password = str(general, "User_Password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return Reply.status(400, "E-MAIL AND PASSWORD NEEDED");
        }
        if (accountOf(email) != null) {
            return Reply.status(409, "USER EXISTS");
        }
        general.remove("User_Password");
        general.addProperty("Username", email);
        general.addProperty("Creation_Date_V2", PLAIN.format(now()));
        JsonObject account = new JsonObject();
        account.addProperty("Password", password);
        account.add("General", general);
        JsonObject legal = obj(sent, "Legal");
        account.add("Legal", legal != null ? legal : new JsonObject());
        JsonObject sos = new JsonObject();
        for (String field : new String[]{"SMS_Number_1", "SMS_Number_2", "SMS_Name_1", "SMS_Name_2", "SMS_Txt"}) {
            sos.addProperty(field, "");
        }
        sos.addProperty("SMS_Enable", 0);
        sos.addProperty("SMS_Emergency_Timer", 0);
        account.add("SOS", sos);
        JsonObject push = new JsonObject();
        push.add("Android_tokens", new JsonArray());
        push.add("iOS_tokens", new JsonArray());
        account.add("Push_Store", push);
        account.add("Events", new JsonObject());
        accounts.add(email.toLowerCase(), account);
        return Reply.status(200, "OK");
    }

    synchronized Reply myEvents(String account) {
        return Reply.ok(wrap("my_Events", accounts.getAsJsonObject(account).get("Events").deepCopy()));
    }

    /** Stores the Quit_Date of the events sent; "now" stands for the time of the request. */
    synchronized Reply putMyEvents(String account, JsonObject body) {
        JsonObject events = accounts.getAsJsonObject(account).getAsJsonObject("Events");
        JsonObject sent = obj(body, "my_Events");
        if (sent == null) {
            return Reply.status(400, "NO my_Events");
        }
        for (Map.Entry<String, JsonElement> entry : sent.entrySet()) {
            JsonObject event = obj(events, entry.getKey());
            String quit = str(entry.getValue().getAsJsonObject(), "Quit_Date");
            if (event != null && quit != null) {
                event.addProperty("Quit_Date", quit.equals("now") ? PLAIN.format(now()) : quit);
            }
        }
        return Reply.status(200, "OK");
    }

    // ---- bikes ----

    /** my_Assets attaches a free unit by its registration code (Asset_Hash), update_Assets renames, delete_Assets detaches. */
    synchronized Reply addAssets(String account, JsonObject body) {
        JsonObject add = obj(body, "my_Assets");
        if (add != null) {
            String code = str(add, "Asset_Hash");
            for (Map.Entry<String, JsonElement> entry : units.entrySet()) {
                JsonObject unit = entry.getValue().getAsJsonObject();
                if (code != null && code.equals(str(unit, "Registration_Code"))) {
                    if (str(unit, "Owner") != null) {
                        return Reply.status(200, "ASSET ALREADY ADDED");
                    }
                    unit.addProperty("Owner", account);
                    JsonObject bikeStatic = unit.getAsJsonObject("BIKE").getAsJsonObject("Static");
                    bikeStatic.addProperty("name", str(add, "Asset_Name"));
                    bikeStatic.addProperty("user_reg_time", PLAIN.format(now()));
                    unit.getAsJsonObject("Contract").addProperty("Expird_Date", STAMP.format(now().plusYears(1)));
                    return assetResult("ASSET ADD OK", entry.getKey());
                }
            }
            return Reply.status(200, "ASSET NOT FOUND");
        }
        JsonObject update = obj(body, "update_Assets");
        JsonObject delete = obj(body, "delete_Assets");
        String iccid = str(update != null ? update : delete, "Asset_ID");
        JsonObject unit = ownedUnit(account, iccid);
        if (unit == null) {
            return Reply.status(200, "ASSET NOT FOUND");
        }
        if (update != null) {
            unit.getAsJsonObject("BIKE").getAsJsonObject("Static").addProperty("name", str(update, "Asset_Name"));
        } else {
            unit.add("Owner", JsonNull.INSTANCE);
        }
        return assetResult("OK", iccid);
    }

    /** Sets frame drawing id and serial number of an owned unit. */
    synchronized Reply addAssetsInfo(String account, JsonObject body) {
        JsonObject asset = obj(body, "myoem_asset");
        JsonObject unit = ownedUnit(account, str(asset, "Asset_ID"));
        if (unit == null) {
            return Reply.status(404, "ASSET NOT FOUND");
        }
        JsonObject bikeStatic = unit.getAsJsonObject("BIKE").getAsJsonObject("Static");
        bikeStatic.addProperty("rahmen_drawing_id", str(asset, "Asset_rahmen_drawing_id"));
        bikeStatic.addProperty("rahmen_serialno", str(asset, "Asset_rahmen_serialno"));
        return Reply.status(200, "OK");
    }

    /** All bikes of the account, or the one named; set_lock first sets its manual lock state. */
    synchronized Reply myInfo(String account, String iccid, String setLock) {
        if (iccid != null && ownedUnit(account, iccid) == null) {
            return Reply.status(500, "ASSET NOT FOUND");
        }
        if (setLock != null) {
            ownedUnit(account, iccid).getAsJsonObject("BIKE").addProperty("BikeManualLocked", Integer.parseInt(setLock));
        }
        JsonObject info = new JsonObject();
        JsonObject keyIds = new JsonObject();
        for (String id : iccid != null ? List.of(iccid) : owned(account)) {
            JsonObject unit = units.getAsJsonObject(id);
            JsonObject bike = new JsonObject();
            for (String part : new String[]{"BIKE", "CAN", "GPS", "OBU", "KEYS"}) {
                bike.add(part, unit.get(part).deepCopy());
            }
            JsonObject bikeStatic = bike.getAsJsonObject("BIKE").getAsJsonObject("Static");
            bikeStatic.addProperty("bike_picture", url(str(bikeStatic, "bike_picture")));
            // An online unit reports all the time: its last report is the time of the request.
            if (num(unit, "Online") == 1) {
                for (String part : new String[]{"CAN", "GPS", "OBU"}) {
                    bike.getAsJsonObject(part).addProperty("Last_Time", STAMP.format(now()));
                }
            }
            for (Map.Entry<String, JsonElement> key : unit.getAsJsonObject("KEYS").entrySet()) {
                JsonObject keyId = key.getValue().getAsJsonObject().deepCopy();
                keyId.remove("Create");
                keyIds.add(key.getKey(), keyId);
            }
            bike.add("Routes", routesSummary(unit));
            info.add(id, bike);
        }
        JsonObject myInfo = wrap("my_Info", info);
        myInfo.add("my_Keys", wrap("Keylist", wrap("KeyID", keyIds)));
        return Reply.ok(myInfo);
    }

    /** Takes the manual lock state, crash push setting and name of the owned bikes sent; answers their count. */
    synchronized Reply putMyInfo(String account, JsonObject body) {
        int count = 0;
        JsonObject sent = obj(body, "my_Info");
        for (Map.Entry<String, JsonElement> entry : sent != null ? sent.entrySet() : new JsonObject().entrySet()) {
            JsonObject unit = ownedUnit(account, entry.getKey());
            JsonObject bike = obj(entry.getValue().getAsJsonObject(), "BIKE");
            if (unit == null || bike == null) {
                continue;
            }
            JsonObject stored = unit.getAsJsonObject("BIKE");
            for (String field : new String[]{"BikeManualLocked", "CrashPush"}) {
                if (bike.has(field)) {
                    stored.add(field, bike.get(field));
                }
            }
            String name = str(obj(bike, "Static"), "name");
            if (name != null) {
                stored.getAsJsonObject("Static").addProperty("name", name);
            }
            count++;
        }
        return Reply.ok(new JsonPrimitive(count));
    }

    /** add_Key adds a key to an owned bike, update_Key renames one, delete_Key removes one. */
    synchronized Reply putKey(String account, JsonObject body) {
        JsonObject add = obj(body, "add_Key");
        JsonObject update = obj(body, "update_Key");
        JsonObject delete = obj(body, "delete_Key");
        JsonObject sent = add != null ? add : update != null ? update : delete;
        String keyId = str(sent, "Asset_Assets_ID");
        if (keyId == null) {
            return Reply.status(400, "NO KEY");
        }
        if (update != null) {
            for (String iccid : owned(account)) {
                JsonObject key = obj(units.getAsJsonObject(iccid).getAsJsonObject("KEYS"), keyId);
                if (key != null) {
                    key.addProperty("Name", str(update, "Asset_Assets_Name"));
                    return Reply.status(200, "OK");
                }
            }
            return Reply.status(404, "KEY NOT FOUND");
        }
        JsonObject unit = ownedUnit(account, str(sent, "Asset_ID"));
        if (unit == null) {
            return Reply.status(404, "ASSET NOT FOUND");
        }
        JsonObject keys = unit.getAsJsonObject("KEYS");
        if (delete != null) {
            return keys.remove(keyId) != null ? Reply.status(200, "OK") : Reply.status(404, "KEY NOT FOUND");
        }
        for (JsonElement other : units.asMap().values()) {
            if (other.getAsJsonObject().getAsJsonObject("KEYS").has(keyId)) {
                return Reply.status(409, "KEY ALREADY ADDED");
            }
        }
        JsonObject key = new JsonObject();
        key.addProperty("Battery", 100);
        key.addProperty("Create", PLAIN.format(now()));
        key.addProperty("Name", str(add, "Asset_Assets_Name"));
        key.addProperty("Type", 1);
        keys.add(keyId, key);
        return Reply.status(200, "OK");
    }

    // ---- routes ----

    /** Automatic routes: the Track cut at pauses; detail_for adds the points of that route. */
    synchronized Reply myRoutes(String account, String iccid, String detailFor) {
        JsonObject unit = ownedUnit(account, iccid);
        if (unit == null) {
            return Reply.status(404, "ASSET NOT FOUND");
        }
        JsonObject routes = new JsonObject();
        LocalDateTime start = null;
        LocalDateTime last = null;
        for (String key : track(unit).keySet()) {
            LocalDateTime time = time(key);
            if (last != null && Duration.between(last, time).toMinutes() > TRIP_GAP_MINUTES) {
                addTrip(routes, unit, start, last, detailFor);
                start = null;
            }
            start = start == null ? time : start;
            last = time;
        }
        if (start != null) {
            addTrip(routes, unit, start, last, detailFor);
        }
        if (detailFor != null && !routes.has(detailFor)) {
            return Reply.status(404, "ROUTE NOT FOUND");
        }
        return Reply.ok(wrap("Routes", routes));
    }

    private void addTrip(JsonObject routes, JsonObject unit, LocalDateTime start, LocalDateTime stop, String detailFor) {
        String id = String.valueOf(routes.size() + 1);
        JsonObject route = stats(unit, start, stop, id.equals(detailFor));
        JsonElement points = route.remove("Route_Detail_Info");
        if (points != null) {
            route.add("Detail_Info", points);
        }
        route.remove("Drive_Duration_Sec");
        route.addProperty("Criteria", "pause over " + TRIP_GAP_MINUTES + " min");
        route.addProperty("StartTime", PLAIN.format(start));
        route.addProperty("StopTime", PLAIN.format(stop));
        routes.add(id, route);
    }

    /** The Track between two times as one route, as for a moved or stolen bike. */
    synchronized Reply myFreeRoutes(String account, String iccid, String startDate, String stopDate, boolean details) {
        JsonObject unit = ownedUnit(account, iccid);
        LocalDateTime start = time(startDate);
        if (unit == null || start == null) {
            return Reply.status(unit == null ? 404 : 400, unit == null ? "ASSET NOT FOUND" : "NO START DATE");
        }
        LocalDateTime stop = time(stopDate) != null ? time(stopDate) : now();
        TreeMap<LocalDateTime, JsonObject> points = points(unit, start, stop);
        JsonObject route = stats(unit, start, stop, details);
        route.addProperty("Online_Duration_Sec",
                points.isEmpty() ? 0 : Duration.between(points.firstKey(), points.lastKey()).toSeconds());
        return Reply.ok(wrap("myfreeroutes", wrap("man_routes", route)));
    }

    /** One manual route by id, or those started in for_month ("yyyy-M[-d]"), or all; details adds the points. */
    synchronized Reply manRoutes(String account, String iccid, String forMonth, String id, boolean details) {
        JsonObject unit = ownedUnit(account, iccid);
        if (unit == null) {
            return Reply.status(404, "ASSET NOT FOUND");
        }
        JsonObject stored = unit.getAsJsonObject("Man_Routes");
        JsonObject routes = new JsonObject();
        if (id != null) {
            if (obj(stored, id) == null) {
                return Reply.status(404, "ROUTE NOT FOUND");
            }
            routes.add(id, manRoute(unit, stored.getAsJsonObject(id), details));
        } else {
            String[] parts = forMonth != null ? forMonth.split("-") : null;
            YearMonth month = parts != null ? YearMonth.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])) : null;
            for (Map.Entry<String, JsonElement> entry : stored.entrySet()) {
                JsonObject route = entry.getValue().getAsJsonObject();
                if (month == null || month.equals(YearMonth.from(time(str(route, "Route_Start"))))) {
                    routes.add(entry.getKey(), manRoute(unit, route, details));
                }
            }
        }
        JsonObject answer = wrap("man_routes", routes);
        answer.addProperty("status", "OK");
        return Reply.ok(answer);
    }

    /**
     * Key "new" starts a route and answers it under its new id; an existing id with Route_Delete 1
     * deletes that route, otherwise the route ends at Route_Stop (or now) and takes the name sent.
     */
    synchronized Reply postManRoute(String account, String iccid, JsonObject body) {
        JsonObject unit = ownedUnit(account, iccid);
        JsonObject sent = obj(body, "man_routes");
        if (unit == null || sent == null || sent.size() == 0) {
            return Reply.status(unit == null ? 404 : 400, unit == null ? "ASSET NOT FOUND" : "NO man_routes");
        }
        JsonObject stored = unit.getAsJsonObject("Man_Routes");
        String id = sent.keySet().iterator().next();
        JsonObject details = sent.getAsJsonObject(id);
        JsonObject answer = new JsonObject();
        if (id.equals("new")) {
            if (activeRouteId(unit) != 0) {
                answer.addProperty("status", "ROUTE ACTIVE");
                return Reply.ok(answer);
            }
            int newId = 1;
            for (String key : stored.keySet()) {
                newId = Math.max(newId, Integer.parseInt(key) + 1);
            }
            JsonObject route = new JsonObject();
            LocalDateTime start = time(str(details, "Route_Start"));
            route.addProperty("Route_Start", PLAIN.format(start != null ? start : now()));
            route.addProperty("Route_Name", str(details, "Route_Name") != null ? str(details, "Route_Name") : "");
            stored.add(String.valueOf(newId), route);
            answer.add("man_routes", wrap(String.valueOf(newId), manRoute(unit, route, false)));
            answer.addProperty("status", "OK");
            return Reply.ok(answer);
        }
        JsonObject route = obj(stored, id);
        if (route == null) {
            answer.addProperty("status", "ROUTE NOT FOUND");
            return Reply.ok(answer);
        }
        if (num(details, "Route_Delete") == 1) {
            stored.remove(id);
        } else {
            for (String field : new String[]{"Route_Start", "Route_Stop"}) {
                LocalDateTime time = time(str(details, field));
                if (time != null || field.equals("Route_Stop")) {
                    route.addProperty(field, PLAIN.format(time != null ? time : now()));
                }
            }
            for (String field : new String[]{"Route_Name", "Route_Description"}) {
                if (str(details, field) != null) {
                    route.addProperty(field, str(details, field));
                }
            }
        }
        answer.addProperty("status", "OK");
        return Reply.ok(answer);
    }

    /** A stored manual route with its figures; a running one is measured up to now. */
    private JsonObject manRoute(JsonObject unit, JsonObject stored, boolean details) {
        LocalDateTime start = time(str(stored, "Route_Start"));
        LocalDateTime stop = time(str(stored, "Route_Stop"));
        JsonObject route = stats(unit, start, stop != null ? stop : now(), details);
        for (Map.Entry<String, JsonElement> entry : stored.entrySet()) {
            route.add(entry.getKey(), entry.getValue().deepCopy());
        }
        route.addProperty("Man_Duration_Sec", Duration.between(start, stop != null ? stop : now()).toSeconds());
        return route;
    }

    /** My_Info.Routes: the running route and the finished routes started this month. */
    private JsonObject routesSummary(JsonObject unit) {
        int lastId = 0;
        int count = 0;
        long seconds = 0;
        double km = 0;
        for (Map.Entry<String, JsonElement> entry : unit.getAsJsonObject("Man_Routes").entrySet()) {
            JsonObject stored = entry.getValue().getAsJsonObject();
            if (str(stored, "Route_Stop") == null) {
                continue;
            }
            lastId = Math.max(lastId, Integer.parseInt(entry.getKey()));
            if (YearMonth.from(time(str(stored, "Route_Start"))).equals(YearMonth.from(now()))) {
                JsonObject route = manRoute(unit, stored, false);
                count++;
                seconds += route.get("Man_Duration_Sec").getAsLong();
                km += num(route, "Route_CAN_km") != 0 ? num(route, "Route_CAN_km") : num(route, "Route_GPS_km");
            }
        }
        JsonObject routes = new JsonObject();
        routes.addProperty("km_this_month", round(km));
        routes.addProperty("route_active_id", activeRouteId(unit));
        routes.addProperty("routes_this_month", count);
        routes.addProperty("time_this_month_in_sec", seconds);
        routes.addProperty("route_last_id", lastId);
        return routes;
    }

    private static int activeRouteId(JsonObject unit) {
        for (Map.Entry<String, JsonElement> entry : unit.getAsJsonObject("Man_Routes").entrySet()) {
            if (str(entry.getValue().getAsJsonObject(), "Route_Stop") == null) {
                return Integer.parseInt(entry.getKey());
            }
        }
        return 0;
    }

    /**
     * Figures of the Track points between two times: averages, maxima, the distances (the points'
     * km count on from the first point) and the time spent moving; with details, the points.
     */
    private JsonObject stats(JsonObject unit, LocalDateTime start, LocalDateTime stop, boolean details) {
        TreeMap<LocalDateTime, JsonObject> points = points(unit, start, stop);
        JsonObject route = new JsonObject();
        JsonObject detailInfo = new JsonObject();
        double flow = 0;
        double roughness = 0;
        double maxKmh = 0;
        long driveSeconds = 0;
        JsonObject first = points.isEmpty() ? null : points.firstEntry().getValue();
        JsonObject previous = null;
        LocalDateTime previousTime = null;
        for (Map.Entry<LocalDateTime, JsonObject> entry : points.entrySet()) {
            JsonObject point = entry.getValue();
            flow += num(point, "MyFlow");
            roughness += num(point, "MyRoughness");
            maxKmh = Math.max(maxKmh, Math.max(num(point, "CAN_Speed"), num(point, "GPS_Speed")));
            if (previous != null && num(point, "Route_GPS_km") > num(previous, "Route_GPS_km")) {
                driveSeconds += Duration.between(previousTime, entry.getKey()).toSeconds();
            }
            JsonObject shown = point.deepCopy();
            for (String km : new String[]{"Route_CAN_km", "Route_GPS_km"}) {
                shown.addProperty(km, round(num(point, km) - num(first, km)));
            }
            detailInfo.add(STAMP.format(entry.getKey()), shown);
            previous = point;
            previousTime = entry.getKey();
        }
        int n = Math.max(points.size(), 1);
        route.addProperty("Avg_Flow", round(flow / n));
        route.addProperty("Avg_Roughness", round(roughness / n));
        route.addProperty("Route_CAN_km", previous == null ? 0 : round(num(previous, "Route_CAN_km") - num(first, "Route_CAN_km")));
        route.addProperty("Route_GPS_km", previous == null ? 0 : round(num(previous, "Route_GPS_km") - num(first, "Route_GPS_km")));
        route.addProperty("Route_max_kmh", maxKmh);
        route.addProperty("Drive_Duration_Sec", driveSeconds);
        double[] from = position(unit, start);
        double[] to = position(unit, stop);
        route.addProperty("Start_Lat", from[0]);
        route.addProperty("Start_Lon", from[1]);
        route.addProperty("Stop_Lat", to[0]);
        route.addProperty("Stop_Lon", to[1]);
        if (details && !points.isEmpty()) {
            route.add("Route_Detail_Info", detailInfo);
        }
        return route;
    }

    /** Where the bike was at a time: its last Track point until then, else its last reported position. */
    private double[] position(JsonObject unit, LocalDateTime at) {
        Map.Entry<LocalDateTime, JsonObject> point = points(unit, LocalDateTime.MIN, at).lastEntry();
        if (point != null) {
            return new double[]{num(point.getValue(), "GPS_Lat"), num(point.getValue(), "GPS_Lon")};
        }
        JsonObject gps = unit.getAsJsonObject("GPS");
        return new double[]{num(gps, "Last_Lat"), num(gps, "Last_Lon")};
    }

    private TreeMap<LocalDateTime, JsonObject> points(JsonObject unit, LocalDateTime start, LocalDateTime stop) {
        TreeMap<LocalDateTime, JsonObject> points = new TreeMap<>();
        for (Map.Entry<String, JsonObject> entry : track(unit).entrySet()) {
            LocalDateTime time = time(entry.getKey());
            if (!time.isBefore(start) && !time.isAfter(stop)) {
                points.put(time, entry.getValue());
            }
        }
        return points;
    }

    private static TreeMap<String, JsonObject> track(JsonObject unit) {
        TreeMap<String, JsonObject> track = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : unit.getAsJsonObject("Track").entrySet()) {
            track.put(entry.getKey(), entry.getValue().getAsJsonObject());
        }
        return track;
    }

    // ---- pages ----

    synchronized boolean isPage(String path) {
        if (pages.has(path)) {
            return true;
        }
        for (JsonElement unit : units.asMap().values()) {
            if (path.equals(str(unit.getAsJsonObject().getAsJsonObject("BIKE").getAsJsonObject("Static"), "bike_picture"))) {
                return true;
            }
        }
        return false;
    }

    /** A seeded page, or for a bike picture a plain image: one solid shape on white. */
    synchronized byte[] page(String path) {
        if (pages.has(path)) {
            return pages.get(path).getAsString().getBytes(StandardCharsets.UTF_8);
        }
        BufferedImage image = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
        int colour = 0x203040 | (path.hashCode() & 0x7f7f7f);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 100; y++) {
                boolean inside = Math.pow((x - 80) / 70.0, 2) + Math.pow((y - 50) / 40.0, 2) <= 1;
                image.setRGB(x, y, inside ? colour : 0xffffff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }

    // ---- helpers ----

    private String accountOf(String email) {
        for (String account : accounts.keySet()) {
            if (account.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    private List<String> owned(String account) {
        List<String> owned = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : units.entrySet()) {
            if (account.equals(str(entry.getValue().getAsJsonObject(), "Owner"))) {
                owned.add(entry.getKey());
            }
        }
        return owned;
    }

    private JsonObject ownedUnit(String account, String iccid) {
        JsonObject unit = obj(units, iccid);
        return unit != null && account.equals(str(unit, "Owner")) ? unit : null;
    }

    private JsonObject legalUrls(JsonObject legal) {
        JsonObject urls = appAdjust.getAsJsonObject("Legal");
        legal.addProperty("Disclaimer_URL", url(str(urls, "Disclaimer_URL")));
        legal.addProperty("Privacy_Policy_URL", url(str(urls, "Privacy_Policy_URL")));
        return legal;
    }

    /** Seeded paths without a scheme are answered under this server's base URL. */
    private String url(String path) {
        return path == null || path.contains("://") ? path : baseUrl + path;
    }

    private static void merge(JsonObject target, JsonObject sent) {
        if (sent != null) {
            for (Map.Entry<String, JsonElement> entry : sent.entrySet()) {
                if (!entry.getValue().isJsonNull()) {
                    target.add(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private static Reply assetResult(String status, String iccid) {
        Reply reply = Reply.status(200, status);
        reply.json.getAsJsonObject().addProperty("ICCID", iccid);
        return reply;
    }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(name, value);
        return object;
    }

    private static JsonObject obj(JsonObject parent, String name) {
        JsonElement value = parent == null || name == null ? null : parent.get(name);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static String str(JsonObject parent, String name) {
        JsonElement value = parent == null ? null : parent.get(name);
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }

    private static double num(JsonObject parent, String name) {
        JsonElement value = parent == null ? null : parent.get(name);
        return value != null && !value.isJsonNull() ? value.getAsDouble() : 0;
    }

    private static double round(double value) {
        return Math.round(value * 1000) / 1000.0;
    }

    private static LocalDateTime now() {
        return LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
    }

    /** Reads both time forms; null for anything else. */
    private static LocalDateTime time(String text) {
        if (text == null || !TIME.matcher(text).matches()) {
            return null;
        }
        try {
            return LocalDateTime.parse(text.replace('T', ' ').replace("Z", ""), PLAIN);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static JsonElement shift(JsonElement element, long months) {
        if (element.isJsonObject()) {
            JsonObject shifted = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                shifted.add(shift(entry.getKey(), months), shift(entry.getValue(), months));
            }
            return shifted;
        }
        if (element.isJsonArray()) {
            JsonArray shifted = new JsonArray();
            element.getAsJsonArray().forEach(item -> shifted.add(shift(item, months)));
            return shifted;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(shift(element.getAsString(), months));
        }
        return element;
    }

    private static String shift(String text, long months) {
        LocalDateTime time = months == 0 ? null : time(text);
        return time == null ? text : (text.contains("T") ? STAMP : PLAIN).format(time.plusMonths(months));
    }
}
