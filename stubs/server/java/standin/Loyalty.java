// Stand-in back end: stands in for the loyalty server (LoyaltyService, served under /loyalty):
// its token, member points and activities, the member QR code, reading a ticket for points (each
// ticket code once) and the campaigns a member can use. Tickets, past activities and campaigns
// come from data/loyalty.json; days are relative to today.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Gives out a random bearer token for a password grant on /gettoken. Every other api/mobile route
 * needs one of these tokens, except listmemberactivities, which is checked before the token test.
 * Points are summed over the activities list. That list starts from loyalty.json and grows as
 * tickets are read. A barcode already in any activity gets error code 18; an unknown member,
 * unknown barcode or mismatched event gets 17. Level and cash points use integer division by
 * values from the data file: for example, 250 points with levelPoints 100 gives level 1 + 2 = 3. A
 * campaign is listed only when the member has at least minPoints and its endDay is not negative.
 */
final class Loyalty {
    private final StandInServer server;
    private final JsonObject data;
    private final Set<String> tokens = new HashSet<String>();
    /** Ticket reads, oldest first: MemberGuid, TicketBarcode, EventCode, EarnedExpPoint, ActivityDate. */
    final List<Map<String, Object>> activities = new ArrayList<Map<String, Object>>();

    Loyalty(StandInServer server, Data d) {
        this.server = server;
        data = d.load("loyalty.json");
        for (JsonElement e : Data.arr(data, "activities")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject t = ticket(Data.str(a, "barcode"));
            activities.add(Call.obj("MemberGuid", Data.str(a, "member"), "TicketBarcode", Data.str(t, "barcode"),
                    "EventCode", Data.str(t, "event"), "EarnedExpPoint", Data.num(t, "points"), "ActivityDate", Data.fmt(Data.when(a))));
        }
    }

    private JsonObject ticket(String barcode) {
        for (JsonElement e : Data.arr(data, "tickets"))
            if (Data.str(e.getAsJsonObject(), "barcode").equals(barcode)) return e.getAsJsonObject();
        return null;
    }

    int points(String guid) {
        int sum = 0;
        for (Map<String, Object> a : activities) if (a.get("MemberGuid").equals(guid)) sum += (Integer) a.get("EarnedExpPoint");
        return sum;
    }

    Call.Reply handle(Call c) {
        String r = c.route().toLowerCase();
        if (c.method.equals("POST") && r.equals("gettoken")) {
            if (!"password".equals(c.form.get("grant_type")))
                return Call.json(400, Call.obj("error", "unsupported_grant_type", "Message", "unsupported grant_type"));
            String t = UUID.randomUUID().toString().replace("-", "");
            tokens.add(t);
            return Call.ok(Call.obj("access_token", t, "token_type", "bearer", "expires_in", 86400));
        }
        if (c.method.equals("GET") && r.equals("api/mobile/listmemberactivities")) return activities(c.q("memberGuid"));
        if (!r.startsWith("api/mobile/")) return Call.notFound();
        if (c.bearer() == null || !tokens.contains(c.bearer())) return Call.unauthorized();
        if (c.method.equals("POST") && r.equals("api/mobile/readbiletixticket")) return readTicket(c);
        if (c.method.equals("POST") && r.equals("api/mobile/getcampaignlistformember")) {
            JsonObject b = c.json();
            return campaigns(b == null ? null : Data.str(b, "MemberGuid"), c.base);
        }
        if (!c.method.equals("GET")) return Call.notFound();
        Member m = server.crm.members.get(c.q("memberGuid"));
        if (m == null) return Call.notFound();
        int points = points(m.guid);
        if (r.equals("api/mobile/getmembertotalpoints"))
            return Call.ok(Call.obj("TotalCashPoint", points / Data.num(data, "cashPointDivisor"), "TotalExpPoint", points,
                    "ExpPointLevel", 1 + points / Data.num(data, "levelPoints"), "LoyaltyStatus", 1, "Message", "OK"));
        if (r.equals("api/mobile/getmemberactivitycount")) {
            int n = 0;
            for (Map<String, Object> a : activities) if (a.get("MemberGuid").equals(m.guid)) n++;
            return Call.ok(Call.obj("MemberGuid", m.guid, "ActivityCount", n));
        }
        if (r.equals("api/mobile/generateqrcode"))
            return Call.ok(Call.obj("MemberGuid", m.guid, "QRCode", Data.str(data, "qrPrefix") + m.guid));
        return Call.notFound();
    }

    private static Map<String, Object> ticketReply(int errorCode, int points, String guid, String message) {
        return Call.obj("EarnedExpPoint", points, "ErrorCode", errorCode, "MemberGuid", guid, "Message", message,
                "StatusCode", errorCode == 0 ? 200 : 400);
    }

    private Call.Reply readTicket(Call c) {
        String guid = c.form.get("MemberGuid"), barcode = c.form.get("TicketBarcode"), event = c.form.get("EventCode");
        JsonObject t = barcode == null ? null : ticket(barcode.trim());
        if (!server.crm.members.containsKey(guid) || t == null || !Data.str(t, "event").equals(event))
            return Call.json(400, ticketReply(17, 0, guid, "The ticket information is wrong."));
        for (Map<String, Object> a : activities)
            if (a.get("TicketBarcode").equals(Data.str(t, "barcode")))
                return Call.json(400, ticketReply(18, 0, guid, "This ticket has been read before."));
        activities.add(Call.obj("MemberGuid", guid, "TicketBarcode", Data.str(t, "barcode"), "EventCode", event,
                "EarnedExpPoint", Data.num(t, "points"), "ActivityDate", Data.fmt(LocalDateTime.now().withNano(0))));
        return Call.ok(ticketReply(0, Data.num(t, "points"), guid, Data.num(t, "points") > 0 ? "Points added." : "No campaign for this event."));
    }

    private Call.Reply activities(String guid) {
        if (!server.crm.members.containsKey(guid)) return Call.notFound();
        List<Object> l = new ArrayList<Object>();
        for (int i = activities.size() - 1; i >= 0; i--) if (activities.get(i).get("MemberGuid").equals(guid)) l.add(activities.get(i));
        return Call.ok(l);
    }

    private Call.Reply campaigns(String guid, String base) {
        Member m = guid == null ? null : server.crm.members.get(guid);
        if (m == null) return Call.notFound();
        int points = points(guid);
        List<Object> l = new ArrayList<Object>();
        for (JsonElement e : Data.arr(data, "campaigns")) {
            JsonObject k = e.getAsJsonObject();
            if (Data.num(k, "minPoints") > points || Data.num(k, "endDay") < 0) continue;
            List<Object> benefits = new ArrayList<Object>();
            for (JsonElement x : Data.arr(k, "benefits")) {
                JsonObject b = x.getAsJsonObject();
                benefits.add(Call.obj("CampaignType", Data.str(b, "type"), "ProductName", Data.str(b, "product"),
                        "RevenueCenterName", Data.str(b, "revenueCenter"), "StoreName", Data.str(b, "store")));
            }
            l.add(Call.obj("CampaignName", Data.text(k, "name", "tr"), "CampaignNameEn", Data.text(k, "name", "en"),
                    "MobileDescription", Data.text(k, "description", "tr"), "MobileDescriptionEn", Data.text(k, "description", "en"),
                    "CampaignBenefits", benefits, "ValidDays", Data.num(k, "validDays"),
                    "StartDate", Data.fmt(java.time.LocalDate.now().plusDays(Data.num(k, "startDay")).atStartOfDay()),
                    "EndDate", Data.fmt(java.time.LocalDate.now().plusDays(Data.num(k, "endDay")).atStartOfDay()),
                    "StartTime", Data.str(k, "startTime"), "EndTime", Data.str(k, "endTime"),
                    "CampaignImageURL", Data.imageUrl(base, Data.str(k, "image"), "large")));
        }
        return Call.ok(Call.obj("MemberName", m.name, "MemberSurname", m.surname, "BLGetCampaignListForMemberResponseItems", l));
    }
}
