package org.eclipse.leshan;

/**
 * Replacement for Leshan 0.1.10's ResponseCode (the maker's changed library): its constants plus
 * BADOPTION, SERVER_ERROR and NOT_IMPLEMENTED.
 */
public enum ResponseCode {
    CREATED, DELETED, CHANGED, CONTENT, UNAUTHORIZED, BAD_REQUEST, METHOD_NOT_ALLOWED, FORBIDDEN, NOT_FOUND,
    BADOPTION, SERVER_ERROR, NOT_IMPLEMENTED
}
