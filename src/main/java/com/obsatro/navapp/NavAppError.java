/*
 * Describes a NavApp failure for ErrorCallback: message and stack text.
 */
package com.obsatro.navapp;

public interface NavAppError {

    String getErrorMessage();

    String getStackTraceString();
}
