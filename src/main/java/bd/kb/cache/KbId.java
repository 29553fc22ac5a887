package bd.kb.cache;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * Names one revision of a knowledge-base entry: the entry's uuid and the revision number.
 */
public class KbId {

    private final UUID uuid;
    private final int revision;

    @JsonCreator
    public KbId(@JsonProperty("uuid") final UUID uuid, @JsonProperty("revision") final int revision) {
        this.uuid = uuid;
        this.revision = revision;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getRevision() {
        return revision;
    }
}
