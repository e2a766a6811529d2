package com.lanvebex.enopaditf.interfaces;

/**
 * Locates the sources of the current user.
 */
public interface SourceLocator {
}
