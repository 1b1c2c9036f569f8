/*
 * Unchecked exception with no message, cause or fields of its own.
 */
package com.torsazo.appstore.exception;

/**
 * As a RuntimeException subclass, methods need not declare it.
 */
public class NotInitException extends RuntimeException {
}
