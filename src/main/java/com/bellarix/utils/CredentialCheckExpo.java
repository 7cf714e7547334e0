/*
 * Holds the RequestType enum, whose only constant is SELECTED_SERVER.
 */
package com.bellarix.utils;

public class CredentialCheckExpo {
    public enum RequestType {SELECTED_SERVER}
}
