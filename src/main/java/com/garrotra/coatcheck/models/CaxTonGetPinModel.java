/*
 * Holds a message, id and pin_image value as public fields, with equality defined by id alone.
 */
package com.garrotra.coatcheck.models;

import java.util.Objects;

public class CaxTonGetPinModel {
    public String message;
    public int id;
    public String pin_image;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CaxTonGetPinModel that = (CaxTonGetPinModel) o;
        // Only id is compared, so two instances with the same id but different message or
        // pin_image are equal, and hashCode matches.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
