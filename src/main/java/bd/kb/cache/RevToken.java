package bd.kb.cache;

import java.util.UUID;

/**
 * The token that a caller passes with every pending update and review.
 */
public class RevToken {

    private final UUID uuid;

    public RevToken(final UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }
}
