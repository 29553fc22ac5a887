package bd.kb.domain;

/**
 * The classification that a cancer type name comes from.
 */
public enum CancerTypeSource {
    ONCOTREE, ICD_O
}
