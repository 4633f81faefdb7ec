/*
 * A coat ticket as public fields with plain setters. TicketTypeSelection parses the create
 * response into this type and prints amount, ticket_number and created_at from it. Every field
 * except created_at has a setter; created_at is set only by direct field access or parsing.
 */
package com.garrotra.coatcheck.models;

public class TicketModel {
    public String id;
    public String amount;
    public String business_id;
    public String device_id;
    public String ticket_number;
    public String phone_number;
    public String type;
    public String created_at;

    /**
     * Setters only assign the value, with no checks or conversion.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setBusiness_id(String business_id) {
        this.business_id = business_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setTicket_number(String ticket_number) {
        this.ticket_number = ticket_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public void setType(String type) {
        this.type = type;
    }
}
