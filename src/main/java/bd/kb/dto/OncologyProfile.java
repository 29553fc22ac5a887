package bd.kb.dto;

/**
 * An oncology profile: its build and its name.
 */
public class OncologyProfile {

    private String build;
    private String name;

    public String getBuild() {
        return build;
    }

    public void setBuild(final String build) {
        this.build = build;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
