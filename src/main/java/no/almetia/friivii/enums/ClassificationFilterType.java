package no.almetia.friivii.enums;

/**
 * Chooses which classification the shown results are filtered by.
 */
public enum ClassificationFilterType {
    /**
     * The total classification.
     */
    TYPE_STAGE,
    /**
     * The current class the competitor belongs to.
     */
    KLASS;
}
