/*
 * Carries one oncology event revision: id, build, kind, call type, chromosome span and cancer
 * types, through getters and setters with no checks. KbStubResource keeps both kinds of event in
 * this class.
 */
package bd.kb.dto;

import bd.kb.cache.KbId;
import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;

import java.util.List;
import java.util.Map;

/**
 * One revision of an oncology event.
 */
public class OncologyDto {

    /**
     * Null on an event that is about to be created; the caller gets the new id from the create
     * call instead.
     */
    private KbId id;
    private String build;
    private EventKind eventKind;
    private String callType;
    private String chr;
    private int start;
    private int end;
    /**
     * Cancer type names, keyed by the classification they come from; the test expects a null map
     * sent on creation to come back as an empty map.
     */
    private Map<CancerTypeSource, List<String>> cancerTypes;

    public KbId getId() {
        return id;
    }

    public void setId(final KbId id) {
        this.id = id;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild(final String build) {
        this.build = build;
    }

    public EventKind getEventKind() {
        return eventKind;
    }

    public void setEventKind(final EventKind eventKind) {
        this.eventKind = eventKind;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(final String callType) {
        this.callType = callType;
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

    public Map<CancerTypeSource, List<String>> getCancerTypes() {
        return cancerTypes;
    }

    /**
     * Keeps the map given, with no copy, so a Map.of argument stays immutable and later edits to a
     * mutable map show through.
     */
    public void setCancerTypes(final Map<CancerTypeSource, List<String>> cancerTypes) {
        this.cancerTypes = cancerTypes;
    }
}
