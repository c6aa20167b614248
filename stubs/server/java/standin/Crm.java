// Stand-in back end: stands in for the CRM server (CrmService, served under /crm): channel and
// member tokens, sign-in by password or Facebook, members it registers, preferences, licence text,
// social media connections. Seed members and licence come from data/crm.json. Its e-mail is not
// sent anywhere: it keeps each mail it sends (verification, password reset) by address.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Crm {
    private final StandInServer server;
    private final JsonObject data;
    final Map<String, Member> members = new LinkedHashMap<String, Member>();
    /** Mails sent, by lower-case address: their kinds ("verification", "password reset") in order. */
    final Map<String, List<String>> mails = new LinkedHashMap<String, List<String>>();
    /** Issued tokens: token to member GUID, or to "" for a channel token. */
    private final Map<String, String> tokens = new LinkedHashMap<String, String>();
    private int nextId = 1000;

    Crm(StandInServer server, Data d) {
        this.server = server;
        data = d.load("crm.json");
        for (JsonElement e : Data.arr(data, "members")) {
            JsonObject o = e.getAsJsonObject();
            Member m = add(Data.str(o, "email"), Data.str(o, "password"), Data.str(o, "name"), Data.str(o, "surname"), Data.str(o, "guid"));
            m.verified = o.get("verified").getAsBoolean();
            m.facebookId = Data.str(o, "facebookId");
        }
    }

    private Member add(String email, String password, String name, String surname, String guid) {
        Member m = new Member();
        m.id = ++nextId;
        m.guid = guid != null ? guid : UUID.randomUUID().toString();
        m.email = email;
        m.password = password;
        m.name = name;
        m.surname = surname;
        members.put(m.guid, m);
        return m;
    }

    Member byEmail(String email) {
        for (Member m : members.values()) if (m.email.equalsIgnoreCase(email)) return m;
        return null;
    }

    Member byFacebookId(String id) {
        for (Member m : members.values()) if (id.equals(m.facebookId)) return m;
        return null;
    }

    private void mail(Member m, String kind) {
        String to = m.email.toLowerCase();
        if (!mails.containsKey(to)) mails.put(to, new ArrayList<String>());
        mails.get(to).add(kind);
    }

    private String issue(String memberGuid) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, memberGuid);
        return t;
    }

    /** The member the call's token belongs to, or null for a missing, channel or stale token. */
    private Member member(Call c) {
        String guid = c.bearer() == null ? null : tokens.get(c.bearer());
        return guid == null ? null : members.get(guid);
    }

    private boolean anyToken(Call c) {
        return c.bearer() != null && tokens.containsKey(c.bearer());
    }

    Call.Reply handle(Call c) {
        String r = c.route().toLowerCase();
        boolean get = c.method.equals("GET"), post = c.method.equals("POST");
        if (get && r.equals("api/utilities/gettoken")) return channelToken(c);
        if (post && r.equals("auth")) return auth(c);
        if (post && r.equals("api/mobile/authenticatefacebookmember")) return facebookAuth(c);
        if (post && r.equals("api/mobile/registermember")) return register(c);
        if (get && r.equals("api/membership/remindpassword")) return remindPassword(c);
        if (get && r.equals("api/membership/getlicense")) return license(c);
        if (post && r.equals("api/membership/verifymemberemail")) return verifyEmail(c);
        Member m = member(c);
        if (get && r.equals("api/membership/getmember")) return m == null ? Call.json(401, memberResponse(null, 401, "Authorization has been denied for this request.")) : Call.ok(memberResponse(m, 200, "OK"));
        if (!(get || post) || !r.startsWith("api/")) return Call.notFound();
        if (m == null) return Call.unauthorized();
        if (get && r.equals("api/mobile/addmemberpreference")) return addPreference(c, m);
        if (get && r.equals("api/mobile/removememberpreference")) return removePreference(c, m);
        if (get && r.equals("api/mobile/getpreferencelistformember")) return preferenceList(c, m);
        if (get && r.equals("api/membership/connectsocialmedia")) return connect(c, m);
        if (get && r.equals("api/membership/disconnectsocialmedia")) return disconnect(c, m);
        if (post && r.equals("api/mobile/updatemember")) return update(c, m);
        if (post && r.equals("api/membership/updatememberemail")) return updateEmail(c, m);
        if (get && r.equals("api/membership/cancelmember")) return cancel(c, m);
        if (get && r.equals("api/utilities/getmemberadditionalcolumnvaluesbyadditionalcolumnid")) return additionalColumn(c, m);
        return Call.notFound();
    }

    private static Map<String, Object> tokenResponse(String token) {
        // Tokens issued here never expire and are never checked against this lifetime. In OAuth 2,
        // expires_in is the token's lifetime in seconds, so a real server would refuse the token
        // after 86400 seconds. Here a token stops working only when cancel removes the member's
        // entries from the token map.
        return Call.obj("access_token", token, "token_type", "bearer", "expires_in", 86400);
    }

    /** The OAuth error body the sign-in screen reads: 12 e-mail not verified, 30 wrong credentials. */
    private static Call.Reply authError(int code, String message) {
        String inner = Call.GSON.toJson(Call.obj("Message", message, "MessageCodeNumber", code));
        return Call.json(400, Call.obj("error", "invalid_grant", "error_description", inner,
                "Message", message, "MessageCodeNumber", code, "StatusCode", 400));
    }

    private static Map<String, Object> status(int statusCode, int messageCode, String message) {
        return Call.obj("ErrorCode", statusCode == 200 ? 0 : statusCode, "Message", message,
                "MessageCodeNumber", messageCode, "StatusCode", statusCode);
    }

    private static Map<String, Object> entity(Member m) {
        return Call.obj("Email", Call.obj("EmailAddress", m.email, "IsActivated", m.verified, "IsDefault", true),
                "MemberGuid", m.guid, "MemberSubTypeId", m.memberSubTypeId, "MemberTypeId", m.memberTypeId,
                "Name", m.name, "SecurityGuid", UUID.nameUUIDFromBytes(m.guid.getBytes()).toString(),
                "Status", m.status, "SubStatus", m.subStatus, "Surname", m.surname);
    }

    private static Map<String, Object> memberResponse(Member m, int statusCode, String message) {
        Map<String, Object> o = status(statusCode, 0, message);
        o.put("EntityModel", m == null ? null : entity(m));
        return o;
    }

    private Call.Reply channelToken(Call c) {
        if (!Data.str(data, "apiKey").equals(c.q("apiKey")) || !Data.str(data, "channelSecurityGuid").equals(c.q("ChannelSecurityGuid")))
            return Call.json(400, Call.obj("error", "invalid_client", "Message", "Unknown channel", "StatusCode", 400));
        return Call.ok(tokenResponse(issue("")));
    }

    private Call.Reply auth(Call c) {
        if (!"password".equals(c.form.get("grant_type")))
            return Call.json(400, Call.obj("error", "unsupported_grant_type", "Message", "unsupported grant_type", "StatusCode", 400));
        Member m = byEmail(String.valueOf(c.form.get("username")));
        if (m == null) return authError(11, "No member with this e-mail address.");
        if (!m.password.equals(c.form.get("password"))) return authError(30, "The e-mail address or password is wrong.");
        if (!m.verified) return authError(12, "Please verify your e-mail address first.");
        return Call.ok(tokenResponse(issue(m.guid)));
    }

    private Call.Reply facebookAuth(Call c) {
        String fbId = server.graph.userIdByToken(c.form.get("FacebookAccessToken"));
        if (fbId == null) return authError(30, "The Facebook token was refused.");
        Member m = byFacebookId(fbId);
        if (m == null) return authError(30, "No member is connected to this Facebook account.");
        return Call.ok(tokenResponse(issue(m.guid)));
    }

    private Call.Reply register(Call c) {
        if (!"".equals(tokens.get(c.bearer()))) return Call.unauthorized();
        JsonObject b = c.json();
        JsonObject email = b == null || !b.has("Email") ? null : b.getAsJsonObject("Email");
        String address = email == null ? null : Data.str(email, "EmailAddress");
        if (address == null || !address.contains("@") || Data.str(b, "Password") == null || Data.str(b, "Password").isEmpty()
                || Data.str(b, "Name") == null || Data.str(b, "Name").isEmpty())
            return Call.json(400, memberResponse(null, 400, "Name, e-mail address and password are required."));
        if (byEmail(address) != null)
            return Call.json(400, memberResponse(null, 400, "This e-mail address is already registered."));
        Member m = add(address, Data.str(b, "Password"), Data.str(b, "Name"), Data.str(b, "Surname"), null);
        m.status = Data.num(b, "Status");
        m.subStatus = Data.num(b, "SubStatus");
        m.memberTypeId = Data.num(b, "MemberTypeId");
        m.memberSubTypeId = Data.num(b, "MemberSubTypeId");
        mail(m, "verification");
        return Call.ok(memberResponse(m, 200, "A verification e-mail has been sent."));
    }

    private Call.Reply remindPassword(Call c) {
        if (!anyToken(c)) return Call.unauthorized();
        Member m = c.q("email") == null ? null : byEmail(c.q("email"));
        if (m == null) return Call.json(400, status(400, 0, "No member with this e-mail address."));
        mail(m, "password reset");
        return Call.ok(status(200, 0, "A password reset e-mail has been sent."));
    }

    private Call.Reply license(Call c) {
        if (!anyToken(c)) return Call.unauthorized();
        JsonObject l = data.getAsJsonObject("licenses").getAsJsonObject(String.valueOf(c.q("licenseType")));
        if (l == null) return Call.json(404, Call.obj("Status", false, "Message", "Unknown licence type", "StatusCode", 404));
        return Call.ok(Call.obj("Status", true, "Message", "OK", "MessageCodeNumber", "0", "StatusCode", 200,
                "EntityModel", Call.obj("Text", Data.str(l, "text"), "FormattedText", Data.str(l, "formattedText"), "Name", Data.str(l, "name"))));
    }

    private Call.Reply verifyEmail(Call c) {
        if (!anyToken(c)) return Call.unauthorized();
        JsonObject b = c.json();
        Member m = b == null || Data.str(b, "EmailAddress") == null ? null : byEmail(Data.str(b, "EmailAddress"));
        if (m == null) return Call.json(400, Call.obj("Status", false, "Message", "No member with this e-mail address."));
        mail(m, "verification");
        return Call.ok(Call.obj("Status", true, "Message", "A verification e-mail has been sent."));
    }

    private boolean knownGenericId(int type, String id) {
        if (type == 3299) return server.cms.event(id) != null;
        if (type == 3300) return server.radio.hasTrack(id);
        if (type == 3302) return server.spotify.track(id) != null;
        return false;
    }

    private Call.Reply addPreference(Call c, Member m) {
        int type = intParam(c, "genericIdType");
        String id = c.q("genericId");
        if (id == null || !knownGenericId(type, id)) return Call.json(400, status(400, 0, "Unknown genericId or genericIdType."));
        List<String> l = m.preferences(type);
        if (l.contains(id)) return Call.json(400, status(400, 79, "This preference already exists."));
        l.add(id);
        return Call.ok(status(200, 0, "Preference added."));
    }

    private Call.Reply removePreference(Call c, Member m) {
        int type = intParam(c, "genericIdType");
        if (!m.preferences(type).remove(String.valueOf(c.q("genericId"))))
            return Call.json(400, status(400, 0, "No such preference."));
        return Call.ok(status(200, 0, "Preference removed."));
    }

    private Call.Reply preferenceList(Call c, Member m) {
        List<Object> l = new ArrayList<Object>();
        for (String id : m.preferences(intParam(c, "genericIdType"))) l.add(Call.obj("GenericId", id, "MemberId", m.id));
        Map<String, Object> o = status(200, 0, "OK");
        o.put("EntityModel", l);
        return Call.ok(o);
    }

    // A refusal comes in a 200 envelope: the app reads its StatusCode and Message from the body.
    private Call.Reply connect(Call c, Member m) {
        int type = intParam(c, "SocialMediaType");
        String token = c.q("token");
        if (type == 3292) {
            String fbId = server.graph.userIdByToken(token);
            if (fbId == null) return Call.ok(status(400, 0, "The Facebook token was refused."));
            Member other = byFacebookId(fbId);
            if (other != null && other != m) return Call.ok(status(400, 0, "This Facebook account is connected to another member."));
            m.facebookId = fbId;
        } else if (type == 3293) {
            if (!server.spotify.knownRefreshToken(token)) return Call.ok(status(400, 0, "The Spotify token was refused."));
            m.spotifyToken = token;
        } else {
            return Call.ok(status(400, 0, "Unknown SocialMediaType."));
        }
        return Call.ok(status(200, 0, "Connected."));
    }

    private Call.Reply disconnect(Call c, Member m) {
        int type = intParam(c, "SocialMediaType");
        if (type == 3292 && m.facebookId != null) m.facebookId = null;
        else if (type == 3293 && m.spotifyToken != null) m.spotifyToken = null;
        else return Call.json(400, status(400, 0, "Not connected."));
        return Call.ok(status(200, 0, "Disconnected."));
    }

    private Call.Reply update(Call c, Member m) {
        JsonObject b = c.json();
        if (b == null) return Call.json(400, memberResponse(null, 400, "Member expected."));
        if (b.has("Name")) m.name = Data.str(b, "Name");
        if (b.has("Surname")) m.surname = Data.str(b, "Surname");
        return Call.ok(memberResponse(m, 200, "Member updated."));
    }

    private Call.Reply updateEmail(Call c, Member m) {
        JsonObject b = c.json();
        String oldEmail = b == null ? null : Data.str(b, "OldEmail"), newEmail = b == null ? null : Data.str(b, "NewEmail");
        if (oldEmail == null || !oldEmail.equalsIgnoreCase(m.email) || newEmail == null || !newEmail.contains("@"))
            return Call.json(400, status(400, 0, "The e-mail addresses are not valid."));
        if (byEmail(newEmail) != null) return Call.json(400, status(400, 0, "This e-mail address is already registered."));
        m.email = newEmail;
        return Call.ok(status(200, 0, "E-mail address updated."));
    }

    private Call.Reply cancel(Call c, Member m) {
        if (!m.guid.equals(c.q("memberGuid"))) return Call.json(400, Call.obj("Status", false, "Message", "Member does not match the token."));
        members.remove(m.guid);
        tokens.values().removeAll(java.util.Collections.singleton(m.guid));
        return Call.ok(Call.obj("Status", true, "Message", "Membership cancelled."));
    }

    private Call.Reply additionalColumn(Call c, Member m) {
        int column = intParam(c, "additionalColumnId");
        if (column != 115 && column != 130) return Call.notFound();
        String value = column == 115 ? m.facebookId : m.spotifyToken;
        List<Object> l = new ArrayList<Object>();
        if (value != null) l.add(Call.obj("Value", value));
        Map<String, Object> o = status(200, 0, "OK");
        o.put("EntityModel", l);
        return Call.ok(o);
    }

    private static int intParam(Call c, String name) {
        try {
            return Integer.parseInt(c.q(name));
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
