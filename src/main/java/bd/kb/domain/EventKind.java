package bd.kb.domain;

/**
 * The kind of a genomic event.
 */
public enum EventKind {
    CNV, SNV, SV
}
