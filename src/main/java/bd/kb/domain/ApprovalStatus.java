package bd.kb.domain;

/**
 * Where a revision stands in its review.
 */
public enum ApprovalStatus {
    PENDING, APPROVED, REJECTED, ARCHIVED
}
