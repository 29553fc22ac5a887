package bd.kb.dto;

import bd.kb.cache.KbId;

/**
 * One revision of an oncology profile with its id.
 */
public class OncologyProfileEntry {

    private KbId id;
    private OncologyProfile profile;

    public KbId getId() {
        return id;
    }

    public void setId(final KbId id) {
        this.id = id;
    }

    public OncologyProfile getProfile() {
        return profile;
    }

    public void setProfile(final OncologyProfile profile) {
        this.profile = profile;
    }
}
