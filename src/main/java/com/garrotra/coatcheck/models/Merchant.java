/*
 * A merchant account as public fields; FunctionsName is a list of strings that stays null until
 * assigned.
 */
package com.garrotra.coatcheck.models;

import java.util.ArrayList;

public class Merchant {
    public String id;
    public String username;
    public String password;
    public String res_id;
    public String image;
    public ArrayList<String> FunctionsName;
}
