/*
 * Enums for message kinds, such as the PROV provisioning request, and carriers.
 */
package com.bellarix.mytunnel;

public class ConfigurationConstantsExpo {
    public enum MessageType {PROV, SETTINGS_UPDATE, REGISTRAR}

    public enum CarrierType {DIRECT, ETISALAT, DU}
}
