/*
 * A device's registration record; TicketTypeSelection sends its id as the device_id of each new
 * ticket.
 */
package com.garrotra.coatcheck.models;

public class DeviceRegistration {

    public String id;
    public String business_id;
    public String device_id;
    public String status;
    public String name;
    public String device_name;
    public String device_type;
    /**
     * Both flags default to false when an instance is built through its constructor.
     */
    public boolean is_tap_to_pay = false;
    public boolean caller_id = false;
}
