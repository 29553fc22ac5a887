/*
 * Holds the id and chromosome span of one event revision, a lighter result than a full event;
 * start and end stay 0 until set, and the bean has only its implicit no-argument constructor.
 */
package bd.kb.dto;

import bd.kb.cache.KbId;

/**
 * The region of one event revision, as a search lists it.
 */
public class BasicRegionInfo {

    private KbId id;
    private String chr;
    private int start;
    private int end;

    public KbId getId() {
        return id;
    }

    public void setId(final KbId id) {
        this.id = id;
    }

    public String getChr() {
        return chr;
    }

    public void setChr(final String chr) {
        this.chr = chr;
    }

    public int getStart() {
        return start;
    }

    public void setStart(final int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(final int end) {
        this.end = end;
    }
}
