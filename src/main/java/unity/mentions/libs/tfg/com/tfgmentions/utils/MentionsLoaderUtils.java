package unity.mentions.libs.tfg.com.tfgmentions.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unity.mentions.libs.tfg.com.tfgmentions.models.User;

/**
 * Looks up the users that can be mentioned. The config Unity passes maps each player's public id
 * to the nickname shown.
 */
public class MentionsLoaderUtils {
    private final List<User> users = new ArrayList<>();

    public MentionsLoaderUtils(HashMap<String, String> mentionsConfig) {
        if (mentionsConfig != null) {
            for (Map.Entry<String, String> entry : mentionsConfig.entrySet()) {
                users.add(new User(entry.getKey(), entry.getValue()));
            }
        }
        Collections.sort(users, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                return a.getNickname().compareToIgnoreCase(b.getNickname());
            }
        });
    }

    /** The users whose nickname contains the query, ignoring case, by nickname. */
    public List<User> searchUsers(String query) {
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        List<User> found = new ArrayList<>();
        for (User user : users) {
            if (user.getNickname().toLowerCase(Locale.ROOT).contains(q)) {
                found.add(user);
            }
        }
        return found;
    }
}
