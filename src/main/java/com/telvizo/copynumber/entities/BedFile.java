/*
 * Defines two constant labels, BACKBONE and SPIKEIN, with no other state.
 */
package com.telvizo.copynumber.entities;

public enum BedFile {
    BACKBONE, SPIKEIN
}
