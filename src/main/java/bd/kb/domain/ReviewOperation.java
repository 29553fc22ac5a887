package bd.kb.domain;

/**
 * The outcome of a review of a pending revision.
 */
public enum ReviewOperation {
    APPROVE, REJECT
}
