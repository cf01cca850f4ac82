/*
 * Deployment environments; PRODUCTION is the fallback and selects the production host.
 */
package com.teldavik.rw;

// -------------------------------------------------------------------------------------------------
public enum Env {
    PRODUCTION,
    QA,
    BETA,
}
