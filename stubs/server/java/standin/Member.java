// Stand-in back end: one member account as the stand-in CRM stores it (stands in for the CRM's
// member record). Public so tests can read what the back end now holds.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Member {
    public int id;
    public String guid;
    public String email;
    public String password;
    public String name;
    public String surname;
    public boolean verified;
    public int status = 295, subStatus = 298, memberTypeId = 12, memberSubTypeId = 1;
    /** Facebook user id and Spotify refresh token of the connected social accounts, or null. */
    public String facebookId;
    public String spotifyToken;
    /** Preferences by genericIdType (3299 calendar, 3300 radio, 3302 Spotify): generic ids in order added. */
    public final Map<Integer, List<String>> preferences = new LinkedHashMap<Integer, List<String>>();

    List<String> preferences(int type) {
        List<String> l = preferences.get(type);
        if (l == null) preferences.put(type, l = new ArrayList<String>());
        return l;
    }
}
